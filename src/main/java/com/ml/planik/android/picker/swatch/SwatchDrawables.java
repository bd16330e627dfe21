package com.ml.planik.android.picker.swatch;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Colour swatches: a shape drawable tinted with a colour.
 */
public final class SwatchDrawables {
	private SwatchDrawables() {
	}

	/**
	 * Palette colours carry no alpha, so the swatch is drawn opaque.
	 */
	public static Drawable createDrawable(Context context, int drawableRes, int color) {
		return createDrawable(context, drawableRes, color, false);
	}

	/**
	 * With keepAlpha the colour's own alpha is used, else the swatch is opaque.
	 */
	public static Drawable createDrawable(Context context, int drawableRes, int color, boolean keepAlpha) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
		drawable.setColorFilter(keepAlpha ? color : color | 0xff000000, PorterDuff.Mode.SRC_IN);
		return drawable;
	}
}
