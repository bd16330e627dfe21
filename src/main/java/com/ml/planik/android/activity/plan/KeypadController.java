/*
 * Drives an onscreen calculator keypad that edits a length or angle in an EditText, one key at a
 * time. Each button click reaches onKey through its view tag. onKey inserts the character at the
 * cursor and reparses the whole text with Expression, which allows at most two operands and one
 * operator. It computes an intermediate result when an operator is typed after a complete
 * expression, and it checks and hands the value to KeypadListener when ok is pressed. configure
 * must run before any key is handled, because parsing, formatting and the unit dialog all read the
 * current unit.
 */
package com.ml.planik.android.activity.plan;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.LengthParser;
import com.ml.planik.model.Model.Unit;

import java.text.DecimalFormatSymbols;

/**
 * Controller for the onscreen calculator keyboard.
 * 
 * Edits expressions of at most two operands and one operator.
 * 
 * - Checks for parse errors or forbidden operations
 * - Feet and fraction handling
 * - Handles units
 * - Converts decimal separator (fr locale uses ',') to '.' 
 */
public class KeypadController implements View.OnClickListener {
    
    /**
     * Callbacks the controller relies on: getValue(true) refills the field whenever the unit is
     * set, adjustValue receives the clamped value on ok, and onCancel is called both for the
     * cancel key and once an entered value is accepted.
     */
    public interface KeypadListener {
        /**
         * Set unit; persist is set when the user picked the unit on the keypad
         */
        void setUnit(Unit unit, boolean persist);
        
        /**
         * Returns the value to start editing with
         */
        double getValue(boolean getInitial);

        /**
         * Hook for validation checks on the value.
         * @return the processed value
         */
        double adjustValue(double value);
        
        /**
         * Keypad is done, either cancelled or with an accepted value
         */
        void onCancel();
        
        /**
         * Bluetooth button pressed
         */
        void onBluetooth();
    }
    
    /**
     * Read only by isOperator to decide whether a typed key should trigger an intermediate
     * computation; '-' counts as an operator here even though it can also negate an operand.
     */
    private static final char[] operators = { '÷', '×', '+', '-' };
    
    private final Context context;
    private final KeypadListener listener;
    private final EditText editText;
    private final Button feetButton;
    private final Button slashButton;
    private final Button unitButton;
    
    /**
     * -1 on phones, so findButton skips resizing; on tablets it is the keypad_key_min_width
     * dimension applied to every button found.
     */
    private final int minButtonWidth;
    /** Locale specific decimal separator (',' in french, '.' in US, etc) */
    private final char decimalSeparator;
    
    /**
     * Chooses between unit.format and unit.formatWhole in formatValue.
     */
    private boolean rawFormat;
    /**
     * allowZero and allowNegative are only checked when ok is pressed, and both come from
     * configure.
     */
    private boolean allowZero;
    private boolean allowNegative;
    /**
     * Null until configure calls setUnit; onKey, formatValue and the unit dialog dereference it.
     */
    private Unit unit;
    
