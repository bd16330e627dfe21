/*
 * Mirrors a room's layout across the vertical line x = xAxis. The constructor wraps each edge in a
 * Strip that holds its old endpoints, its neighbours and its doors (as Joints), so fold works from
 * the state the room had at construction. fold then reverses the edge list and places each strip
 * mirrored. Next it reattaches doors on walls, rebuilds corners and realigns edge directions, then
 * clamps door offsets to the new edges, and last mirrors points and labels.
 */
package com.ml.planik.a.fold;

import com.ml.planik.GeometryUtils;
import com.ml.planik.command.ResizeCorner;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.ItemGroup;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.model.Door;
import com.ml.planik.model.Figure;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.Tool;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for folding whole scene in some coordinates. We allow folding
 * against one axis only.
 */
public class Folder {
  private final Room layout;
  private final List<Strip> hinges;
  private final Model settings;
  private final Level context;

  private final static class Joint {
    private final Door edge;
    private final double baseX;
    private final double baseY;
    private final double tipX;
    private final double tipY;
    private final double pivotX;
    private final double pivotY;
    /**
     * Shared by every Joint; clampLength copies scale from the first hitsLine call before the
     * second call overwrites it.
     */
    private static final Position scratch = new Position(0.0, 0);

    /**
     * Captures door geometry before the fold: the pivot comes from the shape built with the door's
     * mirror flags, and base and tip from the first four shape coords.
     */
    private Joint(final Door item, final Model settings, final Level context) {
      edge = item;
      final Door.Shape shape = item.getGeometry(settings, context);
      final Position base = shape.impl.buildShape(item.mirrorX, item.mirrorY);
      this.pivotX = base.getX();
      this.pivotY = base.getY();
      this.tipX = shape.coords[2];
      this.tipY = shape.coords[3];
      this.baseX = shape.coords[0];
      this.baseY = shape.coords[1];
    }

    private void reflectEdge(final double axis, final Model settings, final Level context) {
      ResizeCorner.applyNearestCorner(edge, reflect(axis, pivotX), pivotY, settings,
          context);
    }
    /**
     * Intersects the door's mirrored tip and base with the new edge x1,y1 to x2,y2, sets the
     * offset from that, then reattaches the door.
     */
    private void clampLength(final double axis, final Model settings, final Level context, double scale, final double x1, final double y1, final double x2, final double y2) {
      // reverse coordinates
      double rTipX = reflect(axis, tipX);
      double rTipY = tipY;
      double rBaseX = reflect(axis, baseX);
      double rBaseY = baseY;
      // find intersection of doors edge with new geometry
      GeometryUtils.hitsLine(rTipX, rTipY, x1, y1, x2, y2, false, scratch);
      final double tipShift = scratch.scale;
      GeometryUtils
          .hitsLine(rBaseX, rBaseY, x1, y1, x2, y2, false, scratch);
      // Keeps the smaller of the tip and base hit values, scaled by the rod length passed in.
      edge.setOffset(Math.min(tipShift, scratch.scale) * scale);
      reflectEdge(axis, settings, context);
    }
  }

  private final static class Strip {
    private final Wall2 rod;
    private final List<Joint> joints;
    private final double x0;
    private final double x1;
    private final double y1;
    private final double y0;
    private final Wall2 leftRod;
    private final Wall2 rightRod;

    private Strip(final Wall2 rod, final Model settings,
        final Level context) {
      this.rod = rod;
      leftRod = rod.getPrevious();
      rightRod = rod.getNext();
      // remember old coordinates
      x0 = rod.start.posX;
      y0 = rod.start.posY;
      x1 = rod.end.posX;
      y1 = rod.end.posY;
      joints = new ArrayList<Joint>(rod.getItemIndex().size());
      for (final Door item : rod.getItemIndex().items())
        joints.add(new Joint(item, settings, context));
    }

    /**
     * Neighbours swap so the chain runs the other way, and the rod is re-anchored at its mirrored
     * old end with dx,dy pointing back to its mirrored old start.
     */
    private void place(final double axis) {          
      // swap neighbours and mirror coordinates around axis
      rod.clearPositioned();
      rod.setPrevious(rightRod);
      rod.setNext(leftRod);
      final double nX1 = reflect(axis, x0);
      final double nX2 = reflect(axis, x1);
      final Room layout = rod.getFloor();
      // Position is stored relative to layout.getOffsetX() and getOffsetY().
      rod.setPosition(nX2 - layout.getOffsetX(), y1 - layout.getOffsetY());
      rod.dx=nX1-nX2;
      rod.dy=y0-y1;
      rod.handle.setSnapping(false);
    }

