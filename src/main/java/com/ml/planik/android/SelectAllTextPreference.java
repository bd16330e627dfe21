package com.ml.planik.android;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A text preference whose dialog opens with all of the text selected, so typing replaces it.
 */
public class SelectAllTextPreference extends EditTextPreference {
	public SelectAllTextPreference(Context context) {
		super(context);
	}

	public SelectAllTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		getEditText().selectAll();
	}
}
