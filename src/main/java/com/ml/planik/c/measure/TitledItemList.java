/*
 * Generic visitor: applyTitle shows the title id and hands the whole list to the editor,
 * applyProperty does nothing, and applyFooter selects whatever the editor's getDelegate returns.
 */
package com.ml.planik.c.measure;

import java.util.ArrayList;

class TitledItemList implements ItemVisitor {

    private final ArrayList<? extends Property> items;
    private final int title;

    TitledItemList(ArrayList<? extends Property> items, int title) {
        super();
        this.items = items;
        this.title = title;
    }

    @Override
    public void applyTitle(ItemEditor view) {
        view.setTitle(title);
        view.setItems(items);
    }

    @Override
    public void applyProperty(String name, ItemEditor view) {}

    @Override
    public void applyFooter(ItemEditor view) {
        view.setSelection(view.getDelegate());
    }
}
