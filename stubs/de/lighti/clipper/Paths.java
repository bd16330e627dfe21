package de.lighti.clipper;

import java.util.ArrayList;

/**
 * Stand-in for the outside polygon-clipping library's Paths (de.lighti.clipper, not served here), written
 * from this project's callers: a list of polygons, outer rings counter-clockwise and holes clockwise.
 */
public class Paths extends ArrayList<Path> {
    private static final long serialVersionUID = 1L;

    public Paths() {
    }
}
