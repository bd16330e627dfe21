/*
 * Declares a source of the bounding box for a model's given level.
 */
package com.ml.planik.model;

import com.ml.planik.view.BoundingBox;

public interface ViewFactory {

    BoundingBox getBounds(Model model, Level level);

}
