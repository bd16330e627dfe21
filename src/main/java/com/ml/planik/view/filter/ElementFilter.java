/*
 * Decides whether an element of a given hit type counts as visible. The label and furniture flags
 * hide their types outright and are checked first. Otherwise a type passes if it is in the
 * configured set, or, when the set is empty, if it is anything but DIM_SCOPE.
 */
package com.ml.planik.view.filter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Allows to filter visible elements.
 */
public final class ElementFilter {

    private boolean labelsVisible = true;

    private boolean furnitureVisible = true;

    private final Set<HitResult.HitType> types = new HashSet<HitResult.HitType>();

    /**
     * Replaces the accepted set rather than adding to it. A null or empty array leaves the set
     * empty, which puts accepts back on its default rule. Returns this so calls can be chained.
     */
    public ElementFilter setTypes(HitResult.HitType[] types) {
        this.types.clear();
        if (types != null && types.length > 0) {
            this.types.addAll(Arrays.asList(types));
        }
        return this;
    }

    public void setLabelsVisible(boolean labelsVisible) {
        this.labelsVisible = labelsVisible;
    }

    /**
     * @return true if the filter accepts the type
     */
    public boolean accepts(HitResult.HitType type) {
        if (!labelsVisible && (type == HitResult.HitType.LABEL || type == HitResult.HitType.LABEL_HANDLE)) {
            return false;
        }
        if (!furnitureVisible &&
                (type == HitResult.HitType.FURNITURE || type == HitResult.HitType.FURNITURE_EDGE || type == HitResult.HitType.FURNITURE_CORNER)) {
            return false;
        }
        // && binds before ||, so an empty set accepts every type except DIM_SCOPE. A non-empty set
        // accepts only its members, and DIM_SCOPE passes only if it is listed.
        return types.isEmpty() && type != HitResult.HitType.DIM_SCOPE || types.contains(type);
    }

    public void setFurnitureVisible(boolean furnitureVisible) {
        this.furnitureVisible = furnitureVisible;
    }

    /** Takes the visibility flags and types of another filter. */
    public void copyFrom(ElementFilter other) {
        labelsVisible = other.labelsVisible;
        furnitureVisible = other.furnitureVisible;
        types.clear();
        types.addAll(other.types);
    }

}
