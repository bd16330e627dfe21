package com.ml.planik.view;

/**
 * How the handle of an item is drawn.
 */
public enum HandleStyle {
    /** No handle is drawn. */
    NONE
}
