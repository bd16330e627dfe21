package com.ml.planik.android.picker;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * One cell of a palette: a swatch showing a value, marked when selected, that reports the value
 * when tapped. Subclasses draw the value into swatchImage in setValue.
 */
public class ColorPickerItem extends FrameLayout implements View.OnClickListener {

	public interface ColorSwatchListener<T> {
		void onColorSelected(T value);
	}

	protected final ImageView swatchImage;
	private final Object value;
	private final ColorSwatchListener<Object> listener;

	@SuppressWarnings("unchecked")
	public <T> ColorPickerItem(Context context, T value, boolean selected, ColorSwatchListener<T> listener) {
		super(context);
		this.value = value;
		this.listener = (ColorSwatchListener<Object>) listener;
		swatchImage = new ImageView(context);
		int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		addView(swatchImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// the selected cell gets a grey frame around its swatch
		if (selected) {
			setBackgroundColor(0xff808080);
		}
		setOnClickListener(this);
		setValue(value);
	}

	/**
	 * Shows the value in swatchImage.
	 */
	protected void setValue(Object value) {
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onColorSelected(value);
		}
	}
}
