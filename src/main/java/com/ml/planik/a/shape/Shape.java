package com.ml.planik.a.shape;

import com.ml.planik.model.PointSource;
import com.ml.planik.model.Position;

public abstract class Shape {
  /**
   * Intersects shape with a line and finds position closest to arg.
   * 
   * @param gridX x-grid position
   * @param gridY y-grid position
   * @param endX x-plane position
   * @param endY y-plane position
   * @return intersection position or null if none
   */
  public final Position intersect(final Position out, final double gridX,
      final double gridY, final PointSource in, final double endX, final double endY) {
    // A null out returns at once, so in is never read and may then be null.
    if (out == null)
      return null;
    // in supplies the start of the line, so both overloads end in the abstract method.
    return intersect(out, gridX, gridY, in.getX(), in.getY(), endX, endY);
  }

  public final Position intersect(final Position out, final double gridX,
      final double gridY, final PointSource start, final PointSource end) {
    return intersect(out, gridX, gridY, start, end.getX(), end.getY());
  }
 
  /**
   * Intersects shape with a line and finds position closest to arg.
   * 
   * @param startX x-plane position
   * @param startY y-plane position
   * @param endX x-plane position
   * @param endY y-plane position
   * @return intersection position or null if none
   */
  abstract public Position intersect(final Position out, final double gridX,
      final double gridY, final double startX, final double startY, final double endX,
      final double endY);
  
  /**
   * Project position to shape.
   * Stores in out the point at the shortest distance from point given as argument.
   */
  abstract public void projectTo(final Position out, final double x, final double y);

  /** Return true if 2D point x,y is inside or on edge of the shape */
  abstract public boolean contains(double x, double y);

  /**
   * Reads the public x and y fields, so a null position throws NullPointerException.
   */
  public final boolean contains(Position position) {
    return contains(position.x, position.y);
  }
}
