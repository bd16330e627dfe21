package com.ml.planik.android;

import android.content.Context;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A date picked in a dialog, kept as milliseconds since 1970 (the day's start, local time) and
 * shown as the summary.
 */
public class DatePreference extends DialogPreference {
	private Long date;
	private DatePicker picker;

	public DatePreference(Context context) {
		super(context, null);
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
		setSummary(date == null ? "" : DateFormat.getDateInstance().format(new Date(date)));
	}

	@Override
	protected View onCreateDialogView() {
		picker = new DatePicker(getContext());
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		Calendar c = Calendar.getInstance();
		if (date != null) {
			c.setTimeInMillis(date);
		}
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
			Long value = c.getTimeInMillis();
			if (callChangeListener(value)) {
				setDate(value);
			}
		}
	}
}
