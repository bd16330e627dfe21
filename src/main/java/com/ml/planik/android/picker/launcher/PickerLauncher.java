/*
 * Shows a colour choice as a dialog. launch builds a palette of four columns whose cells are made
 * on refresh, each cell drawing its colour into its swatch. A pick dismisses the dialog and then
 * reports the colour to handleFrame.
 */
package com.ml.planik.android.picker.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.baas.tg302.R;
import com.ml.planik.android.picker.ColorPickerItem;
import com.ml.planik.android.picker.PickerPalette;
import com.ml.planik.android.picker.swatch.SwatchDrawables;
import com.ml.planik.view.colorpicker.ColorPickerListener;

/**
 * Opens a dialog with a fixed list of colours; the tapped colour goes to the listener's
 * handleFrame, and closing the dialog without a pick to its onCancel. In the list, -1 stands for
 * no colour and -2 for white, both drawn as outlines.
 */
public final class PickerLauncher {
	private PickerLauncher() {
	}

	public static void launch(Activity activity, final int[] colors, final int current, final ColorPickerListener listener) {
		final PickerPalette palette = new PickerPalette(activity, null);
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setView(palette)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						listener.onCancel();
					}
				})
				.create();
		// Dismissing does not fire the cancel listener, so a pick reaches only handleFrame, never
		// onCancel.
		final ColorPickerItem.ColorSwatchListener<Integer> onPick = new ColorPickerItem.ColorSwatchListener<Integer>() {
			@Override
			public void onColorSelected(Integer color) {
				dialog.dismiss();
				listener.handleFrame(color);
			}
		};
		// Without stretch each cell is 48 dp, four to a row; ten colours give rows of 4, 4 and 2.
		palette.setAdapter(false, 4, new PickerPalette.PickerPaletteAdapter() {
			@Override
			public int getCount() {
				return colors.length;
			}

			@Override
			public View getView(int position, int columnWidth) {
				// Every entry equal to current is framed, so repeated colours are all marked.
				return new ColorPickerItem(palette.getContext(), colors[position], colors[position] == current, onPick) {
					@Override
					protected void setValue(Object value) {
						int color = (Integer) value;
						if (color == -1) {
							// The outlines keep their half-transparent grey; plain colours lose
							// any alpha and are drawn opaque.
							swatchImage.setImageDrawable(SwatchDrawables.createDrawable(getContext(), R.drawable.picker_swatch_outline, 0x80808080, true));
						} else if (color == -2) {
							swatchImage.setImageDrawable(SwatchDrawables.createDrawable(getContext(), R.drawable.picker_swatch_white_outline, 0x80808080, true));
						} else {
							swatchImage.setImageDrawable(SwatchDrawables.createDrawable(getContext(), R.drawable.picker_swatch, color));
						}
					}
				};
			}
		});
		// Must follow setAdapter, or the palette stays empty.
		palette.refresh();
		dialog.show();
	}
}
