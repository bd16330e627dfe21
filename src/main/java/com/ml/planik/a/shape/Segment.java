/*
 * Straight segment between (x1,y1) and (x2,y2); every method reads the ends through the protected
 * getters rather than the fields.
 */
package com.ml.planik.a.shape;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Position;

public class Segment extends Shape {
  private final double x1;
  private final double y1;
  private final double x2;
  private final double y2;
  private static final Position scratchPoint=new Position(0,0);
  private static final double[] scratchCoords=new double[2];
  
  /**
   * Leaves both ends at the origin, for subclasses, which can supply ends by overriding the
   * getters.
   */
  protected Segment() {
    y2=0;
    x2=0;
    y1=0;
    x1=0;
  }
  public Segment(final double x1, final double y1, final double x2, final double y2) {
    super();
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }
  protected double getX1() {
    return x1;
  }

  @Override
  public Position intersect(Position out, final double gx,
      final double gy, final double sx, final double sy, 
      final double ex, final double ey) {
    // A crossing with the dragged line sets out to that point, with its squared distance from the
    // grid point.
    if (GeometryUtils.segmentIntersection(scratchCoords, sx, sy, ex, ey, getX1(), getY1(),
        getX2(), getY2(), false, 0)) {
      out.setPosition(scratchCoords[0], scratchCoords[1], GeometryUtils.squaredDistance(
          scratchCoords[0], scratchCoords[1], gx, gy));
      return out;
    }

    // check if intersected by dragged line
    GeometryUtils.hitsLine(getX1(),getY1(),sx,sy,ex,ey,false,scratchPoint);
    if (GeometryUtils.isNearZero(Math.sqrt(scratchPoint.angle))) {
      return out;
    }
    return null;
  }
  
  @Override
  public void projectTo(Position out, final double x,
      final double y) {
    // hitsLine writes its result straight into out, with no scratch copy.
    GeometryUtils.hitsLine(x, y, getX1(), getY1(), getX2(), getY2(), false, out);
  }
  
  @Override
  public boolean contains(final double x, final double y) {
    GeometryUtils.hitsLine(x, y, getX1(),getY1(),getX2(),getY2(),false,scratchPoint);
    return GeometryUtils.isNearZero(Math.sqrt(scratchPoint.angle));
  }
  protected double getX2() {
    return x2;
  }
  protected double getY1() {
    return y1;
  }
  protected double getY2() {
    return y2;
  }
}
