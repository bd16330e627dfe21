package com.ml.planik;

import com.ml.planik.furniture.HeatmapLayer;
import com.ml.planik.furniture.HeatmapMarker;
import com.ml.planik.model.Level;
import com.ml.planik.model.Position;
import com.ml.planik.platform.Canvas2;

import java.util.List;

/**
 * Paints a heat map layer's bitmap (one pixel per 10 units of the layer) from the heat map markers that lie in the
 * layer. Each pixel takes the mean of the markers' values (0 cold to 1 warm), each weighted by its closeness within
 * the marker's size, and shows it from blue through green and yellow to red; the weights also make the pixel opaque
 * near markers and clear where none reaches. The layer then shows the bitmap with its own transparency.
 */
public final class MarkerHeatmapRenderer implements HeatmapRenderer {

    @Override
    public void submit(HeatmapLayer layer, Level level, Canvas2.Bitmap2 target) {
        final List<HeatmapMarker> markers = layer.findMarkers(level);
        final double[] xs = new double[markers.size()], ys = new double[xs.length];
        for (int i = 0; i < xs.length; i++) {
            final Position p = markers.get(i).getAnchor().getPosition();
            xs[i] = p.x;
            ys[i] = p.y;
        }
        final int width = target.getWidth(), height = target.getHeight();
        final int[] pixels = new int[width * height];
        final double[] at = new double[2];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                // the pixel's centre on the plan, from the layer's centre along its axes
                at[0] = ((column + 0.5) / width - 0.5) * layer.getWidth();
                at[1] = ((row + 0.5) / height - 0.5) * layer.getHeight();
                layer.localToWorld(at);
                double weights = 0, values = 0;
                for (int i = 0; i < xs.length; i++) {
                    final double d = Math.hypot(at[0] - xs[i], at[1] - ys[i]) / markers.get(i).getMarkerSize();
                    final double weight = Math.exp(-d * d);
                    weights += weight;
                    values += weight * markers.get(i).getValue();
                }
                if (weights > 0) {
                    final float value = (float) (values / weights);
                    pixels[row * width + column] = (int) (255 * Math.min(1, weights)) << 24
                            | ColorConverter.hslToRgb(240 * (1 - value), 1, 0.5f);
                }
            }
        }
        target.setPixels(pixels);
        // the layer shows the bitmap in place of its outline
        layer.setRecalculating(true);
    }
}
