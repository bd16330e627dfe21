package com.ml.planik.a.shape;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Position;

/** Common for two fixed circles. */
public final class CircleIntersection extends Shape {
  // x,y for each intersection
  private final double[] points;
  
  public CircleIntersection(double centerX1, double centerY1,
      double centerX2, double centerY2, double radius1, double radius2) {
    final double dx=centerX2-centerX1, dy=centerY2-centerY1;
    final double centersDistance = GeometryUtils.length(dx, dy);
    // Coincident centers leave points null, with no intersection computed.
    if (GeometryUtils.isNearZero(centersDistance)) {
      points=null;
    } else
      points=new double[4];
    if (points==null) return;
    
    final double rSquare=radius1*radius1;
    // e is the distance from the first center along the center line to the chord midpoint. Centers
    // (0,0) and (4,0) with radii 3 and 3 give e = 16/8 = 2 and half = sqrt(5), so the points are
    // (2, ±sqrt(5)).
    final double e=(rSquare - radius2*radius2 + centersDistance*centersDistance)/(2*centersDistance);
    
    final double middleX=centerX1+dx*e/centersDistance;
    final double middleY=centerY1+dy*e/centersDistance;
    // Circles that do not meet make rSquare - e*e negative, and every coordinate becomes NaN;
    // tangent circles give two equal points.
    final double half=Math.sqrt(rSquare-e*e);

    final double yDelta=-dy*half/centersDistance;
    final double xDelta=dx*half/centersDistance;
    // The offset (-dy, dx) * half / distance is perpendicular to the center line, so the two
    // points mirror each other across it.
    points[0]=middleX+yDelta;
    points[1]=middleY+xDelta;
    points[2]=middleX-yDelta;
    points[3]=middleY-xDelta;
  }

  @Override
  public Position intersect(Position out, double gx, double gy,
      double sx, double sy, double ex, double ey) {
    // for fixed points we only need to ensure point is inside shape
    return contains(out) ? out : null;
  }

  @Override
  public void projectTo(Position out, final double x, final double y) {
    // With no points, the input position is kept.
    if (points==null) {
      out.setXY(x, y);
      return;
    }
    
    // we only have specific intersection, so we "project" to closest point
    final double dist1=GeometryUtils.squaredDistance(x, y, points[0], points[1]);
    final double dist2=GeometryUtils.squaredDistance(x, y, points[2], points[3]);
    // On a tie the second point wins.
    final int idx=(dist1<dist2 ? 0 : 2);
    out.setXY(points[idx], points[idx+1]);
  }

  @Override
  public boolean contains(double x, double y) {
    // With no points, the input position is kept, as in projectTo.
    if (points==null) return true;
	    return 
	    		GeometryUtils.isNearZero(GeometryUtils.squaredLength(x-points[0], y-points[1]))
	    		|| GeometryUtils.isNearZero(GeometryUtils.squaredLength(x-points[2], y-points[3]));	 
  }
}
