/*
 * Immutable value for one tip: its text resource, whether its back button is usable, welcome or
 * step kind, and the drawing mode it requests.
 */
package com.ml.planik.android.activity.plan;

public class Tip {
    public final int textResId;

    public final boolean enabled;

    public final TipType type;

    public final DrawView.ToolMode action;

    public Tip(int textResId, boolean enabled, TipType type, DrawView.ToolMode action) {
        this.textResId = textResId;
        this.enabled = enabled;
        this.type = type;
        this.action = action;
    }

    public static enum TipType {
        WELCOME, STEP
    }
}
