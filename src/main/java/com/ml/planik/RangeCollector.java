/*
 * Collects intervals of offsets along one plan part, each remembering the coordinates of its two
 * ends on a low and a high side. The constructor seeds one range per item in the plan part's item
 * index. addRanges then projects a shape onto the plan part and either widens the first range it
 * overlaps, folding any later overlapping ranges into it, or appends a new range.
 */
package com.ml.planik;

import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RangeCollector {
    /**
     * Static scratch position shared by every instance; addRanges overwrites its coordinates
     * before each offsetPoint call.
     */
    private static final Position ORIGIN = new Position(0, 0);
    private final List<Range> ranges = new ArrayList<Range>();
    private final PlanPart plan;

    public static class Range implements Comparable<Range> {
        private double start;
        private double end;

        public final double[] lowPoints = new double[4];
        public final double[] highPoints = new double[4];

        /**
         * Slots 2-3 take the point at lowCoordsOffset, the start side, and slots 0-1 take the
         * point at highCoordsOffset. lowPoints is read from highCoords and highPoints from
         * lowCoords, which the merge call in addRanges matches by passing an existing range's
         * arrays in swapped order.
         */
        private Range(double start, double end, double[] lowCoords, double[] highCoords, int lowCoordsOffset,
                      int highCoordsOffset) {
            this.start = start;
            this.end = end;
            lowPoints[2] = highCoords[lowCoordsOffset];
            lowPoints[3] = highCoords[lowCoordsOffset + 1];
            lowPoints[0] = highCoords[highCoordsOffset];
            lowPoints[1] = highCoords[highCoordsOffset + 1];
            highPoints[2] = lowCoords[lowCoordsOffset];
            highPoints[3] = lowCoords[lowCoordsOffset + 1];
            highPoints[0] = lowCoords[highCoordsOffset];
            highPoints[1] = lowCoords[highCoordsOffset + 1];
        }

        private Range(Door item, Model model, Level level) {
            start = item.getOffset();
            end = start + item.getWidth();
            Door.Shape geometry = item.getGeometry(model, level);
            System.arraycopy(geometry.inner, 0, lowPoints, 0, lowPoints.length);
            System.arraycopy(geometry.outer, 0, highPoints, 0, highPoints.length);
        }

        /**
         * Only a side that grows is replaced. Extending 2..5 with 1..4 moves start to 1 and
         * rewrites slots 2-3, leaving the end and slots 0-1 as they were.
         */
        private void extend(double start, double end, double[] lowCoords, double[] highCoords, int lowCoordsOffset,
                        int highCoordsOffset) {
            if (this.start > start) {
                this.start = start;
                lowPoints[2] = highCoords[lowCoordsOffset];
                lowPoints[3] = highCoords[lowCoordsOffset + 1];
                highPoints[2] = lowCoords[lowCoordsOffset];
                highPoints[3] = lowCoords[lowCoordsOffset + 1];
            }
            if (this.end < end) {
                this.end = end;
                lowPoints[0] = highCoords[highCoordsOffset];
                lowPoints[1] = highCoords[highCoordsOffset + 1];
                highPoints[0] = lowCoords[highCoordsOffset];
                highPoints[1] = lowCoords[highCoordsOffset + 1];
            }
        }

        private boolean overlaps(double start, double end) {
            // Intervals are closed, so ranges that only touch count as overlapping: 2..5 and 5..7
            // do.
            return !(this.start > end || this.end < start);
        }

        @Override
        public int compareTo(Range o) {
            if (start < o.start) {
                return -1;
            } else if (start > o.start) {
                return 1;
            }
            return 0;
        }
    }

    public RangeCollector(PlanPart plan, Model model, Level level) {
        this.plan = plan;
        for (Door item : plan.getItemIndex().items()) {
            ranges.add(new Range(item, model, level));
        }
    }

    /**
     * Returns the internal list itself, sorted in place only on request; addRanges appends new
     * ranges at the end.
     */
    public List<Range> sortedRanges(boolean sort) {
        if (sort) {
            Collections.sort(ranges);
        }
        return ranges;
    }

    public void addRanges(Door.Shape shape) {
        double scale = plan.getLength();
        ORIGIN.x = shape.outer[2];
        ORIGIN.y = shape.outer[3];
        // A position along the plan part is offsetPoint's scale times the plan part's length. With
        // length 4, scales 0.25 and 0.75 give 1 and 3.
        double min = plan.offsetPoint(ORIGIN, false).scale * scale;
        ORIGIN.x = shape.outer[0];
        ORIGIN.y = shape.outer[1];
        double max = scale * plan.offsetPoint(ORIGIN, false).scale;
        int lowCoordsOffset = 2;
        int highCoordsOffset = 0;
        // For a shape running the other way, the bounds are swapped, and so are the coordinate
        // pairs taken as start and end.
        if (min > max) {
            double swap = min;
            min = max;
            max = swap;
            lowCoordsOffset = 0;
            highCoordsOffset = 2;
        }
        RangeCollector.Range last = null;
        for (int i = 0; i < ranges.size(); i++) {
            RangeCollector.Range existing = ranges.get(i);
            // After each overlap, min and max grow to the merged bounds, so later ranges touching
            // the widened interval are folded in too. The i-- revisits the element shifted into
            // the removed slot.
            if (existing.overlaps(min, max)) {
                if (last == null) {
                    existing.extend(min, max, shape.inner, shape.outer, lowCoordsOffset, highCoordsOffset);
                    last = existing;
                } else {
                    last.extend(existing.start, existing.end, existing.highPoints, existing.lowPoints, 2,
                            0);
                    ranges.remove(i);
                    i--;
                }
                min = last.start;
                max = last.end;
            }
        }
        if (last == null) {
            last = new Range(min, max, shape.inner, shape.outer, lowCoordsOffset, highCoordsOffset);
            ranges.add(last);
        }
    }
}
