package de.lighti.clipper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside polygon-clipping library's PolyTree (de.lighti.clipper, not served here), written
 * from this project's callers: the root of a clipping result, with every ring of the result also in one flat list.
 */
public class PolyTree extends PolyNode {
    private final List<PolyNode> allPolys = new ArrayList<PolyNode>();

    public List<PolyNode> getAllPolys() {
        return allPolys;
    }

    void clear() {
        allPolys.clear();
        getChilds().clear();
        getContour().clear();
    }
}
