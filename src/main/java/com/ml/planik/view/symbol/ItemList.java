/*
 * Indexed sequence of symbol items with a size, positional access and a clear whose effect the
 * implementation decides.
 */
package com.ml.planik.view.symbol;

public interface ItemList {

    int size();

    SymbolItem get(int action);

    void clear();
}
