/*
 * Constrains nothing: intersection returns out as given, projection keeps the input point, and
 * every point is contained.
 */
package com.ml.planik.a.shape;

import com.ml.planik.model.Position;

/**
 * Shape with no bounds. 
 */
public final class Unbounded extends Shape {
  /**
   * One shared instance suffices, as the class holds no state.
   */
  public static final Shape UNBOUNDED = new Unbounded();

  @Override
  public Position intersect(Position out, double gx, double gy, 
      double sx, double sy, double ex, double ey) {
    return out;
  }
  
  @Override
  public void projectTo(Position out, double x, double y) {
    out.setXY(x, y);
  }

  @Override
  public boolean contains(double x, double y) {
    return true;
  }
}
