package com.ml.planik;

import com.ml.planik.furniture.HeatmapLayer;
import com.ml.planik.model.Level;
import com.ml.planik.platform.Canvas2;

/**
 * Renders a heat map layer of a level into a bitmap. {@link com.ml.planik.model.Project#template}
 * holds the renderer in use; while it is null, heat map layers draw no bitmap.
 */
public interface HeatmapRenderer {
    void submit(HeatmapLayer layer, Level level, Canvas2.Bitmap2 target);
}
