package com.ml.planik;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list of items kept in the order of a comparator. The order is restored lazily: adding marks
 * the list unsorted, and {@link #sortedItems()} or {@link #sort()} sorts it again.
 *
 * @param <T> the item type
 */
public class ItemCollection<T> {
    private final List<T> items = new ArrayList<T>();
    private final Comparator<T> comparator;
    private boolean sorted = true;

    public ItemCollection(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    public Comparator<T> comparator() {
        return comparator;
    }

    public void add(T item) {
        items.add(item);
        sorted = false;
    }

    public boolean remove(T item) {
        return items.remove(item);
    }

    public void removeAll(Collection<T> removed) {
        items.removeAll(removed);
    }

    public void clear() {
        items.clear();
        sorted = true;
    }

    /**
     * @return the live list in its current order; removing through its iterator is allowed
     */
    public List<T> items() {
        return items;
    }

    /** Same as {@link #items()}. */
    public List<T> getAll() {
        return items;
    }

    /** Same as {@link #items()}. */
    public List<T> getItems() {
        return items;
    }

    /**
     * @return the live list, sorted by the comparator
     */
    public List<T> sortedItems() {
        if (!sorted) {
            sort();
        }
        return items;
    }

    public void sort() {
        Collections.sort(items, comparator);
        sorted = true;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }
}
