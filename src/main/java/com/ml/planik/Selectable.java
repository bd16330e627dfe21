package com.ml.planik;

import com.ml.planik.model.Model;

/**
 * Exposes an anchor unit and the enabled, hover and selection state.
 */
public interface Selectable {
    Model.Unit getAnchor();

    boolean isEnabled();

    boolean isHovered();

    boolean isSelected();
}
