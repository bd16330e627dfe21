/*
 * Palette entry for a symbol looked up by key in SymbolLibrary's notes and labels, placed as a
 * parsed furniture type with that key.
 */
package com.ml.planik.view.symbol;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.command.FurniturePlaceTool;
import com.ml.planik.command.PlanController;
import com.ml.planik.furniture.Shape;
import com.ml.planik.furniture.SymbolLibrary;

class NamedSymbolTool extends SymbolItem {
    private final String key;
    
    NamedSymbolTool(String key) {
        super("symbolsVisible", R.string.plan_symbolsHidden);
        this.key = key;
    }

    @Override
    public void apply(ItemBuilder builder) {
        // Notes take precedence; labels are consulted only when the key has no note.
        String symbolText = SymbolLibrary.notes.get(key);
        boolean isNote = symbolText != null;
        if (!isNote) {
            symbolText = SymbolLibrary.labels.get(key);
        }
        // A non-note whose label text is blank is treated as text, so the flag shows the key
        // itself with true; otherwise it shows the found text with false.
        boolean isText = !isNote && GeometryUtils.isBlank(symbolText);
        builder.addFlag(isText ? key : symbolText, isText);
        builder.addLabelAction(key, action);
    }
    
    @Override
    public boolean onTouch(PlanController controller, double x, double y) {
        controller.setTool(new FurniturePlaceTool(Shape.FurnitureType.PARSED, action, key, null, null, x, y));
        return true;
    }
}
