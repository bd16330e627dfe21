package com.ml.planik.model;

import java.util.List;

/**
 * Gives an element's id, vertical extent and marking pieces, and whether it is solved.
 */
public interface Boundable {

    int getId();

    double getMinY();

    double getMaxY();

    void setPieces(List<Marking> pieces, boolean arc);

    List<Marking> collectPieces(boolean fromSelection);

    boolean isSolved();

    /**
     * @return true when markings on this element keep their coordinates relative to the origin
     *         (getMinY(), getMaxY()), so they move with it
     */
    boolean hasOffset();
}
