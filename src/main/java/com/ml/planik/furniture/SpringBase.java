/*
 * Builds a spring-door component whose size comes from its placement and whose heights, mirroring,
 * leaf style and open state come from the Door given to the constructor. setPlacement stores the
 * placement margins as width and depth. buildGuides then lays out the symbol from anchors, using
 * the subclass's createTemplate to fill the shared shape anchor. buildShape and getShape turn that
 * anchor into a Position for the nested SpringHandler tool. drawFrame renders the frame and one
 * leaf, which is turned 90 degrees while the door is open.
 */
package com.ml.planik.furniture;

import de.lighti.clipper.Path;
import com.ml.planik.GeometryUtils;
import com.ml.planik.PolygonUtil;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Tool;
import com.ml.planik.model.Vector;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.overlay.Overlay;
import com.ml.planik.view.draw.PointRing;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallRenderer;

import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.util.List;

public abstract class SpringBase extends Component {

  /** Scratch anchors of the symbol. */
  final Anchor anchorA = new Anchor(), anchorB = new Anchor();

  /**
   * Filled by each createTemplate call. buildShape resolves it into a Position, and buildGuides
   * adds it as a joint, so createTemplate must run before either of these uses it.
   */
  protected final Anchor shape = new Anchor();
  protected final Door level;
  protected final Door.Shape view;
  /**
   * Set by buildGuides. It is false when the width is under 10, and in that case no guides are
   * added.
   */
  protected boolean valid = true;

  /** Width and depth of the opening, as the door last placed it. */
  protected double width, depth;

  /** @return the depth of the opening */
  public double getSpan() {
    return depth;
  }

  /** @return the depth of the opening */
  public double getBodyHeight() {
    return depth;
  }

  /** @return the depth of the opening */
  public double getExtent() {
    return depth;
  }

  /** @return the width of the opening */
  public double getLength() {
    return width;
  }

  /** The door gives the heights; see {@link #getTop()} and {@link #getBottom()}. */
  @Override
  public double computeTop() {
    return 0;
  }

  /**
   * The geometry is only the guide symbol, which buildGuides builds from the current width and
   * depth.
   */
  @Override
  protected void buildGeometry() {
    buildGuides();
  }

  @Override
  public void setPlacement(double marginX, double marginY, double originX, double originY, Vector xAxis, Vector yAxis) {
    // The superclass stores the placement first. The two margins are then kept as width and depth,
    // which later buildGuides, createTemplate and drawFrame calls read.
    super.setPlacement(marginX, marginY, originX, originY, xAxis, yAxis);
    width = marginX;
    depth = marginY;
  }

  /**
   * The door is kept, not copied, so later changes to its heights, mirror flags or closed state
   * show up the next time the component draws.
   */
  public SpringBase(Door level, Door.Shape view) {
    super(0);
    this.level = level;
    this.view = view;
  }

  /**
   * Adds a band of the given half width, centred on the begin edge, that runs across to the end edge.
   */
  public static void drawCenteredEdges(Path list, double[] begin, double[] end, double halfWidth) {
    // A half width of zero or less adds no points. The begin edge must have distinct ends, because
    // its length is a divisor.
    if (halfWidth <= 0) {
      return;
    }
    // Each array holds an edge as x0, y0, x1, y1, and (ux, uy) is the unit direction of the begin
    // edge.
    double dx = begin[2] - begin[0];
    double dy = begin[3] - begin[1];
    double length = Math.sqrt(dx * dx + dy * dy);
    double ux = dx / length;
    double uy = dy / length;
    // The two midpoints move 0.02 along the normal (uy, -ux) in opposite directions: the begin
    // midpoint moves by plus that vector and the end midpoint by minus it.
    double offsetX = uy * 0.02;
    double beginX = (begin[0] + begin[2]) / 2 + offsetX;
    double offsetY = 0.02 * ux;
    double beginY = (begin[1] + begin[3]) / 2 - offsetY;
    double endX = (end[0] + end[2]) / 2 - offsetX;
    double endY = (end[1] + end[3]) / 2 + offsetY;
    // The near corners sit halfWidth either side of the moved begin midpoint along u. For example,
    // edge (0,0)-(4,0) with halfWidth 1 gives u (1,0), midpoint (2,-0.02) and corners (1,-0.02)
    // and (3,-0.02).
    double alongX = ux * halfWidth;
    double x1 = beginX - alongX;
    double alongY = uy * halfWidth;
    double y1 = beginY - alongY;
    double x2 = beginX + alongX;
    double y2 = beginY + alongY;
    list.add(PolygonUtil.toPoint(x1, y1));
    list.add(PolygonUtil.toPoint(x2, y2));
    // Each near corner is carried along the normal until it meets a line through the moved end
    // midpoint that is parallel to the end edge. Adding x1, x2, then x2's cross, then x1's cross
    // walks around the quad in order.
    double[] cross = new double[2];
    GeometryUtils.intersectLines(cross, x2, y2, x2 + uy, y2 - ux, endX, endY, end[2] + endX - end[0], end[3] + endY - end[1],
        false, false, 0.0);
    list.add(PolygonUtil.toPoint(cross[0], cross[1]));
    GeometryUtils.intersectLines(cross, x1, y1, x1 + uy, y1 - ux, endX, endY, endX + end[2] - end[0], endY + end[3] - end[1],
        false, false, 0.0);
    list.add(PolygonUtil.toPoint(cross[0], cross[1]));
  }

