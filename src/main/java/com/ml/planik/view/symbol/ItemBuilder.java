/*
 * Declares the abstract sink that a SymbolItem's apply method writes its display parts into:
 * titles, symbol types with attach actions, bitmaps, labels, keyed label actions, boolean flags
 * and icons.
 */
package com.ml.planik.view.symbol;

import com.ml.planik.attach.strategy.Attachable;
import com.ml.planik.furniture.Shape.FurnitureType;
import com.ml.planik.platform.Canvas2;

public abstract class ItemBuilder {

    /**
     * Takes any string resource id.
     */
    public abstract void addTitle(int titleRes);

    /**
     * The action is the item's own field, which stays null for items that never had setAction
     * called.
     */
    public abstract void addSymbol(FurnitureType type, Attachable action);

    public abstract void addShape(Canvas2.Bitmap2 bitmap);

    public abstract void addLabel(String text);

    public abstract void addLabelAction(String key, Attachable action);

    public abstract void addFlag(String key, boolean value);

    public abstract void addIcon(int iconRes);

}
