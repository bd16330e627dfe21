/*
 * Declares an item with an x and y position. PointConverter reads the two coordinates from several
 * point representations into a caller-supplied double array.
 */
package com.ml.planik.model;

import com.ml.planik.PolygonUtil;
import com.ml.planik.furniture.Component;

/**
 * Item that can provide its position.
 */
public interface PointSource {
    double getX();

    double getY();

    /**
     * Each constant casts the untyped point to its own representation, so passing the wrong kind
     * throws ClassCastException. The caller picks the matching converter and then reads out[0] as
     * x and out[1] as y.
     */
    enum PointConverter {
        CORNER {
            @Override
            public void convert(final Object point, final double[] out) {
                final Corner p = (Corner) point;
                out[0] = p.posX;
                out[1] = p.posY;
            }
        }, FLOAT {
            @Override
            public void convert(final Object point, final double[] out) {
                // Float coordinates widen to double exactly.
                final float[] p = (float[]) point;
                out[0] = p[0];
                out[1] = p[1];
            }

        }, DOUBLE {
            @Override
            public void convert(final Object point, final double[] out) {
                final double[] p = (double[]) point;
                out[0] = p[0];
                out[1] = p[1];
            }
        }, VERTEX {
            @Override
            public void convert(final Object point, final double[] out) {
                // Anchor coordinates are computed on each call rather than read from stored
                // fields.
                final Position pos = ((Component.Anchor) point).computePoint();
                out[0] = pos.x;
                out[1] = pos.y;
            }
        },
        LONG_POINT {
            @Override
            public void convert(final Object point, final double[] out) {
                PolygonUtil.pointToArray((de.lighti.clipper.Point.LongPoint) point, out);
            }
        };

        public abstract void convert(Object point, double[] out);
    };
}
