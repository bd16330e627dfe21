package com.ml.planik.model;

import com.ml.planik.platform.Canvas2;

/**
 * A model listener.
 */
public interface ModelListener {

    /**
     * Accept.
     *
     * @param buffer The output
     */
    void accept(Canvas2 buffer);

}
