/*
 * Drags a line and, when the snapper settles on a room corner, lays the line's two handles across
 * that corner. begin saves both handle positions, creates the handles, and builds a PositionFinder
 * whose listener stores the current snap path. resolvePosition first runs the finder; if that path
 * is a Corner, it moves the handles along a direction between the corner's walls. Leaving a corner
 * restores the saved positions. begin must be called before resolvePosition.
 */
package com.ml.planik.attach.strategy;

import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.Snapper;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.model.Room;
import com.ml.planik.furniture.Line;
import com.ml.planik.furniture.ResizableFurniture;
import com.ml.planik.view.BoundingBox;

/**
 * Anchors the two handles of a line across the room corner it is dragged onto.
 */
public class DoorArcAnchor implements AnchorStrategy {
  private final Line door;
  private PositionFinder<Line.Point> handle;
  private ResizableFurniture.Handle startSide;
  private ResizableFurniture.Handle endSide;
  private Corner currentLine;
  private double[] scratch = new double[2];
  /**
   * Handle positions saved by begin, stored as x0, y0, x1, y1.
   */
  private double[] coords;

  public DoorArcAnchor(Line line) {
    this.door = line;
  }

  private static Snapper createVisitor(final Level layout) {
    return new Snapper() {
      @Override
      public void onVertex(VertexVisitor v) {
        // Snap targets are every corner of every room in the level; no snapper is used when the
        // model is disabled.
        for (Room r : layout.rooms) {
          for (Corner c : r.corners) {
            v.visit(c);
          }
        }
      }
    };
  }

  @Override
  public void begin(Model model, Level layout, double mouseX, double mouseY) {
    // remember the original handle positions
    coords = new double[4];
    for (int i = 0; i < 2; i++) {
      double[] handle = door.getHandlePosition(i);
      coords[i * 2] = handle[0];
      coords[i * 2 + 1] = handle[1];
    }
    startSide = door.newHandle(0);
    endSide = door.newHandle(1);
    Snapper all = model.isEnabled() ? createVisitor(layout) : null;
    handle = new ArcHandle(all, mouseX, mouseY);
    handle.setListener(new ArcListener());
  }


  private class ArcHandle extends PositionFinder<Line.Point> {
    private ArcHandle(Snapper all, double x, double y) {
      super(new Line.Point(x, y, door), all);
    }

    @Override
    protected void moveTo(Line.Point point, double dx, double dy) {
      door.movePointTo(point, dx, dy);
    }
  }

  private class ArcListener implements PositionFinder.Listener {
    @Override
    public void onChanged(Object path) {
      // Any path that is not a Corner clears the corner state and puts both handles back.
      currentLine = path instanceof Corner ? (Corner) path : null;
      if (currentLine == null) {
        // restore to original dimension
        startSide.dragTo(null, coords[0], coords[1]);
        endSide.dragTo(null, coords[2], coords[3]);
      }
    }
  }

  @Override
  public void applyLayout(Level level) {
  }

  @Override
  public Position resolvePosition(double x, double y, Level level, Model model, BoundingBox clipArea) {
    // regular behavior
    Position p = handle.findPositionAt(x, y, clipArea);

    // special handling for corners
    if (currentLine != null) {
      // The corner angle is the arc cosine of getCornerAngle. When the next vertex is not left of
      // the previous segment, the reflex angle is used instead.
      double angle = Math.acos(currentLine.getCornerAngle());
      // if this segments on the "right" of the previous one
      if (!GeometryUtils.isLeftOf(
          currentLine.getPrevious().posX,
          currentLine.getPrevious().posY,
          currentLine.posX,
          currentLine.posY,
          currentLine.getNext().posX,
          currentLine.getNext().posY)) {
        // take the other side of the angle
        angle = 2 * Math.PI - angle;
      }
      scratch[0] = currentLine.getPrevious().posX;
      scratch[1] = currentLine.getPrevious().posY;
      // Rotating the previous vertex about the corner by half the angle gives the direction,
      // normalised below, along which the handles are placed.
      GeometryUtils.rotateAround(scratch, currentLine.posX, currentLine.posY, -angle / 2);
      double lx = scratch[0] - currentLine.posX;
      double ly = scratch[1] - currentLine.posY;
      double l = GeometryUtils.length(lx, ly);
      lx /= l;
      ly /= l;
      double r = (currentLine.start.getThickness() + currentLine.end.getThickness()) / 2;
      // Example: a right-angle corner with walls 10 thick gives r = 10 and p3 = 10 / sin(45°) + 10
      // ≈ 24.14. One handle then sits 10 along the direction and the other 24.14 on the opposite
      // side.
      double p3 = r / Math.sin(angle / 2) + r;
      startSide.dragTo(null, currentLine.posX + lx * r, currentLine.posY + ly * r);
      endSide.dragTo(null, currentLine.posX - lx * p3, currentLine.posY - ly * p3);
    }
    // The finder's position is returned even when the handles were moved for a corner.
    return p;
  }
}
