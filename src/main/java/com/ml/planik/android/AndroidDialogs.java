/*
 * Shows the editor's dialogs with AlertDialog.Builder on the activity held in a field, so
 * setActivity must run before any dialog is opened. Each method turns model data or resource ids
 * into dialog content and reports the user's answer through the given callback. input() is built
 * on showTextInput: it formats the value in the unit, then parses the typed text back with
 * LengthParser. The level chooser sets no cancel listener, so closing it without a choice calls
 * nothing on its callback.
 */
package com.ml.planik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.baas.tg302.R;
import com.ml.planik.LengthParser;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.platform.DialogService;

import java.text.ParseException;
import java.util.List;

/**
 * The editor's dialogs as Android alert dialogs on the current activity (set by Platform.init).
 * A dialog closed without an answer calls the callback's onCancel.
 */
public class AndroidDialogs implements DialogService {
	/**
	 * Every dialog is built on this activity; it must be set before the first dialog is shown.
	 */
	private Activity activity;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Opens the soft keyboard for a text field of a dialog being shown.
	 */
	public static void showKeyboard(Activity activity, final EditText input) {
		// Focus comes first; the keyboard request is posted so it runs after the current message,
		// once the dialog's field is laid out in its window.
		input.requestFocus();
		input.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// getSystemService may give null, and then no keyboard is requested.
				if (imm != null) {
					imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}

	/**
	 * One listener for a back press or a tap outside the dialog, so these end in the callback's
	 * onCancel just like a cancel button.
	 */
	private static DialogInterface.OnCancelListener cancelTo(final ResultCallback<?> callback) {
		return new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.onCancel();
			}
		};
	}

	@Override
	public void showLevelChooser(Model model, final ItemChoiceCallback callback) {
		// Labels follow the model's level order, so the index passed to onClick picks the same
		// level from this list.
		final List<Level> levels = model.getLevels();
		String[] labels = new String[levels.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = levels.get(i).getLabel();
		}
		new AlertDialog.Builder(activity)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onChoose(levels.get(which));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * The title may name a string resource; the field suggests the names of the array resource (none for 0) and
	 * the options insert their text.
	 */
	@Override
	public void showTextInput(boolean multiline, String title, String text, int namesArrayRes, InputOption[] options,
			final ResultCallback<String> callback) {
		// getIdentifier gives 0 when title is not a string resource name in the app's package; the
		// title is then shown as given.
		int titleId = title == null ? 0 : activity.getResources().getIdentifier(title, "string", activity.getPackageName());
		View view = activity.getLayoutInflater().inflate(R.layout.room_name_dialog, null);
		final EditText input = RoomNamePreference.bindTextField(activity, view, namesArrayRes, text, options);
		// Without multiline the field takes only single-line text.
		input.setInputType(multiline ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT);
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(titleId != 0 ? activity.getString(titleId) : title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult(input.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancel();
					}
				})
				.setOnCancelListener(cancelTo(callback))
				.create();
		RoomNamePreference.focusOnShow(dialog, input);
		dialog.show();
	}

	@Override
	public void showMessage(int message, int negative, int positive, final ResultCallback<Boolean> callback) {
		// message, negative and positive are string resource ids; the buttons answer false and
		// true, and a back press gives onCancel, so there are three outcomes.
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult(true);
					}
				})
				.setNegativeButton(negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult(false);
					}
				})
				.setOnCancelListener(cancelTo(callback))
				.show();
	}

	/**
	 * The value is in centimetres, shown and typed in the unit; text that is no length cancels.
	 */
	@Override
	public void input(String title, double value, final Model.Unit unit, final ResultCallback<Double> callback) {
		// No name suggestions (0) and no insert options for a length.
		showTextInput(false, title, unit.format(value), 0, null, new ResultCallback<String>() {
			@Override
			public void onResult(String result) {
				try {
					callback.onResult(LengthParser.parse(result, unit));
				} catch (ParseException e) {
					// Text LengthParser can't read is reported as a cancel, so callers can't tell
					// it apart from closing the dialog.
					callback.onCancel();
				}
			}

			@Override
			public void onCancel() {
				callback.onCancel();
			}
		});
	}

	@Override
	public <T> void pick(final T[] items, T current, final ResultCallback<T> callback) {
		String[] labels = new String[items.length];
		// Stays -1 when current is not among items, so no row is preselected; the test is identity
		// (==), so an equal but distinct object doesn't match.
		int checked = -1;
		for (int i = 0; i < items.length; i++) {
			labels[i] = String.valueOf(items[i]);
			if (items[i] == current) {
				checked = i;
			}
		}
		new AlertDialog.Builder(activity)
				.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A single-choice list has no buttons; dismissing here makes a tap both
						// close the dialog and answer it, and dismiss doesn't call the cancel
						// listener.
						dialog.dismiss();
						callback.onResult(items[which]);
					}
				})
				.setOnCancelListener(cancelTo(callback))
				.show();
	}
}
