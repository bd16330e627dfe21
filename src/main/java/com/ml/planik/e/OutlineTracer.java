/*
 * Traces the edge of the filled area in a row-major byte grid, where a nonzero byte means filled.
 * The walk moves over the grid's corner points, and at each corner the 2×2 cells around it form a
 * 4-bit mask that picks one compass step. traceOutline picks a start corner and hands it to
 * traceFrom, which walks until it is back at that corner and returns an OutlinePath with y
 * negated. outlinePoints undoes the negation and turns the steps into corner coordinates.
 */
package com.ml.planik.e;

import java.util.ArrayList;
import java.util.List;

public class OutlineTracer {
    private final byte[] cells;
    private final int width;
    private final int height;

    public OutlineTracer(int width, int height, byte[] cells) {
        this.width = width;
        this.height = height;
        this.cells = cells;
    }

    /**
     * Bit 0 is the cell up-left of corner (x, y), bit 1 up-right, bit 2 down-left and bit 3
     * down-right, with rows growing downward; a corner whose only filled neighbour is down-right
     * gives 8.
     */
    private int cornerMask(int x, int y) {
        int mask = 0;
        if (isSet(x, y)) mask |= 1;
        if (isSet(x + 1, y)) mask |= 1 << 1;
        if (isSet(x, y + 1)) mask |= 1 << 2;
        if (isSet(x + 1, y + 1)) mask |= 1 << 3;
        return mask;
    }

    /**
     * Takes 1-based cell coordinates, so corner x tests cells x and x+1; anything outside 1..width
     * or 1..height counts as empty, which lets corners on the grid border be traced.
     */
    private boolean isSet(int x, int y) {
        return x > 0 && x <= width && y > 0 && y <= height && cells[(y - 1) * width + x - 1] != 0;
    }

    /**
     * Returns the first outline it finds in the bitmap.
     */
    public OutlinePath traceOutline() {
        int len = width * height;

        // The first filled cell in row order has empty cells above it and to its left, so its
        // top-left corner (i % width, i / width) has mask 8 and lies on a perimeter; an all-zero
        // or zero-size grid gives null.
        for (int i = 0; i < len; ++i) {
            if (cells[i] != 0) {
                return traceFrom(i % width, i / width);
            }
        }
        return null;
    }

    /**
     * Returns the perimeter path starting from the supplied coordinate. The coordinates
     * supplied <i>must</i> lie on the perimeter.
     */
    public OutlinePath traceFrom(int x, int y) {
        // Corners run over 0..width and 0..height, one more than the cells per axis, so a value
        // out of range is moved to the nearest border corner before the check below.
        if (x < 0) x = 0;
        if (x > width) x = width;
        if (y < 0) y = 0;
        if (y > height) y = height;

        final int firstMask = cornerMask(x, y);
        // Mask 0 (all four cells empty) or 15 (all four filled) means no edge passes through this
        // corner.
        if (firstMask == 0 || firstMask == 0xf) {
            throw new IllegalArgumentException(String.format("Supplied initial coordinates (%d, %d) do not lie on a perimeter.", x, y));
        }

        ArrayList<Direction> result = new ArrayList<Direction>();

        int xx, yy;
        xx = x;
        yy = y;
        Direction last = null;
        do {
            int mask = cornerMask(xx, yy);
            switch (mask) {
                case 1:
                    last = Direction.N;
                    break;
                case 1 << 1:
                    last = Direction.E;
                    break;
                case 1 | 1 << 1:
                    last = Direction.E;
                    break;
                case 1 << 2:
                    last = Direction.W;
                    break;
                case 1 | 1 << 2:
                    last = Direction.N;
                    break;
                // Saddle with up-right and down-left filled: the previous step picks the exit so
                // the two diagonal cells stay separate; at the start last is null, so E is taken.
                case 1 << 1 | 1 << 2:
                    last = last == Direction.N ? Direction.W : Direction.E;
                    break;
                case 1 | 1 << 1 | 1 << 2:
                    last = Direction.E;
                    break;
                case 1 << 3:
                    last = Direction.S;
                    break;
                case 1 | 1 << 3:
                    // Other saddle: at the start last is null, so S is taken.
                    last = last == Direction.E ? Direction.N : Direction.S;
                    break;
                case 1 << 1 | 1 << 3:
                    last = Direction.S;
                    break;
                case 1 | 1 << 1 | 1 << 3:
                    last = Direction.S;
                    break;
                case 1 << 2 | 1 << 3:
                    last = Direction.W;
                    break;
                case 1 | 1 << 2 | 1 << 3:
                    last = Direction.N;
                    break;
                case 1 << 1 | 1 << 2 | 1 << 3:
                    last = Direction.W;
                    break;
                // Masks 0 and 15 have no edge to follow.
                default:
                    throw new IllegalStateException();
            }

            result.add(last);

            xx += last.dx;
            yy += last.dy;
        } while (xx != x || yy != y);

        // The loop ends only back at the start corner, so the steps are closed; y is stored
        // negated, and outlinePoints negates it back.
        return new OutlinePath(x, -y, result);
    }

    public List<int[]> outlinePoints() {
        OutlinePath outline = traceOutline();
        List<int[]> result = new ArrayList<int[]>();
        if (outline == null) return result;

        int x = outline.getStartX();
        int y = -outline.getStartY();
        int[] last = new int[]{x, y};
        result.add(last);

        // Adds one point per step after the start, so n steps give n + 1 points and the last
        // equals the first.
        for (Direction p : outline.getSegments()) {
            x += p.dx;
            y += p.dy;
            last = new int[]{x, y};
            result.add(last);
        }

        return result;
    }
}
