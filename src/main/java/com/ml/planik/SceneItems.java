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
    private final List<Shape> all = new ArrayList<Shape>();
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
     * @return every shape of every registered list, in the order the lists were made; the list is
     *         rebuilt after a change, so copy it before changing furniture while iterating
     */
    public List<Shape> getAll() {
        if (dirty) {
            all.clear();
            for (ObservedList<? extends Shape> list : lists) {
                all.addAll(list);
            }
            dirty = false;
        }
        return all;
    }
}
