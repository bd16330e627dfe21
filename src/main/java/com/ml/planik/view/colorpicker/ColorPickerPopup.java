package com.ml.planik.view.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A grid of colour swatches, shown as a popup over a view or inline in a dialog. Tapping a swatch
 * reports its colour to the listener; closing the popup reports onCancel.
 */
public class ColorPickerPopup {

    private static final int COLUMNS = 6;
    private static final int[] COLORS = buildColors();

    private final Context context;
    private final View anchor;
    private final ColorPickerListener listener;
    private PopupWindow popup;
    private LinearLayout grid;
    private int color;
    private int selected = -1;

    /** Grays, then twelve hues each light, full and dark. */
    private static int[] buildColors() {
        final int[] colors = new int[COLUMNS + 12 * 3];
        for (int i = 0; i < COLUMNS; i++) {
            final int v = 255 * i / (COLUMNS - 1);
            colors[i] = Color.rgb(v, v, v);
        }
        for (int h = 0; h < 12; h++) {
            colors[COLUMNS + h * 3] = Color.HSVToColor(new float[] { h * 30, 0.4f, 1f });
            colors[COLUMNS + h * 3 + 1] = Color.HSVToColor(new float[] { h * 30, 1f, 1f });
            colors[COLUMNS + h * 3 + 2] = Color.HSVToColor(new float[] { h * 30, 1f, 0.55f });
        }
        return colors;
    }

    /**
     * @param anchor the view the popup is shown over, or null when only {@link #createView()} is used
     */
    public ColorPickerPopup(Context context, View anchor, ColorPickerListener listener) {
        this.context = context;
        this.anchor = anchor;
        this.listener = listener;
    }

    /** Marks the swatch of this colour as the current one. */
    public void setColor(int color) {
        this.color = color | 0xff000000;
        selected = -1;
        refresh();
    }

    /** The swatch grid, for showing inline. */
    public View createView() {
        final float density = context.getResources().getDisplayMetrics().density;
        final int size = (int) (40 * density);
        final int gap = (int) (2 * density);
        grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setBackgroundColor(Color.DKGRAY);
        grid.setPadding(gap, gap, gap, gap);
        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                grid.addView(row);
            }
            final View swatch = new View(context);
            final int value = COLORS[i];
            final int index = i;
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    color = value;
                    selected = index;
                    refresh();
                    listener.handleFrame(value & 0xffffff);
                }
            });
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(gap, gap, gap, gap);
            row.addView(swatch, params);
        }
        refresh();
        return grid;
    }

    /** Redraws the swatches; the current one has a white frame. */
    public void refresh() {
        if (grid == null) {
            return;
        }
        for (int i = 0; i < COLORS.length; i++) {
            final View swatch = ((LinearLayout) grid.getChildAt(i / COLUMNS)).getChildAt(i % COLUMNS);
            final boolean current = i == selected || selected < 0 && COLORS[i] == color;
            swatch.setBackground(new ColorDrawable(COLORS[i]));
            swatch.setPadding(0, 0, 0, 0);
            swatch.setAlpha(current ? 1f : 0.85f);
            swatch.setScaleX(current ? 0.8f : 1f);
            swatch.setScaleY(current ? 0.8f : 1f);
        }
    }

    /** Shows the popup over the anchor, x and y pixels from its top left corner, with the colour marked. */
    public void show(int value, int x, int y) {
        setColor(value);
        showAtGravity(Gravity.TOP | Gravity.LEFT, x, y);
    }

    /** Shows the popup at the gravity of the screen, with the swatch of the colour (the 3D mesh's index) marked. */
    public void showAt(int color, int gravity, int yOffset) {
        setColor(color);
        showAtGravity(gravity, 0, yOffset);
    }

    private void showAtGravity(int gravity, int x, int y) {
        if (popup == null) {
            popup = new PopupWindow(createView(), LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    listener.onCancel();
                }
            });
        }
        refresh();
        if (popup.isShowing()) {
            popup.update(x, y, -1, -1);
        } else {
            popup.showAtLocation(anchor, gravity, x, y);
        }
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }
}
