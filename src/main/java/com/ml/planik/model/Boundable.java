package com.ml.planik.model;

import java.util.List;

/**
 * Gives an element's id, offset and marking pieces, and whether it is solved.
 */
public interface Boundable {

    int getId();

    double getOffsetX();

    double getOffsetY();

    void setPieces(List<Marking> pieces, boolean arc);

    List<Marking> collectPieces(boolean fromSelection);

    boolean isSolved();

    /**
     * @return true when markings on this element keep their coordinates relative to the origin
     *         (getOffsetX(), getOffsetY()), so they move with it
     */
    boolean hasOffset();
}
