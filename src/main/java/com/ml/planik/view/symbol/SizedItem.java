package com.ml.planik.view.symbol;

/**
 * Items sized by subclasses; apply sends the height as the title and the width as the message.
 */
public abstract class SizedItem extends SymbolItem {

    public SizedItem(String order, int shortcutResId) {
        super(order, shortcutResId);
    }
    
    @Override
    public void apply(ItemBuilder builder) {
        builder.addTitle(getHeight());
        builder.addMessage(getWidth());
    }

    public abstract int getWidth();
    
    public abstract int getHeight();
}
