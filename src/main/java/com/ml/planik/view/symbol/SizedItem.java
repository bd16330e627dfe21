package com.ml.planik.view.symbol;

/**
 * Items whose subclasses give an icon and a title resource; apply sends both to the builder.
 */
public abstract class SizedItem extends SymbolItem {

    public SizedItem(String order, int shortcutResId) {
        super(order, shortcutResId);
    }
    
    @Override
    public void apply(ItemBuilder builder) {
        builder.addTitle(getTitleRes());
        builder.addIcon(getIconRes());
    }

    public abstract int getIconRes();
    
    public abstract int getTitleRes();
}
