/*
 * Adds a dimension along each unlocked room wall on the current level that does not already have
 * one. For each room it first gathers the existing dimensions whose boxes overlap the room's
 * bounds, so the per-wall duplicate check only scans those. It then creates a new dimension from
 * wall start to wall end and pushes its first anchor off the wall. The view is refreshed once,
 * after all rooms are handled.
 */
package com.ml.planik.command;

import com.ml.planik.model.Corner;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall2;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.IdentityScale;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import java.util.ArrayList;
import java.util.List;

public class CreateDimensionsCommand extends DefaultCommand {

    /**
     * Endpoints count as equal when both coordinates differ by less than 0.0001, which absorbs
     * floating-point drift between wall and dimension coordinates.
     */
    private static boolean sameCoords(Corner corner, double x, double y) {
        return Math.abs(corner.posX - x) < 0.0001 &&
                Math.abs(corner.posY - y) < 0.0001;
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level world, PlanView view, HitResult[] currentTarget) {

        final int size = controller.document.getInt("defDimText", 15);

        // The box and the list are reused across iterations, so they must be reset and cleared
        // before each use.
        final BoundingBox dimBounds = new BoundingBox();
        final List<Dimension> tmp = new ArrayList<>();

        for (final Room room : world.rooms) {

            tmp.clear();
            final BoundingBox bounds = room.getBounds(model, world);

            for (final Dimension dimension : world.dimensions) {

                dimBounds.reset();
                dimBounds.includePoint(dimension.getX(3), dimension.getY(3));
                dimBounds.includePoint(dimension.getRight(3), dimension.getBottom(3));

                if (bounds.intersectsBox(dimBounds)) {
                    tmp.add(dimension);
                }
            }

            wallIter:
            for (final Wall2 w : room.edges) {

                if (w.isLocked()) continue;

                // A match in either direction counts, so a dimension drawn from end to start also
                // blocks a new one.
                for (final Dimension dim : tmp) {
                    final double dimXA = dim.getX(3);
                    final double dimYA = dim.getY(3);
                    final double dimXB = dim.getRight(3);
                    final double dimYB = dim.getBottom(3);

                    // skip walls that already have a dimension along them
                    if (sameCoords(w.start, dimXA, dimYA) && sameCoords(w.end, dimXB,dimYB) ||
                            sameCoords(w.end, dimXA, dimYA) && sameCoords(w.start, dimXB,dimYB)) {
                        continue wallIter;
                    }
                }

                double length = w.getLength();
                double dx = w.dx / length;
                double dy = w.dy / length;
                Dimension dim = new Dimension(
                        w.start.posX,
                        w.start.posY,
                        w.end.posX,
                        w.end.posY,
                        model,
                        world,
                        IdentityScale.INSTANCE,
                        Dimension.Kind.DIMENSION,
                        size);
                // The first anchor is moved off the wall by twice the text size along the normal
                // (-dy, dx); for example, a wall running along +x with size 15 puts the anchor at
                // (startX, startY + 30).
                dim.anchorA.onPointer(null,
                        w.start.posX - dy * 2 * size,
                        w.start.posY + dx * 2 * size);
                dim.anchorB.onPointer(null,
                        w.start.posX,
                        w.start.posY);
                world.dimensions.add(dim);
            }
        }

        view.refresh(true);
        return true;
    }

}
