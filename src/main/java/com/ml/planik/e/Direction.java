package com.ml.planik.e;

/**
 * One step of a traced outline on the corner grid, in bitmap coordinates (y grows downwards).
 */
public enum Direction {
    N(0, -1), E(1, 0), S(0, 1), W(-1, 0);

    public final int dx;
    public final int dy;

    Direction(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }
}
