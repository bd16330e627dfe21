/*
 * Lets a settings row pick one int color and persist it. The row's widget shows a swatch of the
 * persisted color, or of the in-memory one when the preference is not persistent. Opening the
 * dialog builds a ColorPickerPopup when inline is set; otherwise it fills a PickerPalette with the
 * LABEL palette colors. While the dialog is open, picks only change the color field. Closing with
 * a positive result persists that value and notifies listeners; any other close restores the value
 * saved at bind time.
 */
package com.ml.planik.android;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.baas.tg302.R;
import com.ml.planik.android.picker.ColorPickerItem;
import com.ml.planik.android.picker.PickerPalette;
import com.ml.planik.android.picker.swatch.SwatchDrawables;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.colorpicker.ColorPickerListener;
import com.ml.planik.view.colorpicker.ColorPickerPopup;

/**
 * A {@link DialogPreference} that displays a color picker as a dialog
 */
public class ColorPreference extends DialogPreference {
	private Context context;

	// Used with inline rendering.
	private ColorPickerPopup colorPicker;
	/**
	 * Set only when the palette dialog is bound, and refreshed by selectionListener, so that
	 * listener must not fire before the non-inline onBindDialogView has run.
	 */
	private PickerPalette palette;

	/**
	 * Working value: changed by palette taps or picker frames while the dialog is open, and the
	 * value persistInt saves on confirm.
	 */
	private int color;

	/**
	 * Snapshot taken when the dialog is bound, so a cancel can undo every change made while it was
	 * open.
	 */
	private int colorBeforeDialog;

	private boolean inline = false;

	/**
	 * Handles a palette tap: it stores the tapped color and refreshes the palette, so cells can be
	 * redrawn with the new selected state that getView computes.
	 */
	private ColorPickerItem.ColorSwatchListener<Integer> selectionListener = new ColorPickerItem.ColorSwatchListener<Integer>() {
		@Override
		public void onColorSelected(Integer color) {
			ColorPreference.this.color = color;
			palette.refresh();
		}
	};

	public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ColorPreference(Context context) {
		super(context, null);
		init(context);
	}

	private void init(Context context2) {
		context = context2;
		// Every constructor routes here, so the swatch widget layout is set on every inflation
		// path; onBindView looks up colorPreferenceImage inside it.
		setWidgetLayoutResource(R.layout.preference_widget_color);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Shows the full color picker in the dialog instead of the palette.
	 */
	public void setInline(boolean inline) {
		// Read by both onCreateDialogView and onBindDialogView, so it must not change between
		// them: bind uses the colorPicker that create builds only when inline is true.
		this.inline = inline;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		if (isPersistent()) {
			// With nothing persisted, the default -1 is used, and the swatch code draws that value
			// with the outline drawable.
			color = getPersistedInt(-1);
		}
		colorBeforeDialog = color;
		if (inline) {
			colorPicker.setColor(color);
		} else {
			palette = (PickerPalette) view.findViewById(R.id.pickerPalette);
			// Each grid cell is built by getView; a cell is marked selected when its color equals
			// the current working value.
			palette.setAdapter(false, 4, new PickerPalette.PickerPaletteAdapter() {
				@Override
				public int getCount() {
					return ColorPalette.LABEL.colors.length;
				}

				@Override
				public View getView(int position, int columnWidth) {
					final int color = ColorPalette.LABEL.colors[position];
					ColorPickerItem i = new ColorPickerItem(getContext(), color, color == ColorPreference.this.color, selectionListener) {
						@Override
						protected void setValue(Object value) {
							onColorSelected((Integer) value);
						}

						// Draws the cell's swatch: -1 and -2 get outline drawables, and any other
						// value is drawn as a filled swatch of that color.
						protected void onColorSelected(Integer color) {
							if (color == -1) {
								swatchImage.setImageDrawable(
										SwatchDrawables.createDrawable(getContext(), R.drawable.picker_swatch_outline,
												0x80808080, true));
							} else if (color == -2) {
								swatchImage.setImageDrawable(
										SwatchDrawables.createDrawable(getContext(), R.drawable.picker_swatch_white_outline,
												0x80808080, true));
							} else
								swatchImage.setImageDrawable(SwatchDrawables.createDrawable(getContext(), R.drawable.picker_swatch, color));
						}
					};
					return i;
				}
			});
			palette.refresh();
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// For a persistent preference the row shows the persisted value, never a value that is
		// still unconfirmed in an open dialog.
		int color;
		if (isPersistent()) {
			color = getPersistedInt(-1);
		} else {
			color = this.color;
		}
		ImageView iv = (ImageView) view.findViewById(R.id.colorPreferenceImage);
		if (color == -1) {
			iv.setImageDrawable(
					SwatchDrawables.createDrawable(getContext(), R.drawable.picker_swatch_outline, 0x80808080, true));
		} else if (color == -2) {
			iv.setImageDrawable(SwatchDrawables.createDrawable(getContext(), R.drawable.picker_swatch_white_outline,
					0x80808080, true));
		} else {
			iv.setImageDrawable(SwatchDrawables.createDrawable(getContext(), R.drawable.picker_swatch, color));
		}
	}

	@Override
	protected View onCreateDialogView() {
		if (inline) {
			// The picker writes each frame's value straight into color, truncating the double by
			// the cast. onCancel needs no work because onDialogClosed restores colorBeforeDialog.
			colorPicker = new ColorPickerPopup(context, null, new ColorPickerListener() {

				@Override
				public void onCancel() {
				}

				@Override
				public void handleFrame(double color) {
					ColorPreference.this.color = (int) color;
				}
			});
			return colorPicker.createView();
		}
		// Non-inline dialogs use the dialog layout resource, which must contain pickerPalette for
		// onBindDialogView to find it.
		return super.onCreateDialogView();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			persistInt(color);
			// notifyChanged makes the row rebind, so onBindView redraws the swatch from the newly
			// persisted value.
			notifyChanged();
		} else {
			color = colorBeforeDialog;
		}
	}
}