  /**
   * Being an inner class, the handler reads this component's shape and door.
   */
  public final SpringHandler handler = new SpringHandler();

  /**
   * Only begin and isMergeableWith do any work. Every other method returns 0, false, null or
   * ColorPalette.NONE, or does nothing.
   */
  public final class SpringHandler implements Tool {
    @Override
    public int getType() {
      return 0;
    }

    @Override
    public List<Overlay> listHandles(Model model, Level layer, double scale) {
      return null;
    }

    @Override
    public int get(int i) {
      return 0;
    }

    @Override
    public ColorPalette getHandle(int i) {
      return ColorPalette.NONE;
    }

    @Override
    public OpeningView[] getPanels() {
      return null;
    }

    @Override
    public void dragTo(double x, double y) {
    }

    @Override
    public void put(int width, int height) {
    }

    @Override
    public void begin(Model model, Level layer, Viewport viewport, ArrayDoubleList surface) {
      // getShape rebuilds the template on every call, and the resulting x and y are appended to
      // surface as a pair.
      final Position shape = getShape();
      surface.add(shape.x);
      surface.add(shape.y);
    }

    @Override
    public void attachTo(Level layer, Tool.ToolAction action) {
    }

    @Override
    public boolean isCancellable() {
      return false;
    }

    @Override
    public boolean isMergeableWith(Tool another) {
      // Reference comparison, so this merges only with the very object held as level.
      return another == level;
    }

    @Override
    public Dimension[] getSelectedItems(Model model, Level layer) {
      return null;
    }
  }


  /**
   * The top, bottom and mirror flags are read from the door on each call rather than stored here.
   */
  @Override
  public double getTop() {
    return level.getTop();
  }

  @Override
  public double getBottom() {
    return level.getBottom();
  }

  @Override
  public boolean isMirrorX() {
    return level.mirrorX;
  }

  @Override
  public boolean isMirrorY() {
    return level.mirrorY;
  }

  @Override
  public double computeBottom() {
    return 0;
  }

  @Override
  public double computeHeight() {
    return 0;
  }

  /**
   * In every subclass in this document the result is the span capped at 5 when the door's bottom
   * is 0, and 0 otherwise; height and offset are not read.
   */
  public abstract double computeForce(double height, double offset);

  /**
   * createTemplate runs first so that shape reflects the current width and depth before it is
   * resolved with the mirror flags.
   */
  public final Position buildShape(boolean mirrorX, boolean mirrorY) {
    createTemplate();
    return shape.build(mirrorX, mirrorY);
  }

  /**
   * temp is scratch and is overwritten. The points are the end edge's second then first corner,
   * each shifted +0.02 along dirX, followed by the begin edge's first then second corner, each
   * shifted -0.02.
   */
  public void drawEdges(Path list, Vector dirZ, Vector dirX, double[] begin, double[] end, Position temp) {
    temp.setXY(end[2], end[3]);
    temp.moveAlong(dirX, 0.02);
    list.add(PolygonUtil.toPoint(temp.x, temp.y));
    temp.setXY(end[0], end[1]);
    temp.moveAlong(dirX, 0.02);
    list.add(PolygonUtil.toPoint(temp.x, temp.y));
    temp.setXY(begin[0], begin[1]);
    temp.moveAlong(dirX, -0.02);
    list.add(PolygonUtil.toPoint(temp.x, temp.y));
    temp.setXY(begin[2], begin[3]);
    temp.moveAlong(dirX, -0.02);
    list.add(PolygonUtil.toPoint(temp.x, temp.y));
  }

