package com.ml.planik.view.colorpicker;

/**
 * Receives the values of a colour picker.
 */
public interface ColorPickerListener {
    /** The picked value changed. */
    void handleFrame(double value);

    /** The picker was closed. */
    void onCancel();
}
