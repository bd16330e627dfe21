package com.ml.planik;

import com.ml.planik.furniture.ImageSymbol;
import com.ml.planik.furniture.Shape;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of every furniture shape on a level. Each furniture list of the level (its own,
 * each room's, each symbol group's) is an {@link ObservedList} registered here, and reports its
 * changes, so {@link #getAll()} always lists the shapes the lists hold now.
 */
public final class SceneItems {
    private final List<ObservedList<? extends Shape>> lists = new ArrayList<ObservedList<? extends Shape>>();
    private List<Shape> all = new ArrayList<Shape>();
    private boolean dirty;
    /** The level's background image, one of the level's own shapes; null when it has none. */
    public ImageSymbol background;

    void register(ObservedList<? extends Shape> list) {
        lists.add(list);
        dirty = true;
    }

    /** Called by a registered list whenever its content changed. */
    void changed() {
        dirty = true;
    }

    /**
     * @return every shape of every registered list, in the order the lists were made; after a
     *         change a new list is made, so a list being iterated is never changed under the loop
     */
    public List<Shape> getAll() {
        if (dirty) {
            final List<Shape> shapes = new ArrayList<Shape>();
            for (ObservedList<? extends Shape> list : lists) {
                shapes.addAll(list);
            }
            all = shapes;
            dirty = false;
        }
        return all;
    }

    /** Same as {@link #getAll()}. */
    public List<Shape> getShapes() {
        return getAll();
    }

    /** Same as {@link #getAll()}. */
    public List<Shape> getItems() {
        return getAll();
    }

    /** Same as {@link #getAll()}. */
    public List<Shape> all() {
        return getAll();
    }
}
