package com.ml.planik;

/**
 * A test on items that a {@link Listener} offers one by one. The listener knows where the items
 * are (a level's walls, its openings, the dimensions to export); the filter decides what to do
 * with each. A listener stops offering as soon as {@link #matches} returns true, so a filter that
 * only collects returns false.
 *
 * @param <T> the item type
 */
public abstract class Filter<T> {

    /**
     * Walks a set of items and offers each to the filter.
     *
     * @param <T> the item type
     */
    public interface Listener<T> {
        void accept(Filter<T> filter);
    }

    /**
     * @return true when the item is the one looked for, which ends the walk
     */
    public abstract boolean matches(T item);

    /**
     * Lets the listener offer its items to this filter, then calls {@link #onUpdate()}.
     */
    public void applyTo(Listener<T> listener) {
        listener.accept(this);
        onUpdate();
    }

    /**
     * Runs once after the listener has offered all its items; a filter that collects acts on its
     * result here.
     */
    public void onUpdate() {
    }
}
