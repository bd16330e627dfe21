/*
 * Holds view options as mutable static fields shared across the process, with small helpers that
 * combine them into visibility, measuring and zoom decisions.
 */
package com.ml.planik.view;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Model;

/**
 * Global view settings.
 */
public final class ViewSettings {

    public static boolean showGrid = true;
    /**
     * Percent by which zoomed text labels scale their font size.
     */
    public static int scalePercent = 100;

    // colors
    public static int greenColor = 0xff00;
    public static int accentColor = 0x73DE7A;
    public static int shadowColor = 0x6600;
    public static int whiteColor = 0xffffffff;

    public static String labelText;

    public static boolean showHidden = false;

    public static double minLength;
    public static boolean roundCorners;
    public static boolean showRulers;
    public static double gridStep;
    public static boolean showAngles = true;
    public static boolean showAreas = true;
    public static boolean showNames = false;
    public static boolean showWalls = true;
    public static boolean showDoors = true;
    public static boolean showWindows = true;
    public static String initialValue = "00";
    public static String snapAngle = "30";
    public static double strokeWidth = 6;

    public static String paperUnit = "paper";

    public static double hitTolerance = 0.5;

    public static int viewMode = 0;

    public static double defaultZoom = 100;
    public static double customZoom = 0;

    public static void setScalePercent(String value) {
        // Blank input resets to 100; other text must parse as an integer, or parseInt throws.
        scalePercent = GeometryUtils.isBlank(value) ? 100 : Integer.parseInt(value);
    }

    public static boolean isMeasuring() {
        // Measuring needs both a nonzero view mode and the measureEnabled flag.
        return viewMode != 0 && measureEnabled;
    }

    public static boolean isDimensionVisible(DisplayMode displayMode) {
        // Dimensions need a nonzero view mode and a mode that shows them; restricted modes also
        // need showInvisible.
        return viewMode != 0 && displayMode.showsDimensions() &&
                (showInvisible || !displayMode.isRestricted());
    }

    /**
     * Whether symbols should be rendered.
     */
    public static boolean isSymbolVisible(DisplayMode displayMode, Model plan) {
        // False when the mode doesn't show them (plans keep no flag hiding symbols). Otherwise restricted
        // modes follow showHidden.
        return displayMode.showsSymbols() ? displayMode.isRestricted() ? showHidden : true : false;
    }

    public static boolean measureEnabled;

    public static boolean showInvisible;

    public static double getZoom() {
        // Only view mode 2 uses customZoom, and then only when it is nonzero; otherwise
        // defaultZoom applies.
        return viewMode == 2 ? customZoom == 0 ? defaultZoom : customZoom : defaultZoom;
    }
}
