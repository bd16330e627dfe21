package de.lighti.clipper;

/**
 * Stand-in for the point types of the outside polygon-clipping library (de.lighti.clipper), which no
 * registry reachable here serves. Written from this project's callers: only the integer point is used.
 */
public final class Point {
    private Point() {
    }

    /**
     * A point with integer coordinates and a free Z value that callers use to carry ids.
     */
    public static final class LongPoint {
        private final long x;
        private final long y;
        private long z;

        public LongPoint(long x, long y) {
            this(x, y, 0);
        }

        public LongPoint(long x, long y, long z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public long getX() {
            return x;
        }

        public long getY() {
            return y;
        }

        public long getZ() {
            return z;
        }

        public void setZ(long z) {
            this.z = z;
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ", " + z + ")";
        }
    }
}
