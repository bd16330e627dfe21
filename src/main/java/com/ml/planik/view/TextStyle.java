package com.ml.planik.view;

/**
 * Text layers of {@link TextLabel#setLayer(int)}; {@link DisplayMode#getLayerColor(int)} gives
 * their colors.
 */
public final class TextStyle {
    /** Text drawn over the plan by a tool, in the accent color. */
    public static final int OVERLAY = 1;

    private TextStyle() {
    }
}
