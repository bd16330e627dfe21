/*
 * Pair of segments, each running from (x1,y1) or (x2,y2) by (width,height). Intersection tests
 * only the segment nearer the grid point, projection uses only the first, and contains accepts a
 * point on either.
 */
package com.ml.planik.a.shape;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Position;

public class RectPair extends Shape {
  private final double x1, y1, x2, y2, width, height;
  /**
   * Scratch objects are static, so they are shared by every instance and overwritten by each call.
   */
  private static final Position scratchPoint=new Position(0,0);
  private static final double[] scratchCoords=new double[2];

  public RectPair(final double x1, final double y1, final double x2,
      final double y2, final double width, final double height) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
    this.width = width;
    this.height = height;
  }

  @Override
  public Position intersect(Position out, final double gx, final double gy,
      final double sx, final double sy, final double ex, final double ey) {
    final boolean intersects;
    // optimization: compute intersection only for closer point
    if (GeometryUtils.distanceToLineLength(gx, gy, x1, y1, x1 + width, y1
        + height) < GeometryUtils.distanceToLineLength(gx, gy, x2, y2, x2
        + width, y2 + height))
      intersects = GeometryUtils.segmentIntersection(scratchCoords, sx, sy, ex,
          ey, x1, y1, x1 + width, y1 + height, false, 0);
    else
      intersects = GeometryUtils.segmentIntersection(scratchCoords, sx, sy, ex,
          ey, x2, y2, x2 + width, y2 + height, false, 0);
    if (intersects) {
      // On a crossing, out takes that point and its squared distance from the grid point.
      out.setPosition(scratchCoords[0], scratchCoords[1], GeometryUtils
          .squaredDistance(scratchCoords[0], scratchCoords[1], gx, gy));
      return out;
    }

    // check if intersected by dragged line
    GeometryUtils.hitsLine(gx, gy, sx, sy, ex, ey, false, scratchPoint);
    if (GeometryUtils.isNearZero(Math.sqrt(scratchPoint.angle))) {
      return out;
    }
    return null;
  }
  
  @Override
  public void projectTo(Position out, final double x, final double y) {
    GeometryUtils.hitsLine(x, y, x1, y1, x1 + width, y1
            + height, false, out);
  }

  @Override
  public boolean contains(double x, double y) {
    // A point on the first segment returns at once; the second segment is checked only otherwise.
    GeometryUtils.hitsLine(x, y, x1, y1, x1 + width, y1 + height, false, scratchPoint);
    if (GeometryUtils.isNearZero(Math.sqrt(scratchPoint.angle))) {
      return true;
    }
    
    GeometryUtils.hitsLine(x, y, x2, y2, x2 + width, y2 + height, false, scratchPoint);     
    return GeometryUtils.isNearZero(Math.sqrt(scratchPoint.angle));
  }
  
}
