package com.ml.planik.android;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Toolbar that ignores touch events and does not consume system window insets.
 */
public class NonClickableToolbar extends Toolbar {

	public int topInset;

	public NonClickableToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public NonClickableToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Kept so other code can read the top inset.
		topInset = insets.top;
		super.fitSystemWindows(insets);
		// Returning false leaves the insets for sibling views too.
		return false; //<--- do not consume any insets...
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Never consumes touches, so they reach the views beneath.
		return false;
	}
}
