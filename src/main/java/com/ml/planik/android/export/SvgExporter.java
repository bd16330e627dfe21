package com.ml.planik.android.export;

import android.content.Context;

import com.ml.planik.Selectable;
import com.ml.planik.model.Model;
import com.ml.planik.platform.SvgCanvas;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Export to SVG: the current level drawn on a {@link SvgCanvas}, its long side 1024 units.
 */
class SvgExporter extends PlanExporter {
    private static final int SIZE = 1024;

    SvgExporter(Context context, OutputStream stream, Model plan, Selectable selectable) {
        super(context, stream, plan, selectable, new DisplayMode.FillTextMode());
    }

    @Override
    PlanExporter export() throws IOException {
        // Same proportions as the image export; an empty view gives a square.
        final double aspectRatio = view.isEmpty() ? 1 : new BoundingBox(view).inflateIfDegenerate().getAspectRatio();
        final int width = aspectRatio >= 1 ? SIZE : (int) (SIZE * aspectRatio);
        final int height = aspectRatio >= 1 ? (int) (SIZE / aspectRatio) : SIZE;
        createSurface(width, height);
        canvas.resetViewport();
        final SvgCanvas c = new SvgCanvas(width, height, fontSize);
        canvas.paint(c);
        // ExportHelper closes the stream.
        c.writeTo(new OutputStreamWriter(stream, "UTF-8"));
        return this;
    }
}
