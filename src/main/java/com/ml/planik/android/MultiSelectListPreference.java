/*
 * Keeps a multi-choice selection as one string of entry values joined by "|", mirrored in a
 * boolean array indexed like the entry values. Each setter, summary and dialog pass rebuilds the
 * array from the string through syncChecked, checkbox clicks write into it, and a positive close
 * joins the checked values back.
 */
package com.ml.planik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.ml.planik.GeometryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Display items as checkboxes and store all selected values in one string as "a|b|c".
 */
public class MultiSelectListPreference extends ListPreference {

	/**
	 * Stored the selection state
	 */
	private boolean[] checkedStates;

	public MultiSelectListPreference(Context context) {
		super(context);
	}

	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Puts "|" only between values, so ("a", "b", "c") gives "a|b|c" and no values give "".
	 */
	public static String join(CharSequence... values) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			result.append(values[i]);
			if (i < values.length - 1)
				result.append("|");
		}
		return result.toString();
	}

	/**
	 * With entry values {"a","b","c"} and value "c|a" the flags become true, false, true; a null
	 * value leaves all false.
	 */
	private void syncChecked() {
		CharSequence[] entries = getEntryValues();
		checkedStates = new boolean[entries.length];
		String entry = getValue();
		if (entry != null) {
			Set<String> values = new HashSet<>(Arrays.asList(split(entry)));
			for (int i = 0; i < entries.length; i++) {
				checkedStates[i] = values.contains(entries[i]);
			}
		}

	}

	/**
	 * A blank string yields no values rather than one empty value, so an empty selection survives
	 * join and split.
	 */
	public static String[] split(String joined) {
		return GeometryUtils.isBlank(joined) ? new String[0] : joined.split("\\|");
	}

	/**
	 * Return summary as concatenated entry values split by ", ".
	 */
	@Override
	public CharSequence getSummary() {
		syncChecked();

		StringBuilder result = new StringBuilder();
		CharSequence[] entry = getEntries();
		// Uses the display entries, not the stored values: flags 0 and 2 over "Red", "Green",
		// "Blue" give "Red, Blue".
		for (int i = 0; i < entry.length; i++) {
			if (checkedStates[i]) {
				if (result.length() > 0)
					result.append(", ");
				result.append(entry[i]);
			}
		}
		return result.toString();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			CharSequence[] entries = getEntryValues();
			// Values go in entry order, not click order, and nothing is stored if the change
			// listener rejects the string.
			List<CharSequence> values = new ArrayList<>();
			for (int i = 0; i < entries.length; i++)
				if (checkedStates[i])
					values.add(entries[i]);

			String value = join(values.toArray(new CharSequence[values.size()]));
			if (callChangeListener(value))
				setValue(value);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		syncChecked();
		// The dialog toggles this very array.
		builder.setMultiChoiceItems(getEntries(), checkedStates, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean val) {
				checkedStates[which] = val;
			}
		});
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		// Entries may be set before entry values, which syncChecked needs to size the array.
		if (getEntryValues() != null)
			syncChecked();
	}

	@Override
	public void setEntryValues(CharSequence[] entryValues) {
		super.setEntryValues(entryValues);
		syncChecked();
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		syncChecked();
	}

}
