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
  /**
   * Null until begin runs.
   */
  private PositionFinder<Void> handle;

  public SegmentAnchor(CurveShape shape) {
    this.geometry = shape;
  }

  @Override
  public void begin(Model model, Level level, double mouseX, double mouseY) {
    // Uses the first point and the point at index lineStyle() - 1, each shifted by the pointer's
    // distance from the local position. lineStyle() must therefore be at least 1.
    double[] coords = new double[4];
    double[] seg0 = geometry.getHandle(0);
    coords[0] = seg0[0] + (mouseX - geometry.getLocalX());
    coords[1] = seg0[1] + (mouseY - geometry.getLocalY());
    double[] seg1 = geometry.getHandle(geometry.lineStyle() - 1);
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
        // The shape goes to the start pointer plus the snapped offset.
        geometry.moveTo(mouseX + dx, mouseY + dy);
      }

      @Override
      public int handleCount() {
        // Only the two end points take part in snapping.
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
