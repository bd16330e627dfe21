/*
 * Single fixed point: projection always snaps to it and containment accepts only positions near
 * it.
 */
package com.ml.planik.a.shape;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Position;

public class Point extends Shape {
  private final double x, y;

  public Point(final double x, final double y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public Position intersect(Position out, final double gx, final double gy,
      final double sx, final double sy, final double ex, final double ey) {
    // Ignores the line entirely and keeps out only if it already lies at the point.
    return GeometryUtils.isNearZero(GeometryUtils.distance(out.x, out.y, x, y)) ? out
        : null;
  }

  @Override
  public void projectTo(Position out, final double px, final double py) {
    out.setXY(x,y);
  }

  @Override
  public boolean contains(double x, double y) {
    return GeometryUtils.isNearZero(GeometryUtils.distance(x, y, this.x, this.y));
  }
}
