/*
 * Finds the item on the current level that lies farthest from the centre of the level's bounds,
 * then zooms to it and selects it. Candidates are furniture shapes, labels, dimensions and walls,
 * each reduced to one point: the shape position, the label position, the dimension midpoint or the
 * centre of the wall bounds. Distances are compared squared, which keeps the same ordering without
 * a square root.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class FindFarthestCommand extends DefaultCommand {

    @Override
    public boolean onPress(PlanController controller, Model model, Level world, PlanView view, HitResult[] currentTarget) {

        // The room view bounds are used when present; otherwise bounds are computed from the
        // level.
        BoundingBox worldBounds = world.getRoomViews();
        if (worldBounds == null) {
            worldBounds = world.computeBounds(false, false, view.isEnabled(), view.getUnit());
        }

        final double centerX = worldBounds.getCenterX();
        final double centerY = worldBounds.getCenterY();

        com.ml.planik.model.Tool candidate = null;
        // Because this starts below any real distance, the first candidate examined always
        // replaces the null one.
        double dist = -Double.MAX_VALUE;

        for (final Shape shape : world.items.getAll()) {

            final double candidateDist = GeometryUtils.squaredDistance(
                    centerX, centerY, shape.getX(), shape.getY());

            // The strict comparison keeps the earlier candidate on ties, so at equal distance
            // shapes win over labels, labels over dimensions and dimensions over walls.
            if (candidateDist > dist) {
                dist = candidateDist;
                candidate = shape;
            }
        }

        for (final StyledLabel label : world.labels.getLabels()) {

            final double[] position = label.getPosition();
            final double candidateDist = GeometryUtils.squaredDistance(
                    centerX, centerY, position[0], position[1]);

            if (candidateDist > dist) {
                dist = candidateDist;
                candidate = label;
            }
        }

        for (final Dimension dimension : world.dimensions) {

            // For example, a dimension from (0,0) to (4,2) is measured at its midpoint (2,1).
            final double candidateDist = GeometryUtils.squaredDistance(
                    centerX, centerY,
                    (dimension.getX(0) + dimension.getRight(0)) / 2,
                    (dimension.getY(0) + dimension.getBottom(0)) / 2);

            if (candidateDist > dist) {
                dist = candidateDist;
                candidate = dimension;
            }
        }

        for (final Room room : world.rooms) {
            for (final Wall wall : room.walls) {

                final BoundingBox wallBounds = wall.getBounds(model, world);
                final double candidateDist = GeometryUtils.squaredDistance(
                        centerX, centerY, wallBounds.getCenterX(), wallBounds.getCenterY());

                if (candidateDist > dist) {
                    dist = candidateDist;
                    candidate = wall;
                }
            }
        }

        // Null only when the level has no shapes, labels, dimensions or walls.
        if (candidate == null) {
            controller.showMessage(R.string.command_find_farthest_nothing, true);
            return true;
        }

        final BoundingBox candidateBox = new BoundingBox();
        final HitResult selection;

        if (candidate instanceof Shape) {
            Shape shape = (Shape) candidate;
            candidateBox.includeBox(shape.area);
            selection = HitResult.forFurniture(shape, 0);
        } else if (candidate instanceof StyledLabel) {
            StyledLabel label = (StyledLabel) candidate;
            label.accept(candidateBox, view.getUnit(), world);
            selection = HitResult.forLabel(label);
        } else if (candidate instanceof Dimension) {
            Dimension dimension = (Dimension) candidate;
            candidateBox.includePoint(dimension.getX(0), dimension.getY(0));
            candidateBox.includePoint(dimension.getRight(0), dimension.getBottom(0));
            selection = HitResult.forDimension(dimension, 0);
        } else {
            Wall wall = (Wall) candidate;
            candidateBox.includeBox(wall.getBounds(model, world));
            selection = HitResult.forWall(wall);
        }

        // The preview frames the candidate box with a 1.5 factor before the selection is applied.
        view.showPreview(candidateBox, 1.5);
        controller.applyTarget(selection, true);
        return true;
    }

}
