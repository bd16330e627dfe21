package com.ml.planik.view.symbol;

/**
 * Receives notifications from the symbol items.
 */
public interface CommandHost {
    /**
     * Sets whether the host is currently enabled.
     */
    void setEnabled(boolean enabled);

    /**
     * Notifies that the underlying data have been changed.
     */
    void notifyDataSetChanged();
}
