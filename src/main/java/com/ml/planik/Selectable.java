package com.ml.planik;

import com.ml.planik.model.Model;

/**
 * Exposes the unit and the enabled, hover and selection state.
 */
public interface Selectable {
    Model.Unit getUnit();

    boolean isEnabled();

    boolean isHovered();

    boolean isSelected();
}
