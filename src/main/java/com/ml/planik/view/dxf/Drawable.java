/*
 * Contract for items that both paint themselves on a Canvas2 and write themselves through a
 * DxfWriter.
 */
package com.ml.planik.view.dxf;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;

import java.io.IOException;

public interface Drawable {

    void draw(Canvas2 canvas, DisplayMode displayMode);

    boolean export(DxfWriter writer, Model.Unit unit, Level level) throws IOException;
}