  @Override
  public void paintOverlay(PointRing ring) {
    int base = ring.addSegment(0, 0, 0, 0);
    int segment = ring.addEnd(0, 1);
    ring.drawSegment(base, segment);
    base = ring.addPoint(0, 1);
    ring.drawSegment(segment, base);
    segment = ring.addEnd(0, 0);
    ring.drawSegment(base, segment);

    // The last segment is added only when the door's bottom is above 0; a separate point is drawn
    // in every case.
    if (level.getBottom() > 0) {
      ring.drawSegment(segment, ring.addPoint(0, 0));
    }
    ring.drawPoint(ring.addSegment(-13, 1, 0, 0.5), 3);
  }

  public void drawFrame(RenderContext renderer, MatrixStack matrix, WallRenderer face) {
    face.drawFrame(false, this, 5, false, false, false);

    // Example: width 90 with top 210 and bottom 0 gives a leaf of 79 by 204, with 5 as the third
    // size.
    face.prepare(width - 5 - 5 - 1, (level.getTop() - level.getBottom()) - 5 - 1, 5, level.leafStyle);

    // The leaf turns about half its X and Z spans, by 90 degrees when the door is open and 0 when
    // it is closed.
    renderer.baseStack.render(
        matrix.duplicate().rotateY(level.closed ? 0 : 90, renderer.baseStack.getSpanX() / 2,
            renderer.baseStack.getSpanZ() / 2)
            .alignBack(0.5));

    face.drawWindow(level.leafStyle);

    face.drawHandle(renderer, matrix, 5, false, false);
  }

  protected abstract Anchor createTemplate();

  public boolean isValid() {
    return valid;
  }

  public final Position getShape() {
    return buildShape(isMirrorX(), isMirrorY());
  }

  @Override
  protected void buildGuides() {
    // Below a width of 10 the inner span width - 10 would be negative, so the guides are skipped.
    valid = width >= 10;
    if (!valid) return;

    // BORDER is 5 when the depth is over 10, and half the depth otherwise. For example, depth 6
    // gives 3 and depth 20 gives 5.
    final double BORDER = depth > 10 ? 5 : depth/2;

    // Fills shape before it is added as a joint below.
    createTemplate();

    addPoint(anchorAt(anchorA, 0, 0, 0, -BORDER, 0, 0));
    addJoint(anchorAt(anchorA, 5, 0, 0, -BORDER, 0, 0));
    addJoint(shape);
    addJoint(
        anchorAt(anchorA, -5, 0, 1, width - 10 + BORDER, 0, 0),
        anchorAt(anchorB, -5, 0, 1, BORDER, 0, 0));

    addJoint(anchorAt(anchorA, -5, 0, 1, -BORDER, 0, 0));
    // last point
    addJoint(anchorAt(anchorA, 0, 0, 1, -BORDER, 0, 0));

    addSegment(
        anchorAt(anchorA, 0, 0, 0, BORDER, 0, 0),
        anchorAt(anchorB, 0, 0, 1, BORDER, 0, 0));

    // Example: width 90 with depth 20 makes the far end (90 - 10 + 5) * 0.9977, which is about
    // 84.80.
    addSegment(
        anchorAt(anchorA, 10, 0, 0, BORDER, 0, 0),
        anchorAt(anchorB, 10, 0, 0, (width - 10 + BORDER) * 0.9977, 0, 0));
  }

  /**
   * A fixed computeTop of 50 and a template anchor at 5 and width - 10 + BORDER; for example,
   * width 90 with depth 20 puts the anchor at 85.
   */
  public final static class SpringShort extends SpringBase {

    public SpringShort(Door level, Door.Shape view) {
      super(level, view);
    }

    @Override
    public double computeTop() {
      return 50;
    }

    @Override
    public double computeForce(double height, double offset) {
      return getBottom() == 0 ? Math.min(getSpan(), 5) : 0;
    }

    @Override
    protected Anchor createTemplate() {
      final double BORDER = depth > 10 ? 5 : depth/2;
      return anchorAt(shape, 5, 0, 0, width - 10 + BORDER, 0, 0);
    }
  }



  /** @return the width of the opening */
  public double getWidth() {
    return width;
  }

  /** @return the wall depth at the opening */
  public double getThickness() {
    return depth;
  }

  /** @return true if the leaf is mirrored across the wall, as {@link #isMirrorY()} */
  public boolean isMirrorZ() {
    return isMirrorY();
  }
}
