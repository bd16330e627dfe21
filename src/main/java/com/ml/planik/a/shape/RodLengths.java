/*
 * Passes intersection and projection through unchanged; contains checks that each size-locked rod
 * still has the squared length recorded at construction.
 */
package com.ml.planik.a.shape;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Position;
import com.ml.planik.model.Wall2;

/**
 * Shape containing only rods length. 
 */
public final class RodLengths extends Shape {
  private final Wall2[] rods;
  private final double[] lengths;

  public RodLengths(final Wall2[] rods) {
    this.rods = rods;
    lengths = new double[rods.length];
    for (int i = 0; i < rods.length; i++)
      lengths[i] = GeometryUtils.squaredLength(rods[i].end.posX-rods[i].start.posX, rods[i].end.posY-rods[i].start.posY);
  }

  @Override
  public Position intersect(Position out, double gx, double gy, 
      double sx, double sy, double ex, double ey) {
    // Every position is accepted here; the rod constraint is checked only by contains.
    return out;
  }
  
  @Override
  public void projectTo(Position out, double x, double y) {
    out.setXY(x, y);
  }

  @Override
  public boolean contains(double x, double y) {
    for (int i = 0; i < rods.length; i++) {
      if (!rods[i].isSizeLocked())
        continue;
      final double lengthDelta = GeometryUtils.squaredLength(rods[i].end.posX-rods[i].start.posX, rods[i].end.posY-rods[i].start.posY) - lengths[i];
      // Tolerance applies to squared length: stored 9 and current 9.0000006 differ by 6e-7 and
      // pass, while unlocked rods are skipped above.
      if (lengthDelta < -.000001 || lengthDelta > .000001) return false;
    }
    return true;
  }
}
