/*
 * Circle boundary for the Shape operations: line intersection, projection onto the circumference,
 * and an on-circle test.
 */
package com.ml.planik.a.shape;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Position;

/** Circle shape. */
public final class Circle extends Shape {
  private final double centerX;
  private final double centerY;
  private final double radius;

  public Circle(final double centerX, final double centerY, final double radius) {
    this.centerX = centerX;
    this.centerY = centerY;
    this.radius = radius;
  }

  @Override
  public Position intersect(Position out, final double gridX, final double gridY,
      final double startX, final double startY, final double endX, final double endY) {
    // Perpendicular distance from the centre to the infinite line through start and end, found as
    // the cross product divided by the segment length; beyond the radius there is no hit.
    final double dx = endX - startX, dy = endY - startY;
    final double distanceToLine = Math.abs(dx * (centerY - startY) - (centerX - startX)
        * dy)
        / GeometryUtils.length(dx, dy);
    if (distanceToLine > radius)
      return null;
    final double deltaLength = GeometryUtils.length(dx, dy);
    final double deltaNX = dx / deltaLength;
    final double deltaNY = dy / deltaLength;
    // Both hits lie at middleProjected plus or minus sqrt(r² − d²) along the unit direction and
    // are not clipped to the segment; with centre (0,0), radius 5 and line (−10,3) to (10,3): d is
    // 3, middleProjected 10, root 4, hits (−4,3) and (4,3).
    final double middleProjected = (centerX - startX) * deltaNX
        + (centerY - startY) * deltaNY;
    final double startShift = middleProjected
        - Math.sqrt(radius * radius - distanceToLine * distanceToLine);
    final double startIntersectionX = startX + startShift * deltaNX;
    final double startIntersectionY = startY + startShift * deltaNY;
    final double endIntersectionX = startX + (middleProjected + Math.sqrt(radius
        * radius - distanceToLine * distanceToLine))
        * deltaNX;
    final double endIntersectionY = startY + (middleProjected + Math.sqrt(radius
        * radius - distanceToLine * distanceToLine))
        * deltaNY;
    final double dstFromGridStart = GeometryUtils.squaredLength(startIntersectionX
        - gridX, startIntersectionY - gridY);
    final double dstFromGridEnd = GeometryUtils.squaredLength(endIntersectionX - gridX,
        endIntersectionY - gridY);
    // Returns the hit nearer the grid point, with its squared distance stored in out.
    return dstFromGridStart < dstFromGridEnd ? out.setPosition(
        startIntersectionX, startIntersectionY, dstFromGridStart) : out.setPosition(
        endIntersectionX, endIntersectionY, dstFromGridEnd);
  }

  @Override
  public void projectTo(Position out, final double x, final double y) {
    final double dx=x-centerX, dy=y-centerY;
    // Scales the offset from the centre to length radius, giving the nearest circumference point.
    final double piScale=radius/GeometryUtils.length(dx, dy);
    out.setXY(dx*piScale+centerX, dy*piScale+centerY);
  }

  @Override
  public boolean contains(double x, double y) {
    // True only near the circumference, not inside: squared distance minus r² must be near zero.
    return GeometryUtils.isNearZero(GeometryUtils.squaredLength(x - centerX, y
        - centerY)
        - radius * radius);
  }
}