    /**
     * Runs only after placing and corner rebuild, since it hands each Joint the rod's current ends
     * and length.
     */
    private void applyJoints(final double axis, final Model settings, final Level context) {
      final double scale = rod.getLength();
      // adjust joints
      for (final Joint j : joints)
        j.clampLength(axis, settings, context, scale, rod.start.posX, rod.start.posY, rod.end.posX, rod.end.posY);
    }
  }

  /**
   * Folder constructor.
   * 
   * @param path
   *          path to fold
   * @param settings
   *          shared properties
   * @param context
   *          construction context
   */
  public Folder(final Room path, final Model settings, final Level context) {
    layout = path;
    this.settings = settings;
    this.context = context;
    hinges = new ArrayList<Strip>(path.edges.size());
    for (final Wall2 i : path.edges)
      hinges.add(new Strip(i, settings, context));
  }

  /**
   * Mirror of v across axis: for axis 3, v 1 gives 5, and a v equal to axis stays put.
   */
  public static double reflect(final double axis, final double v) {
    return axis*2-v;
  }

  /**
   * Reflects each label's x offset and negates its handle's x. Unless rotation is locked, the
   * angle becomes 2π minus itself, so π/6 turns into 11π/6.
   */
  public static void reflectPath(final ItemGroup path, final double axis) {
    for (final StyledLabel label : path.getLabels()) {
      // flip visualization
      label.dragTo(reflect(axis, label.getOffsetX()),label.getOffsetY());
      label.handle.setXY(-label.handle.getX(), label.handle.getY());
      if (!label.isRotationLocked())
        label.setAngle(2 * Math.PI - label.getAngle());
    }
  }

  public static void reflectNodes(final Figure featureObject, final double axis, final Level context) {
  // flip shape relative to axis
    for (final Shape item : featureObject.getPoints()) {
      // x is relative to featureObject.getOffsetX(), and the local y is kept.
      item.dragTo(reflect(axis, item.getX()) - featureObject.getOffsetX(), item.getLocalY());
      item.reset();
      item.updateGeometry();
    }

    // MIRROR attaching runs only after every point has moved, so no point is attached while others
    // still sit at unmirrored positions.
    for (final Shape item : featureObject.getPoints()) {
      item.attachTo(context, Tool.ToolAction.MIRROR);
    }
  }

	/**
	 * Fold against x-axis.
	 * 
	 * @param xAxis
	 *            folding x coordinate
	 */
  public void fold(final double xAxis) {
    // replace path with reversed
    layout.edges.clear();
    // Keeps index 0 first and takes the rest backwards; with four strips the new order is 0, 3, 2,
    // 1.
    for (int i=0;i<hinges.size();i++)
      // copy in reverse order
      layout.edges.add(hinges.get(i>0 ? hinges.size()-i : i).rod);

    // first pass: place hinges
    for (final Strip hinge : hinges) {
      hinge.place(xAxis);
    }
    List<Joint> contents = new ArrayList<Joint>();
    // second pass: fix dependents
    for (final Wall wall : layout.walls) {
      // The list is reused per wall; doors are captured before setEndX moves the wall, then each
      // is reattached at its mirrored pivot.
      contents.clear();
      for (final Door item : wall.getItemIndex().items())
        contents.add(new Joint(item, settings, context));
      wall.setEndX(xAxis);
      for (final Joint j : contents)
        j.reflectEdge(xAxis, settings, context);
    }

    // Third pass: fix wall directions
    // update rooms and corners
    layout.rebuildCorners();
    for (final Wall2 i : layout.edges) {
      // Flips dx or dy when its sign disagrees with end minus start; an end-start x of -3 with dx
      // 2 gives -6, so dx becomes -2.
      if (((i.end.posX - i.start.posX) * i.dx) < 0)
        i.dx = -i.dx;
      if (((i.end.posY - i.start.posY) * i.dy) < 0)
        i.dy = -i.dy;
    }

    // Fourth pass: fix joints
    for (final Strip j : hinges)
      j.applyJoints(xAxis, settings, context);

    // Last: flip rest
    reflectNodes(layout, xAxis, context);
    // With axis 0 the labels' x offsets are negated rather than mirrored around xAxis.
    reflectPath(layout, 0);
  }
}
