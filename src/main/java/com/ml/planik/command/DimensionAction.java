/*
 * Creates a new dimension or drags an existing one. The first constructor creates the dimension
 * lazily at the start point on the first onPress. The second edits the given dimension. onPress
 * builds a PositionFinder with six handles, whose offsets from the press point live in static
 * arrays filled by updateOffsets. onDragEnd asks the finder for a position and shows it as the
 * overlay. onClick makes a newly created dimension the target.
 */
package com.ml.planik.command;

import com.ml.planik.attach.PathVisitors;
import com.ml.planik.attach.Snapper;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.IdentityScale;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;

public final class DimensionAction extends BaseInteractiveAction {
    private final double startX;
    private final double startY;
    private final boolean creating;
    private Dimension dimension;
    private PositionFinder<Dimension.Snapshot> dragger;

    /**
     * These arrays are static and shared by all instances; the last updateOffsets call wins.
     * Indices: 0 the origin, 1 right/bottom, 2 sideA, 3 sideB, 4 and 5 the two ends of anchorB,
     * each stored as that point minus the press point.
     */
    private static final double[] dimOffsetsX = new double[6];
    private static final double[] dimOffsetsY = new double[6];

    public DimensionAction(double startX, double startY) {
        this.startX = startX;
        this.startY = startY;
        creating = true;
    }

    public DimensionAction(Dimension dimen, double startX, double startY) {
        dimension = dimen;
        this.startX = startX;
        this.startY = startY;
        updateOffsets(dimen, startX, startY);
        creating = false;
    }

    public static Dimension createDimension(double x, double y, Model doc, Level p, Preferences pref) {
        // The new dimension is 200 units long and horizontal, centred on x. Example: x = 500 spans
        // 400 to 600. The text size comes from the preference defDimText, default 15.
        Dimension dimen = new Dimension(x - 100.0, y, x + 100.0, y, doc, p, IdentityScale.INSTANCE,
                Dimension.Kind.DIMENSION, pref.getInt("defDimText", 15));
        // anchorA is placed 40 units lower in y than the press point and anchorB at it, before the
        // offsets are taken.
        dimen.anchorA.onPointer(null, x, y - 40.0);
        dimen.anchorB.onPointer(null, x, y);
        p.dimensions.add(dimen);
        // Offsets are taken after the anchors move, so the handles match the final geometry.
        updateOffsets(dimen, x, y);
        return dimen;
    }

    @Override
    public boolean onClick(PlanController act, Model doc, Level p, PlanView view, double x, double y) {
        // Only a dimension created by this action becomes the target; an edited one is just
        // redrawn.
        if (creating)
            act.applyTarget(HitResult.forDimension(dimension, 0.0), false);
        view.refresh(true);
        return true;
    }

    @Override
    public boolean draw(Canvas2 canvas, Viewport viewport, DisplayMode mode) {
        dimension.draw(canvas);
        return true;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean onPress(PlanController act, Model doc, Level p, PlanView view, HitResult[] hit) {
        if (dimension == null) {
            // The dimension already exists only when the editing constructor was used. Otherwise
            // createDimension also adds the new dimension to the level.
            dimension = createDimension(startX, startY, doc, p, act.document);
        }
        dragger = createDragger(dimension, startX, startY,
                doc.isEnabled() ? PathVisitors.allVisibleExceptDimensionVisitor(doc, p, view, dimension) : null);
        return false;
    }

    @Override
    public boolean onDragEnd(Model doc, Level p, PlanView view, double x, double y, int dx, int dy) {
        view.setOverlay(dragger.findPositionAt(x, y, view.bounds));
        view.refresh(false);
        return false;
    }

    private static PositionFinder<Dimension.Snapshot> createDragger(final Dimension b, double x,
            double y, Snapper h) {
        // The snapshot is taken at the press point; moveTo passes it back to onPointer with each
        // new position.
        return new PositionFinder<Dimension.Snapshot>(b.createSnapshot(x, y), h) {

            // One filter is shared by all handles. getFilter rewrites its index, so a returned
            // filter stays valid only until the next getFilter call.
            final DimensionPointFilter filter = new DimensionPointFilter();

            @Override
            protected void moveTo(Dimension.Snapshot anchor, double x2, double y2) {
                b.onPointer(anchor, x2, y2);
            }

            @Override
            public double handleOffsetX(int index) {
                return dimOffsetsX[index];
            }

            @Override
            public double handleOffsetY(int index) {
                return dimOffsetsY[index];
            }

            @Override
            public int handleCount() {
                return 6;
            }

            @Override
            public com.ml.planik.model.PositionFinder.IndexFilter getFilter(int index) {
                return filter.setIndex(index);
            }
        };
    }

    private static final class DimensionPointFilter extends PositionFinder.IndexFilter {
        private int index;

        private DimensionPointFilter setIndex(int index) {
            this.index = index;
            return this;
        }

        @Override
        public boolean accepts(int area) {
            // Handles 0 and 1 accept only area 3; handles 2 to 5 accept any area except 3. An
            // index outside 0 to 5 throws.
            switch (index) {
            case 0:
            case 1:
                return area == 3;
            case 2:
            case 3:
            case 4:
            case 5:
                return area != 3;
            default:
                throw new IllegalStateException();
            }
        }
    }

    private static void updateOffsets(Dimension c1, double x, double y) {
        dimOffsetsX[0] = c1.getX(0) - x;
        dimOffsetsY[0] = c1.getY(0) - y;
        dimOffsetsX[1] = c1.getRight(0) - x;
        dimOffsetsY[1] = c1.getBottom(0) - y;
        dimOffsetsX[2] = c1.sideA.getX() - x;
        dimOffsetsY[2] = c1.sideA.getY() - y;
        dimOffsetsX[3] = c1.sideB.getX() - x;
        dimOffsetsY[3] = c1.sideB.getY() - y;
        dimOffsetsX[4] = c1.anchorB.getX1() - x;
        dimOffsetsY[4] = c1.anchorB.getY1() - y;
        dimOffsetsX[5] = c1.anchorB.getX2() - x;
        dimOffsetsY[5] = c1.anchorB.getY2() - y;
    }
}
