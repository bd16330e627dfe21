package de.lighti.clipper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside polygon-clipping library's PolyNode (de.lighti.clipper, not served here), written
 * from this project's callers: one ring of a clipping result, with the rings nested in it as children
 * (holes under outer rings, islands under holes).
 */
public class PolyNode {
    private final Path polygon = new Path();
    private final List<PolyNode> childs = new ArrayList<PolyNode>();
    private PolyNode parent;

    public int getChildCount() {
        return childs.size();
    }

    public void addChild(PolyNode child) {
        child.parent = this;
        childs.add(child);
    }

    public List<PolyNode> getChilds() {
        return childs;
    }

    public Path getContour() {
        return polygon;
    }

    public PolyNode getParent() {
        return parent;
    }

    public Path getPolygon() {
        return polygon;
    }

    /**
     * Rings directly under the tree's root are outer rings; each level further down flips between hole and outer.
     */
    public boolean isHole() {
        boolean hole = true;
        for (PolyNode node = parent; node != null; node = node.parent) {
            hole = !hole;
        }
        return hole;
    }
}
