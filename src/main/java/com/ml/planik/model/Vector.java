package com.ml.planik.model;

import com.ml.planik.GeometryUtils;

/**
 * Direction stored as a unit vector together with the length it had before normalising; a
 * near-zero length leaves the direction (0, 0).
 */
public final class Vector {
    /**
     * The unit vector X.
     */
    public final double x;
    /**
     * The unit vector Y.
     */
    public final double y;
    /**
     * The original length.
     */
    public final double length;

    public Vector(final Wall2 w) {
        this(w.end.posX - w.start.posX, w.end.posY - w.start.posY);
    }

    public Vector(final double x, final double y) {
        length = GeometryUtils.length(x, y);
        if (GeometryUtils.isNearZero(length)) {
            this.x = 0;
            this.y = 0;
        } else {
            this.x = x / length;
            this.y = y / length;
        }
    }

    public Vector(final double x, final double y, final double length) {
        this.x = x;
        this.y = y;
        this.length = length;
    }

    public Vector perpendicular() {
        // Maps (x, y) to (y, -x), so (1, 0) becomes (0, -1), and keeps the length.
        return new Vector(y, -x, length);
    }

    public double angle() {
        // Gives an angle in [0, 2π), so (0, -1) maps to 2π - acos(0) = 3π/2.
        return y >= 0 ? Math.acos(x) : 2 * Math.PI - Math.acos(x);
    }
}
