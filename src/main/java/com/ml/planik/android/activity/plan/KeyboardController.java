/*
 * Connects an on-screen keypad to one numeric field of a DimensionController. show selects the
 * field and reveals the keypad, and the keypad's callbacks then read and write that field through
 * fieldIndex. hideKeyboard either advances to the next field or hides the keypad. It also records
 * whether the editor could redo when the keypad opened and, if so, redoes once when it closes.
 */
package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.view.View;

import com.baas.tg302.R;
import com.ml.planik.command.PlanController;
import com.ml.planik.model.Model;
import com.ml.planik.view.ViewSettings;

/**
 * Controller managing a keyboard to set value of currently selected edit field.
 */
public class KeyboardController implements KeypadController.KeypadListener {

    private final KeypadController keyboard;
    private final View keyboardView;
    private final PlanController editor;
    private final PropertyPanel.DimensionController valueProvider;
    /**
     * Field being edited; set by show and used by every get and set callback.
     */
    private int fieldIndex;
    /**
     * editor.canRedo() as captured by show; hideKeyboard redoes only when this is true and the
     * keypad is visible.
     */
    private boolean wasEnabled;

    public KeyboardController(Activity activity, PlanController editor, PropertyPanel.DimensionController valueProvider) {
        this.keyboardView = activity.findViewById(R.id.keyboard);
        this.keyboard = new KeypadController(activity, keyboardView, this, true);
        this.editor = editor;
        this.valueProvider = valueProvider;
        // Stays hidden until show is called.
        keyboardView.setVisibility(View.GONE);
    }


    @Override
    public double adjustValue(double value) {
       // Writes through to the field and returns the value setFieldValue reports back to the
       // keypad.
       return valueProvider.setFieldValue(fieldIndex, value, true);
    }

    @Override
    public double getValue(boolean preset) {
        return valueProvider.getFieldValue(fieldIndex);
    }

    @Override
    public void onBluetooth() {
        editor.saveHistory(true);
    }

    public void show(int index, Model.Unit unit, boolean allowZero, boolean allowNegative) {
       // Without a value provider no field can be edited, so show fails at once.
       if(valueProvider == null) {
           throw new IllegalStateException();
       }
        fieldIndex = index;
        keyboard.configure(unit, false, allowZero, allowNegative);
        keyboardView.setVisibility(View.VISIBLE);
        wasEnabled = editor.canRedo();
    }

    @Override
    public void setUnit(Model.Unit unit, boolean asToolSettings) {
        editor.applyFilter(unit, true);
    }

    @Override
    public void onCancel() {
        // Cancel moves on to the next field; the keypad hides, without applying, only when
        // nextField reports there is none.
        if(!valueProvider.nextField()) {
            hideKeyboard(false);
        }
    }

    /**
     * Refresh keyboard using current value from currently edited text field.
     *
     * @return true if keyboard was shown, false if it is not visible
     */
    public boolean updateFromValue(double value) {
        boolean visible = keyboardView.getVisibility() == View.VISIBLE;
        if(visible) {
            keyboard.setValue(value, ViewSettings.showAngles);
        }
        return visible;
    }

    /**
     * @param applyChanges
     *              if true, moves on to the next field instead of hiding the keyboard
     * @return if keyboard was visible
     */
    public boolean hideKeyboard(boolean applyChanges) {
        boolean visible = keyboardView.getVisibility() == View.VISIBLE;
        if(visible && wasEnabled) {
            editor.redo();
        }
        // With applyChanges the keypad stays visible for the next field instead of hiding.
        if(applyChanges) {
            valueProvider.nextField();
        } else {
            keyboardView.setVisibility(View.GONE);
        }
        return visible;
    }
}
