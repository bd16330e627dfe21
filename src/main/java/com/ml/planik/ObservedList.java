package com.ml.planik;

import com.ml.planik.furniture.Shape;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A furniture list that tells the level's {@link SceneItems} about each change, so the level's
 * list of all shapes follows. A list made without scene items (a room not on a level) tells
 * nobody.
 *
 * @param <T> the shape type
 */
public class ObservedList<T extends Shape> extends ArrayList<T> {
    private final SceneItems listener;

    public ObservedList(SceneItems listener) {
        this.listener = listener;
        if (listener != null) {
            listener.register(this);
        }
    }

    /** Tells the scene items that the content changed, e.g. after items were replaced in place. */
    public void notifyListener() {
        if (listener != null) {
            listener.changed();
        }
    }

    @Override
    public boolean add(T item) {
        boolean changed = super.add(item);
        notifyListener();
        return changed;
    }

    @Override
    public void add(int index, T item) {
        super.add(index, item);
        notifyListener();
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        boolean changed = super.addAll(items);
        notifyListener();
        return changed;
    }

    @Override
    public T set(int index, T item) {
        T old = super.set(index, item);
        notifyListener();
        return old;
    }

    @Override
    public boolean remove(Object item) {
        boolean changed = super.remove(item);
        notifyListener();
        return changed;
    }

    @Override
    public T remove(int index) {
        T old = super.remove(index);
        notifyListener();
        return old;
    }

    @Override
    public boolean removeAll(Collection<?> items) {
        boolean changed = super.removeAll(items);
        notifyListener();
        return changed;
    }

    @Override
    public void clear() {
        super.clear();
        notifyListener();
    }
}
