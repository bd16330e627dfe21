/*
 * Keeps a plan part's items ordered by offset, and mirrors additions, removals and clears into the
 * level-wide collection when a level is given. Moves hand items to another plan part's index and
 * re-sort them there. Neighbour lookups binary-search the sorted list.
 */
package com.ml.planik;

import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.XmlElement;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Helper for managing offset-sorted structure of a PlanPart items.
 *
 * Also supports propagating items to upper level level index and rebuilding it for whole-level operations.
 */
public class SortedItemIndex {
    /**
     * Items are compared by offset alone, so items at equal offsets tie.
     */
    private final ItemCollection<Door> sorted = new ItemCollection<Door>(new Comparator<Door>() {
        @Override
        public int compare(Door first, Door second) {
            return Double.compare(first.getOffset(), second.getOffset());
        }
    });
    private final ItemCollection<Door> parent;

    public SortedItemIndex(Level level) {
        // Without a level there is no parent, and rebuildParent must not be called.
        parent = level == null ? null : level.sortedPoints;
    }

    public void clear() {
        if (parent != null) {
            parent.removeAll(sorted.items());
        }
        sorted.clear();
    }

    public void remove(Door item) {
        if (parent != null) {
            parent.remove(item);
        }
        sorted.remove(item);
    }

    public void add(Door item, PlanPart plan) {
        if (parent != null) {
            parent.add(item);
        }
        sorted.add(item);
        item.setWall(plan);
    }

    /**
     * Does not touch the parent collection. With reIndex false, the item also stays in this index.
     */
    public void moveTo(Door item, PlanPart plan, boolean reIndex) {
        if (reIndex) {
            sorted.remove(item);
        }
        plan.getItemIndex().sorted.add(item);
        plan.getItemIndex().reindex();
        item.setWall(plan);
    }

    public void moveAllTo(PlanPart target) {
        SortedItemIndex targetIndex = target.getItemIndex();
        for (Iterator<Door> iterator = sorted.items().iterator(); iterator.hasNext(); ) {
            Door item = iterator.next();
            iterator.remove();
            targetIndex.sorted.add(item);
            item.setWall(target);
        }
        // The target is re-sorted once, after every item has been moved.
        targetIndex.reindex();
    }

    public Door previousItem(Door item) {
        List<Door> items = sorted.sortedItems();
        int index = Collections.binarySearch(items, item, sorted.comparator());
        // Index 0 is the first item, which has no predecessor, and a negative index means no item
        // with this offset was found. With equal offsets, the search may land on any of them.
        if (index <= 0) {
            return null;
        }
        return items.get(index - 1);
    }

    public List<Door> items() {
        return sorted.sortedItems();
    }

    public Door nextItem(Door item) {
        List<Door> items = sorted.sortedItems();
        int index = Collections.binarySearch(items, item, sorted.comparator());
        // Returns null when the item is last or is not found.
        if (index < 0 || index >= items.size() - 1) {
            return null;
        }
        return items.get(index + 1);
    }

    public void sortItems() {
        XmlElement.resetAll(sorted.items());
    }

    public boolean isEmpty() {
        return sorted.isEmpty();
    }

    public int size() {
        return sorted.size();
    }

    /**
     * Call only when the index is not empty.
     */
    public Door first() {
        return sorted.sortedItems().get(0);
    }

    public void reindex() {
        sorted.sort();
    }

    public void rebuildParent() {
        parent.sort();
    }
}