    /**
     * keys_slash and keys_unit must exist in the layout because they are dereferenced without a
     * check; the feet, ok, cancel and bluetooth buttons may be absent.
     */
    public KeypadController(final Context context, View keypad, KeypadListener listener, boolean tablet) {
        this.context = context;
        this.listener = listener;
        this.editText = (EditText) keypad.findViewById(R.id.keys_text);
        editText.setFocusable(true);
        editText.setCursorVisible(true);
        minButtonWidth = !tablet ? -1 : context.getResources().getDimensionPixelSize(R.dimen.keypad_key_min_width);
        
        // Taken from the default locale once, at construction; the dot key inserts it and onKey
        // converts it back to '.' before parsing.
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        findButton(keypad, R.id.keys_0).setOnClickListener(this);
        findButton(keypad, R.id.keys_1).setOnClickListener(this);
        findButton(keypad, R.id.keys_2).setOnClickListener(this);
        findButton(keypad, R.id.keys_3).setOnClickListener(this);
        findButton(keypad, R.id.keys_4).setOnClickListener(this);
        findButton(keypad, R.id.keys_5).setOnClickListener(this);
        findButton(keypad, R.id.keys_6).setOnClickListener(this);
        findButton(keypad, R.id.keys_7).setOnClickListener(this);
        findButton(keypad, R.id.keys_8).setOnClickListener(this);
        findButton(keypad, R.id.keys_9).setOnClickListener(this);
        findButton(keypad, R.id.keys_mul).setOnClickListener(this);
        findButton(keypad, R.id.keys_div).setOnClickListener(this);
        findButton(keypad, R.id.keys_add).setOnClickListener(this);
        findButton(keypad, R.id.keys_sub).setOnClickListener(this);
        feetButton = findButton(keypad, R.id.keys_feet);
        if (feetButton != null) {
            feetButton.setOnClickListener(this);
        }
        slashButton = findButton(keypad, R.id.keys_slash);
        slashButton.setOnClickListener(this);
        findButton(keypad, R.id.keys_dot).setOnClickListener(this);
        findButton(keypad, R.id.keys_del).setOnClickListener(this);
        bindButton(keypad, R.id.keys_ok);
        bindButton(keypad, R.id.keys_cancel);
        ImageButton bluetooth = (ImageButton)keypad.findViewById(R.id.keys_bluetooth);
        if (bluetooth != null) {
            bluetooth.setOnClickListener(this);
            // The bluetooth key is hidden entirely when the device reports no default adapter.
            bluetooth.setVisibility((BluetoothAdapter.getDefaultAdapter() == null) ? View.GONE : View.VISIBLE);
        }
        
        unitButton = findButton(keypad, R.id.keys_unit);
        unitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Find index of current unit
                int unitIndex;
                {
                    // Walks the unit keys backwards looking for the current unit; with no match
                    // the loop ends at -1, so the dialog opens with no item checked.
                    final TypedArray ta = context.getResources().obtainTypedArray(R.array.unitsValues);
                    for (unitIndex = ta.length()-1; unitIndex >= 0; unitIndex--) {
                        final String tag = ta.getString(unitIndex);
                        if (unit.key != null && unit.key.equals(tag)) {
                            break;
                        }
                    }
                    ta.recycle();
                }
                
                // The labels array is shown by index and the chosen index is looked up in the
                // values array, so both arrays must list the units in the same order.
                new AlertDialog.Builder(context)
                    .setTitle(R.string.keyboard_unit_title)
                    .setSingleChoiceItems(R.array.unitsLabels, unitIndex, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                            final TypedArray ta = context.getResources().obtainTypedArray(R.array.unitsValues);
                            // Passing true persists the choice to preferences and notifies the
                            // listener.
                            setUnit(Unit.fromKey(ta.getString(selectedPosition)), true);
                            ta.recycle();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            }
        });
        
        // Prevent soft input to be shown when the field is selected
        this.editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Hides the soft keyboard each time the field is tapped so that only this
                    // keypad edits it; any failure to hide it is ignored.
                    final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
                    imm.hideSoftInputFromWindow(KeypadController.this.editText.getWindowToken(), 0);
                } catch (Exception e) {
                    // Ignore
                }
            }
        });
        // Returning true consumes the long press, so selecting the whole text replaces the default
        // long-press behaviour of the field.
        this.editText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selectAll();
                return true;
            }
        });
    }

    /**
     * Returns null for an id missing from the layout, so callers decide whether that button is
     * optional.
     */
    private Button findButton(View v, final int id) {
        final Button button = (Button)v.findViewById(id);
        if (button != null) {
            // Disable all caps
            button.setTransformationMethod(null);
            if (minButtonWidth > 0) {
                button.setMinimumWidth(minButtonWidth);
                button.setMinWidth(minButtonWidth);
            }
        }
        return button;
    }

    /**
     * Used for everything written into the field, so the rawFormat choice applies to initial,
     * intermediate and adjusted values alike.
     */
    private String formatValue(final double value) {
        return rawFormat ? unit.format(value) : unit.formatWhole(value);
    }
    
    private void selectAll() {
        try {
            // Selection errors are swallowed so that a selection failure cannot break configure or
            // a long press.
            editText.setSelection(0, editText.getText().length());
        } catch (RuntimeException ignored) {}
    }

    /**
     * Besides storing the unit, this resets the field to the listener's initial value formatted in
     * the new unit, so any expression being typed is discarded.
     */
    private void setUnit(final Unit newUnit, boolean save) {
        unit = newUnit;
        if (feetButton != null) {
            feetButton.setVisibility(unit.imperial ? View.VISIBLE : View.INVISIBLE);
        }
        slashButton.setVisibility(unit.imperial ? View.VISIBLE : View.INVISIBLE);
        // RAW and ANGLE hide the unit key, so the dialog cannot be opened while either is active.
        unitButton.setVisibility(unit == Unit.RAW || unit == Unit.ANGLE ? View.GONE : View.VISIBLE);
        unitButton.setText(unit.label);

        // getValue(true) asks for the starting value rather than the edited one.
        final double length = listener.getValue(true);
        setValue(length, false);
        editText.setText(formatValue(length));

        // Only a choice made through the unit dialog is persisted; configure passes false.
        if (save) {
            listener.setUnit(newUnit, true);

            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
            editor.putString("units", newUnit.key);
            editor.apply();
        }
    }

    /** 
     * Splits an arithmetic expression into two operands and an operator.
     */
    private static class Expression {
        /**
         * Zero until an operator ends the first operand.
         */
        private char operator;
        private String firstOperand;
        private String secondOperand;
        /**
         * Sign flags for the first and second operands; the '-' is kept out of the operand
         * strings, so callers multiply by -1 themselves.
         */
        private boolean[] negated = new boolean[2];
        /** Flags for feet (') in operands */
        boolean[] feetSeen = new boolean[2];
        /** Flags for inches (") in operands */
        boolean[] quoteSeen = new boolean[2];
        /**
         * Once set, parsing stops immediately, so firstOperand and secondOperand stay null.
         */
        private boolean invalid;
        /**
         * Set only when the last character is an operator after a complete second operand; for
         * example "3+4×" gives '+' as operator and '×' as trailingOperator.
         */
        char trailingOperator;
        
        /**
         * Scans the text with a four-step state machine and records where each operand starts and
         * ends. Tracing "-3+4": the '-' negates operand 0 in step 0, '3' starts it and moves to
         * step 1, '+' becomes the operator and moves to step 2, and '4' starts operand 1 in step
         * 3. The result is "3" and "4", with negated[0] set.
         */
        private Expression(final String expr) {
            int operand = 0;
            final int[] operandStart = new int[] { -1, -1 };
            final int[] operandEnd = new int[] { -1, -1 };
            final boolean[] dotSeen = new boolean[2];
            final boolean[] slashSeen = new boolean[2];
            final boolean[] blankSeen = new boolean[2];
            // 0 and 2 wait for the first or second operand to start, while 1 and 3 read inside it.
            int step = 0;
            for (int i = 0; i < expr.length(); i++) {
                char c = expr.charAt(i);
                switch (step) {
                case 0: // Starting new operand
                    switch (c) {
                    case '+':
                    case '-':
                        // A leading '+' is skipped, and a leading '-' may appear once per operand;
                        // "--3" is invalid.
                        if ('-' == c) {
                            if (negated[operand]) {
                                invalid = true;
                                return;
                            } else {
                                negated[operand] = true;
                            }
                        }
                        break;
                    case ' ':
                    case '\'':
                    case '"':
                        invalid = true;
                        return;
                    case '/':
                    case '×':
                    case '÷':
                        invalid = true;
                        return;
                    default:
                        // Any other character, including a digit or a '.', starts the operand;
                        // letters are left for LengthParser to reject.
                        dotSeen[operand] = '.' == c;
                        operandEnd[operand] = i;
                        operandStart[operand] = i;
                        step = 1;
                        break;
                    }
                    break;
                case 1: // Operand number (could be fraction)
                    switch (c) {
                    case '.':
                        // Each separator ('.', blank, '/', feet, inch) may occur at most once per
                        // operand; markSeen reports a repeat as invalid.
                        if (markSeen(dotSeen, operand)) {
                            return;
                        }
                        operandEnd[operand] = i;
                        break;
                    case ' ':
                        if (markSeen(blankSeen, operand)) {
                            return;
                        }
                        operandEnd[operand] = i;
                        break;
                    case '/':
                        if (markSeen(slashSeen, operand)) {
                            return;
                        }
                        operandEnd[operand] = i;
                        break;
                    case '\'':
                        if (markSeen(feetSeen, operand)) {
                            return;
                        }
                        operandEnd[operand] = i;
                        break;
                    case '\"':
                        if (markSeen(quoteSeen, operand)) {
                            return;
                        }
                        operandEnd[operand] = i;
                        break;
                    // Any of the four operators ends the first operand and switches to the second.
                    case '+':
                    case '×':
                    case '÷':
                        operand = 1;
                        operator = c;
                        step = 2;
                        break;
                    case '-':
                        operand = 1;
                        operator = c;
                        step = 2;
                        break;
                    default:
                        // Nothing may follow an inch mark within an operand, so "5\"3" is invalid
                        // while "5'3\"" is accepted.
                        if (quoteSeen[operand]) {
                            invalid = true;
                            return;
                        } else {
                            operandEnd[operand] = i;
                        }
                        break;
                    }
                    break;
                case 2: // Getting second operand started
                    switch (c) {
                    case ' ':
                    case '\'':
                    case '\"':
                    case '+':
                        invalid = true;
                        return;
                    // A negative second operand is allowed after '+', '×' or '÷' but not after
                    // '-', so "3--2" is rejected while "3+-2" parses.
                    case '-':
                        // Second operand is negative
                        if (operator == '-') {
                            invalid = true;
                            return;
                        }
                        if (negated[operand]) {
                            invalid = true;
                            return;
                        }
                        negated[operand] = true;
                        break;
                    case '/':
                    case '×':
                    case '÷':
                        invalid = true;
                        return;
                    default:
                        // Same start rule as the first operand, now for operand 1.
                        dotSeen[operand] = ('.' == c);
                        operandEnd[operand] = i;
                        operandStart[operand] = i;
                        step = 3;
                        break;
                    }
                    break;
                case 3: // second operand
                    switch (c) {
                    case '.':
                        if (markSeen(dotSeen, operand)) {
                            return;
                        }
                        operandEnd[operand] = i;
                        break;
                    case ' ':
                        if (markSeen(blankSeen, operand)) {
                            return;
                        }
                        operandEnd[operand] = i;
                        break;
                    case '/':
                        if (markSeen(slashSeen, operand)) {
                            return;
                        }
                        operandEnd[operand] = i;
                        break;
                    case '\'':
                        if (markSeen(feetSeen, operand)) {
                            return;
                        }
                        operandEnd[operand] = i;
                        break;
                    case '\"':
                        if (markSeen(quoteSeen, operand)) {
                            return;
                        }
                        operandEnd[operand] = i;
                        break;
                    case '+':
                    case '-':
                    case '×':
                    case '÷':
                        // An operator is only allowed as the last character; it is kept as trailing operator.
                        if (i != expr.length() - 1) {
                            invalid = true;
                            return;
                        } else {
                            trailingOperator = c;
                        }
                        break;
                    default:
                        if (quoteSeen[operand]) {
                            invalid = true;
                            return;
                        } else {
                            operandEnd[operand] = i;
                        }
                        break;
                    }
                }
            }
            // The operand text runs from its first character through the last one accepted, so it
            // keeps its own separators such as "5'3\"". The end is capped at the string length.
            firstOperand  = (operandStart[0] < 0 ? null : expr.substring(operandStart[0], Math.min(operandEnd[0]+1, expr.length())));
            secondOperand = (operandStart[1] < 0 ? null : expr.substring(operandStart[1], Math.min(operandEnd[1]+1, expr.length())));
        }

        /**
         * Flags the separator as seen for this operand and returns whether it already was, which
         * also becomes the invalid state.
         */
        private boolean markSeen(boolean[] seenFlags, int operand) {
            invalid = seenFlags[operand];
            seenFlags[operand] = true;
            return invalid;
        }

        /**
         * @return true if the first and second operands and the operator are set.  
         */
        public boolean isComplete() {
            // Requires the operator and both operand strings to be non-empty; "3+" is not
            // complete.
            return operator != 0 && firstOperand != null && secondOperand != null 
                    && firstOperand.length() > 0 && secondOperand.length() > 0;
        }

        /**
         * For example "6'×2'" is rejected, while "6'×2" and "6'+2'" are allowed.
         */
        boolean isOperationAllowed() {
            // × and ÷ are not allowed when both operands carry feet (') or inch (") marks.
            return !((operator == '×' || operator == '÷')
                && ((feetSeen[0] || quoteSeen[0]) && (feetSeen[1] || quoteSeen[1])));
        }
    }
    
    /**
     * Linear scan over the four operator characters.
     */
    private static boolean isOperator(char c) {
        for (char o : operators) {
            if (o == c) return true;
        }
        return false;
    }
    
    /**
     * Returns the character to insert, or 0 when it has already edited the text itself or nothing
     * fits. Key codes other than 'i' and 'f' come back unchanged.
     */
    private static char chooseImplicitSeparator(char keyCode, final StringBuilder expr, final Editable editable, int selStart) {
        // 'i' and 'f' keys insert the next allowed implicit separator: feet, blank or slash
        if ('i' == keyCode || 'f' == keyCode) {
            // Availability of feet, blank and slash, in the order of SEPARATORS
            final boolean[] allowed = { 'f' == keyCode, true, true };
            
            // Set if any digit lies between the cursor and the previous operator, so a separator
            // is never offered without a number to attach to.
            boolean numberInBetween = false;
            final char[] SEPARATORS = { '\'', ' ', '/' };
            
            // Going back to last operator: separators already used in this operand are no longer available
            for (int left = selStart-1; left >= 0; --left) {
                char c = expr.charAt(left);
                numberInBetween |= Character.isDigit(c);
                if (c == '+' || c == '-' || c == '×' || c == '÷') {
                    break;
                } else if (left != selStart-1) {
                    if (c == '\'') {
                        allowed[0] = false;
                    } else if (c == ' ') {
                        allowed[1] = false;
                    } else if (c == '/') {
                        allowed[2] = false;
                    }
                }
            }
            // With no digit in the current operand the key inserts nothing.
            if (!numberInBetween) {
                return (char)0;
            }
            // Separators come in the order feet, blank, slash: none may follow a later one
            if (!allowed[2]) {
                allowed[1] = false;   
            }
            if (!allowed[1]) {
                allowed[0] = false;
            }
            
            // 0 when the cursor is at the start of the text, which matches no separator.
            final char previous = (selStart > 0 ? expr.charAt(selStart-1) : 0);
            
            // Picking next implicit separator
            for (int i = 0; i < SEPARATORS.length; ++i) {
                // Cycles the separator before the cursor in place, in both the working copy and
                // the field. With 'i' on "5 " the blank becomes "/", and another 'i' wraps past
                // the disallowed feet mark back to a blank.
                if (SEPARATORS[i] == previous) {
                    // Separator just before the cursor: replace it by the next allowed one
                    for (int tries = 3; tries > 0; --tries) {
                        ++i;
                        if (i == SEPARATORS.length) {
                            i = 0;
                        }
                        if (allowed[i]) {
                            expr.replace(selStart-1, selStart, String.valueOf(SEPARATORS[i]));
                            editable.replace(selStart-1, selStart, String.valueOf(SEPARATORS[i]));
                            return (char)0;
                        }
                    }
                    return (char)0;
                }
            }
            // Otherwise inserts the first allowed separator; for example 'i' after "5" gives a
            // blank, and 'f' after "5" gives a feet mark.
            for (int i = 0; i < SEPARATORS.length; ++i) {
                 if (allowed[i]) {
                     return SEPARATORS[i];
                 }
            }
            return (char)0;
        }
        return keyCode;
    }

    // Computes and applies new value
    public void onKey(final String keyCode) {
        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();
        final Editable editable = editText.getText();

        // Validate, cancel ?
        char appendKeyCode = 0;
        
        boolean validate = false;
        if ("cancel".equals(keyCode)) {
            listener.onCancel();
        } else if ("ok".equals(keyCode)) {
            validate = true;
        } else if ("del".equals(keyCode)) {
            // With no selection the character before the cursor is deleted; with a selection the
            // selected range is deleted.
            if (selectionStart == selectionEnd || selectionStart >= selectionEnd) {
                if (selectionStart > 0) {
                    editable.replace(selectionStart - 1, selectionStart, "");
                }
            } else {
                editable.replace(selectionStart, selectionEnd, "");
            }
        } else if ("bluetooth".equals(keyCode)) {
            listener.onBluetooth();
        } else {
            if ("dot".equals(keyCode)) {
                appendKeyCode = decimalSeparator;
            } else if ("feet".equals(keyCode)) {
                appendKeyCode = '\'';
            } else if ("mul".equals(keyCode)) {
                appendKeyCode = '×';
            } else if ("div".equals(keyCode)) {
                appendKeyCode = '÷';
            } else if ("add".equals(keyCode)) {
                appendKeyCode = '+';
            } else if ("sub".equals(keyCode)) {
                appendKeyCode = '-';
            } else {
                // Digit keys and the 'i' and 'f' separator keys are represented by the first
                // character of their tag.
                appendKeyCode = keyCode.charAt(0);
            }
        }
        
        // Compute and (try to) display result
        final StringBuilder expr = new StringBuilder(editText.getText().toString());
        if (appendKeyCode != 0) {
            // Appends / replace character at cursor
            if (selectionEnd < selectionStart) {
                selectionEnd = selectionStart;
            }
            if (selectionStart > expr.length()) {
                selectionStart = expr.length();
            }
            appendKeyCode = chooseImplicitSeparator(appendKeyCode, expr, editable, selectionStart);
            if (appendKeyCode != 0) {
                if (selectionStart >= expr.length()) {
                    expr.append(appendKeyCode);
                } else {
                    expr.replace(selectionStart, selectionEnd, String.valueOf(appendKeyCode));
                }
            }
        }
        // Parsing sees trimmed text with degree signs removed and the locale separator turned into
        // '.', so "1,5" in a ',' locale parses as 1.5.
        final String exprValue = expr.toString().trim().replaceAll("°", "").replace(decimalSeparator, '.');
        final Expression exprData = new Expression(exprValue);
        
        double value = 0;
        // For an invalid text the typed character is never added to the field, because the append
        // step sits in the else branch; only ok shows an error.
        if (exprData.invalid) {
            // Expression can't be parsed
            if (validate) {
                Toast.makeText(context, R.string.validate_error_parse, Toast.LENGTH_LONG).show();
            }
        } else {
            // Checking cursor position to decide if we should compute the intermediate result
            // - End of expression (after an operator)
            final boolean endOfExpr = (selectionStart == editText.length()
                    && isOperator(appendKeyCode)
                    && exprData.isComplete());
            if (validate || endOfExpr) {
                // Valid operation if all those are set
                if (exprData.isComplete()) {
                    // The operator is dropped and ok is cancelled, so the field keeps its text and
                    // the user sees the toast.
                    if (!exprData.isOperationAllowed()) {
                        Toast.makeText(context, R.string.validate_error_imp_mult, Toast.LENGTH_LONG).show();
                        appendKeyCode = 0;
                        validate = false;
                    } else {
                        // parseOperand yields NaN for an operand that LengthParser rejects.
                        final double operand1 = parseOperand(exprData.firstOperand) * (exprData.negated[0] ? -1 : 1);
                        final double operand2 = parseOperand(exprData.secondOperand) * (exprData.negated[1] ? -1 : 1);
                        
                        switch (exprData.operator) {
                        case '+': 
                            value = operand1 + operand2;
                            break;
                        case '-': 
                            value = operand1 - operand2;
                            break;
                        case '×': 
                            // '×' divides the product by unit.scale, and '÷' divides operand2 by
                            // unit.scale first, so both results scale like a single operand.
                            value = operand1 * operand2 / unit.scale;
                            break;
                        case '÷': 
                            value = operand1 / (operand2/unit.scale);
                            break;
                        }
                        
                        // Writes the result followed by the trailing operator; if trailingOperator
                        // is 0, String.valueOf yields a NUL character. On ok the text is left as
                        // typed.
                        if (!validate && !Double.isNaN(value)) {
                            // Update edit text with simplified value
                            editable.replace(0, editable.length(), formatValue(value));
                            editable.replace(editable.length(), editable.length(), String.valueOf(exprData.trailingOperator));
                        }
                        // Cleared because the operator has already been written with the result.
                        appendKeyCode = 0;
                    }
                } else {
                    // On ok an incomplete expression uses only its first operand, so "3+"
                    // validates as 3; a typed operator without a computation yields 0 here, and
                    // that value goes unused.
                    value = validate ? parseOperand(exprData.firstOperand) * (exprData.negated[0] ? -1 : 1) : 0.0;
                }
                
                if (validate) {
                    if (Double.isNaN(value)) {
                        Toast.makeText(context, R.string.validate_error_parse, Toast.LENGTH_LONG).show();
                    } else if ((value < 0 && !allowNegative) || (value == 0.0 && !allowZero)) {
                        Toast.makeText(context, R.string.validate_error_negzero, Toast.LENGTH_LONG).show();
                    } else {
                        // The value is capped at 10000 both before and after adjustValue.
                        double adjusted = listener.adjustValue(Math.min(value, 10000));
                        if (adjusted > 10000) {
                            adjusted = 10000;
                        }
                        
                        // Accept if the adjusted value matches the entered one
                        final String formatOk = formatValue(adjusted);
                        // Accepted when the adjusted value is near the entered one or formats to
                        // the same text; onCancel then closes the keypad.
                        if (GeometryUtils.isNearZero(adjusted - value) || formatValue(value).equals(formatOk)) {
                            listener.onCancel();
                        } else {
                            // Show the adjusted value to the user
                            editText.setText(formatOk);
                            editText.setSelection(0, formatOk.length());

                            Toast.makeText(context, R.string.validate_error_invalid, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            
            // Append / replace typed character
            if (appendKeyCode != 0) {
                // The insert mirrors the one made on the working copy.
                if (selectionStart >= editable.length()) {
                    editable.append(appendKeyCode);
                } else {
                    editable.replace(selectionStart, selectionEnd, String.valueOf(appendKeyCode));
                }
                // After a range is replaced the cursor is collapsed to just past the inserted
                // character.
                if (selectionStart != selectionEnd) {
                    editText.setSelection(selectionStart + 1);
                }
            }
        }
    }

    /**
     * Any exception from LengthParser becomes NaN instead of propagating.
     */
    private double parseOperand(String value) {
        // The operand text still holds its feet, inch, blank or slash marks, and LengthParser
        // interprets them in the current unit.
        try {
            return LengthParser.parse(value, unit); 
        } catch (Exception e) {
            return Double.NaN;
        }
    }
    
    /**
     * Wires a button only if it exists in the layout.
     */
    private void bindButton(View v, final int id) {
        final Button b = findButton(v, id);
        if (b != null) {
            b.setOnClickListener(this);
        }
    }

    // Initial value for text edit control
    public void setValue(double startValue, boolean validate) {
        // With validate true the formatted value immediately goes through the ok path, including
        // the range checks and adjustValue.
        editText.setText(formatValue(startValue));
        if (validate) {
            onKey("ok");
        }
    }
    
    /**
     * Must be called before the keypad is used. It stores the validation rules, applies the unit
     * without persisting it, loads the initial value, and selects it so the first key replaces it.
     */
    public void configure(Unit selectedUnit, boolean useRawUnits, boolean allowZero, boolean allowNegative) {
        rawFormat = useRawUnits;
        this.allowZero = allowZero;
        this.allowNegative = allowNegative;
    
        setUnit(selectedUnit, false);
    
        editText.requestFocus();
        selectAll();
    }
    
    @Override
    public void onClick(View v) {
        // Every wired button needs a tag, whose text is the key code that onKey matches.
        onKey(v.getTag().toString());
    }    
}
