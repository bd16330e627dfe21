/*
 * Moves a curve shape with snapping, using its first and last handle positions as the two snap
 * handles. begin builds a PositionFinder over those two points, shifted by the pointer's offset
 * from the shape's local position. That finder gets a PathVisitors snapper only when the model is
 * enabled. resolvePosition just delegates to the finder, so begin must run first.
 */
package com.ml.planik.attach.strategy;

import com.ml.planik.attach.PathVisitors;
import com.ml.planik.attach.Snapper;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.furniture.CurveShape;
import com.ml.planik.view.BoundingBox;

/**
 * Moves a curve shape, snapping its first and last points.
 */
public class SegmentAnchor implements AnchorStrategy {
  private final CurveShape geometry;
  private PositionFinder<Void> handle;

  public SegmentAnchor(CurveShape shape) {
    this.geometry = shape;
  }

  @Override
  public void begin(Model model, Level level, double mouseX, double mouseY) {
    // Uses the first and the last point, each shifted by the pointer's
    // distance from the local position.
    double[] coords = new double[4];
    double[] seg0 = geometry.getHandlePosition(0);
    // Example: handle (10, 20), local position (0, 0) and pointer (5, 5) give (15, 25).
    coords[0] = seg0[0] + (mouseX - geometry.getLocalX());
    coords[1] = seg0[1] + (mouseY - geometry.getLocalY());
    // The last handle index is getHandleCount() - 1; for a shape with one handle, both pairs hold
    // the same point.
    double[] seg1 = geometry.getHandlePosition(geometry.getHandleCount() - 1);
    coords[2] = seg1[0] + (mouseX - geometry.getLocalX());
    coords[3] = seg1[1] + (mouseY - geometry.getLocalY());
    Snapper all = model.isEnabled() ? PathVisitors.wallsExceptVisitor(model, level, geometry) : null;
    handle = createHandle(mouseX, mouseY, geometry, all, coords);
  }

  private static PositionFinder<Void> createHandle(final double mouseX, final double mouseY,
      final CurveShape geometry, Snapper all, final double[] coords) {
    return new PositionFinder<Void>(null, all) {
      @Override
      protected void moveTo(Void item, double dx, double dy) {
        // The finder's offset is added to the pointer position captured in begin, not to the
        // shape's current position.
        geometry.dragTo(mouseX + dx, mouseY + dy);
      }

      @Override
      public int handleCount() {
        return 2;
      }

      @Override
      public double handleOffsetY(int index) {
        return coords[index * 2 + 1];
      }

      @Override
      public double handleOffsetX(int index) {
        return coords[index * 2];
      }
    };
  }

  @Override
  public void applyLayout(Level level) {
  }

  @Override
  public Position resolvePosition(double x, double y, Level level, Model model, BoundingBox clipArea) {
    return handle.findPositionAt(x, y, clipArea);
  }
}
