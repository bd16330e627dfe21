package com.ml.planik.android.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A grid of palette cells in rows of a given number of columns, made by an adapter; refresh
 * makes the cells again (for example to move the selection).
 */
public class PickerPalette extends LinearLayout {

	public interface PickerPaletteAdapter {
		int getCount();

		/** A cell; columnWidth is its width in pixels. */
		View getView(int position, int columnWidth);
	}

	private PickerPaletteAdapter adapter;
	private int columns;
	private boolean stretch;

	public PickerPalette(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * With stretch the cells share the palette's width; else each is 48 dp wide.
	 */
	public void setAdapter(boolean stretch, int columns, PickerPaletteAdapter adapter) {
		this.stretch = stretch;
		this.columns = columns;
		this.adapter = adapter;
	}

	public void refresh() {
		removeAllViews();
		if (adapter == null) {
			return;
		}
		int cell = (int) (48 * getResources().getDisplayMetrics().density);
		if (stretch && getWidth() > 0) {
			cell = getWidth() / columns;
		}
		LinearLayout row = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (i % columns == 0) {
				row = new LinearLayout(getContext());
				row.setOrientation(HORIZONTAL);
				addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			row.addView(adapter.getView(i, cell), new LayoutParams(cell, cell));
		}
	}
}
