/*
 * Keeps a filled region as a flat list of scaled long values. The region is built by unioning or
 * clipping polygons with a shared Clipper, and is turned back into a PolyTree for drawing and
 * further clipping. Stored points are relative to the plan's offset: writePath subtracts it, while
 * getPath and transformCoords add it back, so a plan must be set before these run. getPath and
 * getView cache their results, and methods that rewrite coords call markDirty so both are rebuilt.
 * coords round-trips through the "s" attribute as comma-separated decimals, and buildSegments
 * projects regions onto x intervals.
 */
package com.ml.planik.model;

import com.ml.planik.GeometryUtils;
import com.ml.planik.PolygonUtil;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.dxf.Renderer;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.PolyNode;
import de.lighti.clipper.PolyTree;
import de.lighti.clipper.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Marking extends XmlElement {
  public final int subId;
  public final int color;
  // per path: point count followed by x,y pairs; -1 and -2 open and close a nesting level
  public final org.apache.commons.collections.primitives.ArrayLongList coords = new org.apache.commons.collections.primitives.ArrayLongList();

  /**
   * Supplies the offset used to convert between stored and absolute coordinates; the string
   * constructor leaves it null until setPlan is called.
   */
  private Boundable plan;

  /**
   * Tree rebuilt lazily by getPath in absolute coordinates and dropped by markDirty.
   */
  private PolyTree cachedPath;
  /**
   * Created on the first getView and then reused; markDirty invalidates it rather than discarding
   * it.
   */
  private Renderer cachedView;

  public Marking(Paths paths, int color, Clipper clipper, Boundable plan, int subId) {
    super(IdGenerator.DEFAULT.next());
    this.plan = plan;
    this.subId = subId;
    this.color = color;

    // The clipper is shared, so paths from earlier use are cleared first; the NON_ZERO union
    // merges overlapping input paths into one region.
    clipper.clear();
    clipper.addPaths(paths, Clipper.PolyType.SUBJECT, true);
    PolyTree tree = new PolyTree();
    clipper.execute(Clipper.ClipType.UNION, tree, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
    // An empty union leaves coords empty, which isEmpty2 reports as empty.
    if (!(tree.getContour().isEmpty() && (tree.getChildCount() == 0))) {
      writePath(tree, plan.hasOffset() ? PolygonUtil.toScaled(plan.getOffsetX()) : 0,
          plan.hasOffset() ? PolygonUtil.toScaled(plan.getOffsetY()) : 0);
    }
  }

  public Marking(Marking source, Boundable plan, double dx, double dy, IdGenerator idGenerator) {
    super(idGenerator.next());
    this.plan = plan;

    subId = source.subId;
    color = source.color;

    // Zero counts and the -1/-2 markers are copied as they are, because the inner loop runs no
    // times for a count of 0 or below; only real x,y values are shifted.
    if (dx != 0 || dy != 0) {
      long xScaled = PolygonUtil.toScaled(dx);
      long yScaled = PolygonUtil.toScaled(dy);
      int srcIndex = 0;
      while (srcIndex < source.coords.size()) {
        long subCount = source.coords.get(srcIndex++);
        coords.add(subCount);
        for (int i = 0; i < subCount; i++) {
          coords.add(source.coords.get(srcIndex++) + xScaled);
          coords.add(source.coords.get(srcIndex++) + yScaled);
        }
      }
    } else {
      coords.addAll(source.coords);
    }
  }

  /**
   * No plan is set here, so setPlan must come before getPath, clipTo or transformCoords read the
   * offset.
   */
  public Marking(String colStr, String coordStr, int subId) {
    super(-1);
    this.subId = subId;
    color = GeometryUtils.parseHexOr(colStr, 0xFFFFFFFF);
    hashString(coordStr);
  }

  public Marking(Map<String, String> attrs, IdGenerator idGenerator, Boundable plan) {
    super(resolveId(attrs, idGenerator));
    this.plan = plan;
    subId = GeometryUtils.parseIntOrZero(attrs.get("subid"));
    color = GeometryUtils.parseHexOr(attrs.get("color"), 0xFFFFFFFF);
    // Only version "3" attributes have their "s" value parsed; any other version leaves the
    // marking without coords.
    if ("3".equals(attrs.get("v"))) {
      hashString(attrs.get("s"));
    }
  }

  /**
   * Writes a node depth-first: its point count and shifted points, then -1, its children, and -2.
   * For a root with an empty contour holding one outer path with one hole, the result is
   * 0,-1,n,pts,-1,m,pts,-2,-2.
   */
  private void writePath(PolyNode tree, long xTrans, long yTrans) {
    List<Point.LongPoint> points = tree.getContour();
    coords.add((long) points.size());
    for (int idx = 0; idx < points.size(); idx++) {
      Point.LongPoint point = points.get(idx);
      coords.add(point.getX() - xTrans);
      coords.add(point.getY() - yTrans);
    }
    if (tree.getChildCount() > 0) {
      coords.add(-1L);
      for (PolyNode child : tree.getChilds()) {
        writePath(child, xTrans, yTrans);
      }
      coords.add(-2L);
    }
  }

  /**
   * Parses comma-separated signed decimals, the format coordsString writes. For example "3,-1,12"
   * adds 3, -1 and 12; a blank string or "#" adds nothing.
   */
  private void hashString(String coordStr) {
    if (GeometryUtils.isBlank(coordStr) || "#".equals(coordStr)) {
      return;
    }
    long accum = 0;
    boolean neg = false;
    for (int idx = 0; idx < coordStr.length(); idx++) {
      int chr = coordStr.charAt(idx);
      if (chr == '-') {
        neg = true;
        continue;
      }
      if (chr == ',') {
        coords.add(neg ? -accum : accum);
        neg = false;
        accum = 0;
        continue;
      }
      accum = accum * 10 + (chr - '0');
    }
    // The last value has no trailing comma, so it is added after the loop.
    coords.add(neg ? -accum : accum);
  }

  public void setPlan(Boundable newPlan) {
    this.plan = newPlan;
  }

  @Override
  public void collectAttributes(Map<String, String> values) {
    values.put("name", "marking");
    values.put("subid", GeometryUtils.intToString(subId));
    values.put("color", GeometryUtils.toHex(color));
    // The "v" value of "3" is what lets the attribute constructor read "s" back.
    values.put("s", coordsString());
    values.put("v", "3");
  }

  @Override
  public void collectChildren(Map<String, Collection<? extends XmlElement>> list) {
  }

  /**
   * Gathers each marking's merged intervals, then sorts them by start so joinOverlaps can split
   * overlaps between markings that share a subId.
   */
  public static List<Segment> collectSegments(List<Marking> markings) {
    List<Segment> segments = new ArrayList<Marking.Segment>();
    for (Marking marking : markings) {
      segments.addAll(marking.buildSegments());
    }
    Collections.sort(segments);
    return joinOverlaps(segments);
  }

  /**
   * Thins a list of x,y float pairs by keeping a point only when its x or y differs by more than
   * 10 from the last kept point. For example, (0,0),(5,5),(12,0) keeps (0,0) and (12,0).
   */
  public static Path simplify(org.apache.commons.collections.primitives.ArrayFloatList src) {
    Path b = new Path();
    double prevX = 0;
    double prevY = 0;
    int idx = 0;
    while (idx < src.size()) {
      double x = src.get(idx++);
      double y = src.get(idx++);
      // the first point is always kept
      if (idx == 2 || Math.abs(prevX - x) > 10 || Math.abs(prevY - y) > 10) {
        b.add(PolygonUtil.toPoint(x, y));
        prevX = x;
        prevY = y;
      }
    }

    return b;
  }

  /**
   * Appends every non-empty polygon of the tree to pathList in preorder, outer paths and holes
   * alike, and returns that same list; a null tree adds nothing.
   */
  public static Paths collectPoints(PolyNode tree, Paths pathList) {
    if (tree == null) {
      return pathList;
    }
    if (!tree.getPolygon().isEmpty()) {
      pathList.add(tree.getPolygon());
    }
    for (PolyNode subtree : tree.getChilds()) {
      collectPoints(subtree, pathList);
    }
    return pathList;
  }

  /**
   * Turns each path on the nesting level of the first counted path into an x interval. With
   * 0,-1,outer,-1,hole,-2,-2, the outer path is at level 1 and counted, while the hole at level 2
   * is skipped. The intervals are then sorted and merged.
   */
  private List<Segment> buildSegments() {
    List<Segment> segments = new ArrayList<Marking.Segment>();
    int srcIndex = 0;
    int currentLevel = -1;
    int minLevel = 0;

    while (srcIndex < coords.size()) {
      long subCount = coords.get(srcIndex++);
      if (subCount == -1) {
        minLevel++;
        continue;
      }
      if (subCount == -2) {
        minLevel--;
        continue;
      }
      if (subCount == 0) {
        continue;
      }

      if (currentLevel != -1 && minLevel != currentLevel) {
        // only paths on the nesting level of the first path are counted
        srcIndex += 2 * subCount;
        continue;
      }

      double minX = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      for (int i = 0; i < subCount; i++) {
        double xValue = PolygonUtil.toScaledValue(coords.get(srcIndex++));
        srcIndex++; // unused Y
        if (xValue < minX) {
          minX = xValue;
        }
        if (xValue > maxX) {
          maxX = xValue;
        }
      }
      // The interval runs from the path's smallest to its largest x; y plays no part.
      segments.add(new Segment(subId, color, minX, maxX));
      currentLevel = minLevel;
    }
    Collections.sort(segments);
    return mergeSegments(segments);
  }

  /**
   * Walks the sorted intervals and cuts each earlier interval back to the start of the next
   * overlapping one. If the earlier interval reached further, its remainder is re-added with its
   * own color. For example, red [0,10] and blue [4,6] become red [0,4], blue [4,6] and red [6,10].
   */
  private static List<Segment> joinOverlaps(List<Segment> segments) {
    Segment previous = null;
    for (int i = 0; i < segments.size(); i++) {
      Segment segment = segments.get(i);
      if (previous != null && previous.overlaps(segment)) {
        if (previous.end > segment.end) {
          // The remainder starts at segment.end, which is no less than segment.start, and the sort
          // is stable, so it lands after index i. Because size() is read again on each pass, the
          // loop still visits it.
          segments.add(new Segment(previous.subId, previous.color, segment.end, previous.end));
          Collections.sort(segments);
        }
        previous.end = segment.start;
      }
      previous = segment;
    }
    return segments;
  }

  /**
   * Merges overlapping or touching intervals of one marking. For example, [0,5],[3,8],[10,12]
   * becomes [0,8],[10,12].
   */
  private static List<Segment> mergeSegments(List<Segment> segments) {
    boolean compactPerformed = false;
    Segment previous = null;
    int sz = segments.size();
    for (int i = 0; i < sz; i++) {
      Segment segment = segments.get(i);
      if (previous != null && previous.overlaps(segment)) {
        compactPerformed = true;
        previous.end = Math.max(previous.end, segment.end);
        // Merged entries are set to null instead of removed, so indices stay valid during the
        // scan; they are compacted below.
        segments.set(i, null);
      } else {
        previous = segment;
      }
    }

    if (!compactPerformed) {
      return segments;
    }
    int dstIndex = 0;
    for (int i = 0; i < sz; i++) {
      Segment segment = segments.get(i);
      if (segment != null) {
        segments.set(dstIndex++, segment);
      }
    }
    if (dstIndex < sz) {
      return segments.subList(0, dstIndex);
    }
    return segments;
  }

  /**
   * Joins all values with commas, markers included; for example 4,-1 becomes "4,-1". An empty list
   * gives "", which hashString parses back to no coords.
   */
  private String coordsString() {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < coords.size(); i++) {
      if (b.length() > 0) {
        b.append(",");
      }
      b.append(coords.get(i));
    }
    return b.toString();
  }

  /**
   * Keeps the renderer object for reuse but forces the next getView to redraw, and drops the tree
   * so getPath rebuilds it.
   */
  @Override
  public void markDirty() {
    if (cachedView != null) {
      cachedView.invalidate();
    }
    cachedPath = null;
  }

  /**
   * Wraps a single cutout in a Paths; a null cutout stays null and skips the second clip.
   */
  public void clipTo(Path clip, Clipper clipper, Clipper.ClipType operation, Path cutout) {
    Paths cut = null;
    if (cutout != null) {
      cut = new Paths();
      cut.add(cutout);
    }
    clipTo(clip, clipper, operation, cut);
  }

  /**
   * Replaces the region with the result of the given operation between it and clip, optionally
   * intersected with cutout, then stores the result relative to the plan offset.
   */
  public void clipTo(Path clip, Clipper clipper, Clipper.ClipType operation, Paths cutout) {
    clipper.clear();
    // Subjects are taken from getPath before coords is cleared below, since getPath builds from
    // coords.
    for (PolyNode p : getPath().getAllPolys()) {
      clipper.addPath(p.getPolygon(), Clipper.PolyType.SUBJECT, true);
    }
    clipper.addPath(clip, Clipper.PolyType.CLIP, true);
    PolyTree plyTree = new PolyTree();
    if (cutout == null) {
      clipper.execute(operation, plyTree, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
    } else {
      Paths list = new Paths();
      clipper.execute(operation, list, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
      clipper.clear();
      clipper.addPaths(list, Clipper.PolyType.SUBJECT, true);
      clipper.addPaths(cutout, Clipper.PolyType.CLIP, true);
      clipper.execute(Clipper.ClipType.INTERSECTION, plyTree, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
    }

    // markDirty must follow the clear so that later getPath calls rebuild from the new coords
    // instead of returning the old cached tree.
    coords.clear();
    markDirty();
    if (!(plyTree.getContour().isEmpty() && (plyTree.getChildCount() == 0))) {
      writePath(plyTree, plan.hasOffset() ? PolygonUtil.toScaled(plan.getOffsetX()) : 0,
          plan.hasOffset() ? PolygonUtil.toScaled(plan.getOffsetY()) : 0);
    }
  }

  /**
   * Redraws all polygons, holes included, only when the cached renderer is not up to date for this
   * canvas.
   */
  public Renderer getView(Canvas2 canvas) {
    if (cachedView == null) {
      cachedView = new Renderer(canvas, 0, false, Canvas2.DrawLayer.WALLS);
    }

    if (cachedView.isUpToDate(canvas)) {
      return cachedView;
    }

    Paths lst = new Paths();
    for (PolyNode p : getPath().getAllPolys()) {
      lst.add(p.getPolygon());
    }
    PolygonUtil.drawPaths(cachedView, lst);

    return cachedView;
  }

  /**
   * Rebuilds coords from src with each point rotated about (cx, cy). Each point is moved to
   * absolute coordinates, rotated, rounded, and moved back; the markers pass through unchanged.
   * coordTmp is scratch space that needs at least two slots.
   */
  public void transformCoords(org.apache.commons.collections.primitives.ArrayLongList src, double angle, double cx, double cy, double[] coordTmp) {
    long xTrans = plan.hasOffset() ? PolygonUtil.toScaled(plan.getOffsetX()) : 0;
    long yTrans = plan.hasOffset() ? PolygonUtil.toScaled(plan.getOffsetY()) : 0;
    long cxs = PolygonUtil.toScaled(cx);
    long cys = PolygonUtil.toScaled(cy);

    // coords is cleared before src is read, so src has to be a list other than this marking's own
    // coords.
    coords.clear();
    int srcIndex = 0;
    while (srcIndex < src.size()) {
      long subCount = src.get(srcIndex++);
      coords.add(subCount);
      for (int i = 0; i < subCount; i++) {
        coordTmp[0] = src.get(srcIndex++) + xTrans;
        coordTmp[1] = src.get(srcIndex++) + yTrans;
        GeometryUtils.rotateAround(coordTmp, cxs, cys, angle);
        coords.add(Math.round(coordTmp[0]) - xTrans);
        coords.add(Math.round(coordTmp[1]) - yTrans);
      }
    }
    markDirty();
  }

  /**
   * Treats null and empty lists as equal. Otherwise the lists must be the same size, and each
   * marking in l1 needs a marking in l2 with the same color and identical coords; subId and id are
   * not compared.
   */
  public static boolean equalMarkings(List<Marking> l1, List<Marking> l2) {
    boolean isL1Empty = l1 == null || l1.isEmpty();
    boolean isL2Empty = l2 == null || l2.isEmpty();

    if (isL1Empty && isL2Empty) {
      return true;
    }

    if (isL1Empty != isL2Empty) {
      return false;
    }

    if (l1.size() != l2.size()) {
      return false;
    }

    // Markings are matched by color. Every marking in l1 needs a marking in l2 with the same color
    // and identical coords.
    for (Marking m1 : l1) {
      boolean found = false;
      for (Marking m2 : l2) {
        if (m1.color != m2.color) {
          continue;
        }
        if (sameCoords(m1.coords, m2.coords)) {
          found = true;
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  /**
   * Treats a null list and an empty list as equal; otherwise compares the lists value by value,
   * markers included.
   */
  private static boolean sameCoords(org.apache.commons.collections.primitives.ArrayLongList coords1, org.apache.commons.collections.primitives.ArrayLongList coords2) {
    boolean c1empty = coords1 == null || coords1.isEmpty();
    boolean c2empty = coords2 == null || coords2.isEmpty();
    if (c1empty && c2empty) {
      return true;
    }
    if (c1empty != c2empty) {
      return false;
    }
    if (coords1.size() != coords2.size()) {
      return false;
    }
    for (int i = 0; i < coords1.size(); i++) {
      if (coords1.get(i) != coords2.get(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Makes copies with new ids for the markings with the given subId; each copy keeps its source's
   * plan and is not shifted. A null list gives null.
   */
  public static List<Marking> copyBySubId(List<Marking> src, int subId) {
    if (src == null) {
      return null;
    }
    List<Marking> list = new ArrayList<Marking>(src.size());
    for (Marking marking : src) {
      if (marking.subId == subId) {
        list.add(new Marking(marking, marking.plan, 0.0, 0.0, IdGenerator.DEFAULT));
      }
    }
    return list;
  }

  /**
   * A real path needs at least a count plus one pair, so lists shorter than two values hold no
   * points.
   */
  public boolean isEmpty2() {
    return coords.size() < 2;
  }

  /**
   * Builds the polygon tree from the stored coordinates; the result is cached until
   * {@link #markDirty()}.
   */
  public PolyTree getPath() {
    if (cachedPath != null) {
      return cachedPath;
    }

    long xTrans = plan.hasOffset() ? PolygonUtil.toScaled(plan.getOffsetX()) : 0;
    long yTrans = plan.hasOffset() ? PolygonUtil.toScaled(plan.getOffsetY()) : 0;

    cachedPath = new PolyTree();

    PolyNode currentNode = cachedPath;
    PolyNode currentParentNode = cachedPath;
    int srcIndex = 0;
    while (srcIndex < coords.size()) {
      long subCount = coords.get(srcIndex++);
      // -1 makes the most recent node the parent of the paths that follow, and -2 steps back up. A
      // leading 0,-1 therefore makes the root itself the parent, because currentNode starts as the
      // root.
      if (subCount == -1) {
        currentParentNode = currentNode;
        continue;
      }
      if (subCount == -2) {
        currentParentNode = currentParentNode.getParent();
        continue;
      }
      if (subCount == 0) {
        continue;
      }
      currentNode = new PolyNode();
      cachedPath.getAllPolys().add(currentNode);
      currentParentNode.addChild(currentNode);

      for (int i = 0; i < subCount; i++) {
        currentNode.getContour().add(
            new Point.LongPoint(coords.get(srcIndex++) + xTrans, coords.get(srcIndex++) + yTrans));
      }
    }

    return cachedPath;
  }

  public static class Segment implements Comparable<Segment> {
    public final int subId;
    public final int color;
    public final double start;
    /**
     * Not final, because mergeSegments extends it and joinOverlaps cuts it back.
     */
    public double end;

    private Segment(int subId, int color, double start, double end) {
      super();
      this.subId = subId;
      this.color = color;
      this.start = start;
      this.end = end;
    }

    /**
     * Closed intervals, so touching ends count as overlapping; segments with different subIds
     * never overlap, whatever their color.
     */
    private boolean overlaps(Segment other) {
      return !(other.start > end || other.end < start) && subId == other.subId;
    }

    /**
     * Orders segments by start only; end, color and subId are ignored.
     */
    public int compareStart(Segment o) {
      return Double.compare(start, o.start);
    }

    @Override
    public int compareTo(Segment o) {
      return compareStart(o);
    }
  }
}
