package com.ml.planik.view.symbol;

import com.ml.planik.command.PasteCommand;
import com.ml.planik.command.PlanController;

/**
 * A symbol of the user library: a stored plan fragment shown by its thumbnail and title, pasted
 * where the canvas is touched.
 */
public class RenderContext extends SymbolItem {
    /** Row id in the user library. */
    public final long id;
    /** The stored fragment, as plan XML. */
    public final String model;
    public final String title;
    /** The thumbnail, a base64 PNG. */
    public final String image;

    public RenderContext(long id, String model, String title, String image) {
        super(null, 0);
        this.id = id;
        this.model = model;
        this.title = title;
        this.image = image;
    }

    @Override
    public void apply(ItemBuilder builder) {
        builder.addLabel(image);
        builder.addFlag(title, false);
    }

    @Override
    public boolean onTouch(PlanController controller, double x, double y) {
        controller.setTool(new PasteCommand(model, x, y, null));
        return true;
    }
}
