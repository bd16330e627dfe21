/*
 * Reflects the whole level about the vertical line through the centre of its bounds. Rooms go
 * through Folder first, then furniture and labels, then both ends of each dimension. When the
 * bounds are empty nothing is reflected, but the sorted points are still reset and the view
 * refreshed.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.a.fold.Folder;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallSegment;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.XmlElement;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

/**
 * Mirrors the building on the vertical axis.
 */
public class MirrorPlanAction extends DefaultCommand {

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_flipx;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_mirror;
    }

    @Override
    public boolean onPress(PlanController act, Model doc, Level plan, PlanView view, HitResult[] hit) {
        // The bounds use three true flags and the view's unit, and their centre x becomes the
        // mirror axis.
        final BoundingBox bounds = plan.computeBounds(true, true, true, view.getUnit());
        if (!bounds.isEmpty()) {
            final double middleX = bounds.getCenterX();
            // reflect rooms
            for (Room room : plan.rooms) {
                new Folder(room, doc, plan).fold(middleX);
            }
            // reflect other items
            Folder.reflectNodes(plan.furniture, middleX, plan);
            Folder.reflectPath(plan.labels, middleX);

            // reflect dimensions
            for (Dimension d : plan.dimensions) {
                // Both ends are read before either is moved, so each reflection uses the original
                // coordinates. Both setEndpoint calls take the intersections built from sideA,
                // with false for A and true for B.
                final double ax = d.sideA.getX(), ay = d.sideA.getY(), bx = d.sideB.getX(), by = d.sideB.getY();
                final WallSegment.EdgeIntersections aArea = new WallSegment.EdgeIntersections(d.sideA, middleX);
                d.sideA.setEndpoint(aArea, Folder.reflect(middleX, ax), ay, false);
                d.sideB.setEndpoint(aArea, Folder.reflect(middleX, bx), by, true);
            }
        }
        XmlElement.resetAll(plan.sortedPoints.items());
        view.refresh(true);
        return true;
    }
}
