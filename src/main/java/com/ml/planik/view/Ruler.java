/*
 * Draws rulers along the top and left view edges, using the first unit, from the list for the
 * paper's measurement system, whose finest step exceeds 5 screen pixels. The left strip reuses the
 * top strip's tick routine on a rotated canvas, mirrored to read downward. Tick length shows the
 * subdivision level, and only the coarsest level is labelled.
 */
package com.ml.planik.view;

import com.ml.planik.model.Model;
import com.ml.planik.platform.Canvas2;

import java.util.List;

public final class Ruler {
    /**
     * A unit for the ruler.
     */
    private static class RulerUnit {
        private double factor;
        private int[] subdivisions;

        /**
         * Yields 0 when the finest step spans more than 5 screen pixels and -1 otherwise, so draw
         * skips the unit.
         */
        private int fitIndex(Viewport viewport) {
            double sub = viewport.toScreenLength(factor * subdivisions[0]);
            if (sub > 5) {
                return 0;
            }
            return -1;
        }
    }

    /**
     * Sizes of segments for subdivisions levels [0, 1, 2].
     * Bigger index = bigger segment.
     */
    private static final int stepSizes[] = {3, 5, 9};

    private List<RulerUnit> units;
    private List<RulerUnit> imperialUnits;

    void draw(
            Canvas2 canvas,
            int width,
            int height,
            Viewport viewport,
            Model.Unit paperUnit) {
        canvas.setFont("helvetica", false, 12);
        canvas.setColor(0);
        canvas.setStroke(1.0F, true, false);

        List<RulerUnit> units = paperUnit == Model.Unit.IMPERIAL ||
                paperUnit == Model.Unit.IMPERIAL_FRACT ? imperialUnits : this.units;
        // The first fitting unit is drawn and the loop stops; if none fits, no ruler appears.
        for (RulerUnit unit : units) {
            int subdivisionIndex = unit.fitIndex(viewport);
            if (subdivisionIndex < 0) {
                continue;
            }

            drawTicks(canvas, unit, width, subdivisionIndex, viewport, paperUnit, false);
            canvas.save();
            // After this translate and -90° rotation, a point (u, v) lands at screen (v, 25 +
            // height - u), which is why drawTicks mirrors coordinates when flip is set.
            canvas.translate(0, 25 + height);
            canvas.rotate(-Math.PI / 2);
            drawTicks(canvas, unit, height, subdivisionIndex, viewport, paperUnit, true);
            canvas.restore();
            break;
        }
    }

    private void drawTicks(Canvas2 canvas, RulerUnit unit, int width, int subdivisionIndex,
                           Viewport viewport, Model.Unit paperUnit, boolean flip) {
        canvas.setAlpha(0.2F);
        canvas.drawRect(25, 0, width - 25, 25, true);
        canvas.setAlpha(1.0F);
        int i = 0;
        double step = unit.factor * unit.subdivisions[subdivisionIndex];
        double endPos = viewport.toModelLength(width - 25);
        for (double pos = 0; pos < endPos; pos += step, i++) {
            int subdivision = 0;
            // The level is the highest j whose subdivisions[j] divides i: with {1, 5, 10}, tick 10
            // is level 2 (length 9, labelled), tick 5 is level 1 and tick 3 is level 0.
            for (int j = subdivisionIndex; j < 3; j++) {
                if (i % unit.subdivisions[j] == 0) {
                    subdivision = j;
                }
            }

            // Skips the 25-pixel corner and lands on a pixel centre so the 1-pixel line stays
            // sharp.
            double coord = 25 + (int) viewport.toScreenLength(pos) + .5f;
            if (flip) {
                coord = width + 25 - coord;
            }
            canvas.drawLine(coord, 25, coord, 25 - stepSizes[subdivision]);
            if (pos > 0 && subdivision == 2) {
                canvas.drawText(
                        paperUnit.format(pos),
                        true,
                        coord, 25 - stepSizes[subdivision] - 5);
            }
        }
    }
}
