/*
 * Fixed-size ItemList over the array given to the constructor; get throws for indices outside
 * 0..size()-1, and clear does nothing.
 */
package com.ml.planik.view.symbol;

class ItemArray implements ItemList {
    private final SymbolItem[] items;

    ItemArray(SymbolItem ... items) {
        this.items = items;
    }
    
    @Override
    public int size() {
        return items.length;
    }
    @Override
    public SymbolItem get(int idx) {
        return items[idx];
    }
    @Override
    public void clear() {
        // no state to clear
    }
}
