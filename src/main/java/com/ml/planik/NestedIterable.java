/*
 * Presents the elements of several collections, supplied by a subclass through nestedCollections,
 * as one read-only sequence. Each iterator() call takes a fresh outer iterator.
 */
package com.ml.planik;

import java.util.Collection;
import java.util.Iterator;

/**
 * Iterable that iterates over nested iterables.
 */
public abstract class NestedIterable<T> implements Iterable<T> {
    protected abstract ReadOnlyIterator<Collection<T>> nestedCollections();

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private Iterator<Collection<T>> outer = nestedCollections();
            private Iterator<T> current = null;

            @Override
            public boolean hasNext() {
                if ((current != null) && current.hasNext()) {
                    return true;
                }

                // Skips empty collections until one has an element, so next must follow a hasNext
                // call that returned true. Before the first such call, current is still null.
                while (outer.hasNext()) {
                    current = outer.next().iterator();
                    if (current.hasNext()) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public T next() {
                return current.next();
            }

            @Override
            public void remove() {
                throw new IllegalStateException();
            }
        };
    }

    /**
     * Base class for the outer iterators; remove always throws.
     */
    public static abstract class ReadOnlyIterator<T> implements Iterator<T> {
        @Override
        public void remove() {
            throw new IllegalStateException();
        }
    }
}
