/*
 * Edits a room label as free text in a dialog and stores it as a string, using the area tag
 * pattern of TextTemplate when nothing is stored. bindTextField fills the dialog with name
 * suggestions and buttons that insert text at the cursor, and focus and the soft keyboard are
 * requested once the dialog shows; a positive close stores the text.
 */
package com.ml.planik.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.baas.tg302.R;
import com.ml.planik.android.activity.plan.FlowLayout;
import com.ml.planik.label.LabelItem;
import com.ml.planik.label.TextTemplate;
import com.ml.planik.platform.DialogService.InputOption;

/**
 * Preference for room name.
 */
public class RoomNamePreference extends DialogPreference {

	public RoomNamePreference(Context context) {
		super(context);
		setContext(context);
	}

	public RoomNamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}

	public RoomNamePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setContext(context);
	}

	public RoomNamePreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		setContext(context);
	}

	private Context context;

	/** Text field of the dialog */
	private AutoCompleteTextView textField;

	/** Set up the text field with name suggestions and buttons that insert text */
	static AutoCompleteTextView bindTextField(final Context context, final View view, int namesArrayRes, String value,
			InputOption[] buttons) {
		final AutoCompleteTextView field = (AutoCompleteTextView) view.findViewById(R.id.text);
		// A resource id of 0 or less turns suggestions off; with threshold 1 they appear after the
		// first typed character.
		if (namesArrayRes > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
					context.getResources().getStringArray(namesArrayRes));
			field.setAdapter(adapter);
			field.setThreshold(1);
		}
		field.setText(value);
		// Puts the cursor after the existing text.
		if (null != value)
			field.setSelection(value.length());
		field.requestFocus();

		if (buttons != null && buttons.length > 0) {
			FlowLayout buttonsContainer = (FlowLayout) view.findViewById(R.id.buttons);
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int insertPos = field.getSelectionStart();

					// tag is "cursorOffset:text"
					String buttonValue = v.getTag().toString();
					int i = buttonValue.indexOf(':');
					// The tag built below holds the offset before the first colon and the text
					// after it: tag "3:abcde" with the cursor at 5 inserts "abcde" and moves the
					// cursor to 8.
					int selectEnd = Integer.valueOf(buttonValue.substring(0, i));
					buttonValue = buttonValue.substring(i + 1);

					Editable field_editable = field.getEditableText();
					// Selected text is replaced, so the offset counts from the start of the
					// selection.
					field_editable.replace(insertPos, field.getSelectionEnd(), buttonValue);
					field.setSelection(insertPos + selectEnd);
				}
			};
			for (InputOption option : buttons) {
				Button button = new Button(context);
				button.setText(option.getLabel());
				button.setTag(option.getCursorOffset() + ":" + option.getText());
				button.setOnClickListener(onClickListener);
				buttonsContainer.addView(button);
			}
		}

		return field;
	}

	/** Make sure text (or other) content gets focus when shown */
	public static void focusOnShow(Dialog dialog, View settingsView) {
		if (null == dialog)
			return;

		final View textView = settingsView;
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				requestTextFocus(textView);
			}
		});
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/** Request focus and show the soft keyboard shortly after */
	static void requestTextFocus(final View view) {
		// Waits 10 ms before taking focus and asking for the keyboard; SHOW_IMPLICIT lets the
		// input method decline, and a missing manager skips the request.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.requestFocus();
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (null != imm)
					imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 10);
	}

	@Override
	public CharSequence getSummary() {
		// Shows the stored text as is, without filling in any tags.
		return getPersistedString(TextTemplate.Tag.AREA.pattern);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		// Kept so onDialogClosed and showDialog can read it.
		textField = bindTextField(context, view, R.array.room_names,
				getPersistedString(TextTemplate.Tag.AREA.pattern), LabelItem.ITEMS);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// A negative close discards the edits and keeps the stored text.
			persistString(textField.getText().toString());
			notifyChanged();
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		// super.showDialog has already bound the dialog view, so textField is set here.
		requestTextFocus(textField);
	}
}
