/*
 * Holds a set of shapes whose plan is the group itself, so each child's offset is the group's
 * offset plus the child's own position, and the group's offset is its plan's offset plus posX and
 * posY. updateBounds takes every child's corner or line points into the group's unrotated frame
 * and sets width and height from them. When re-centring, it also moves posX and posY to the centre
 * of that box and drags the children back by the same amount. The updating flag lets loading and
 * duplicate add children without recomputing bounds each time, and endUpdate must follow to clear
 * it. Most other operations are forwarded to each child, while vertical extent, type and colour
 * are gathered from them.
 */
package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.ObservedList;
import com.ml.planik.command.FurniturePlaceTool;
import com.ml.planik.model.Figure;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Tool;
import com.ml.planik.model.XmlElement;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.SelectionOutline;
import com.ml.planik.view.Viewport;
import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Group of symbols that is moved, rotated and saved as one piece.
 */
public final class SymbolGroup extends Shape implements Figure {
	/**
	 * Shared by every group; drawOutline reuses it for the group and then for each child.
	 */
	private static final SelectionOutline outlineRenderer = new SelectionOutline();
	/**
	 * While true, addPoint and removePoint skip the bounds update, so children can be added in
	 * bulk. endUpdate clears it and recomputes the bounds once.
	 */
	private boolean updating = false;
	private final ObservedList<Shape> symbols;

	/**
	 * symbols is assigned before setAngle, because the override iterates it; plan.addPoint runs
	 * last, once position and angle are set.
	 */
	private SymbolGroup(int id, Level level, Figure plan, double x, double y, double angle) {
		super(id);
		this.symbols = new ObservedList<Shape>(level.items);
		this.plan = plan;
		posX = x;
		posY = y;
		setAngle(angle);
		plan.addPoint(this);
	}

	public SymbolGroup(Shape initialShape, Level level) {
		this(IdGenerator.DEFAULT.next(), level, initialShape.plan, initialShape.posX, initialShape.posY, initialShape
				.getAngle());
		FurniturePlaceTool.placeOnLevel(initialShape, this);
		updateGeometry();
		// Re-centres the group on its children, so posX and posY move from the initial shape's
		// position to the centre of the box.
		updateBounds(true);
	}

	/**
	 * Loading constructor. Missing x, y or angle values go through parseDoubleOrZero, and a lock
	 * is on only for the exact value "1". The updating flag is left set, so the caller must finish
	 * with endUpdate.
	 */
	public SymbolGroup(Level level, Figure plan, Map<String, String> attributes, IdGenerator idGen) {
		this(resolveId(attributes, idGen), level, plan, GeometryUtils.parseDoubleOrZero(attributes.get("x")),
				GeometryUtils.parseDoubleOrZero(attributes.get("y")), GeometryUtils.parseDoubleOrZero(attributes
						.get("angle")));
		setMoveLocked("1".equals(attributes.get("lockMove")));
		setRotationLocked("1".equals(attributes.get("lockRotate")));
		note = attributes.get("note");
		customName = attributes.get("custName");
		updating = true;
	}

	@Override
	public String getShapeName() {
		return "symbolgroup";
	}

	/**
	 * Recomputes the group's size from its children; with adapt, the group is also re-centred on them.
	 */
	private void updateBounds(boolean adapt) {
		super.invalidate();
		BoundingBox bb = new BoundingBox();
		double[] pt = new double[2];
		// The pivot is the group's absolute offset, read before any re-centring changes posX.
		double px = getOffsetX();
		double py = getOffsetY();
		for (Shape s : symbols) {
			if (s instanceof Line) {
				Line ln = (Line) s;
				pt = ln.getPoint(0);
				// Rotating by the negative angle puts every point in the group's own frame, so the
				// box is aligned with the group rather than with the plan.
				GeometryUtils.rotateAround(pt, px, py, -getAngle());
				bb.includeArray(pt);
				pt = ln.getPoint(1);
				GeometryUtils.rotateAround(pt, px, py, -getAngle());
				bb.includeArray(pt);

			} else {
				for (Component.Anchor a : s.corners) {
					Position p = a.getPosition();
					pt[0] = p.x;
					pt[1] = p.y;
					GeometryUtils.rotateAround(pt, px, py, -getAngle());
					bb.includeArray(pt);
				}
			}
		}

		setWidth(bb.getWidth());
		setHeight(bb.getHeight());

		if (adapt) {
			pt[0] = bb.getCenterX();
			pt[1] = bb.getCenterY();
			// The box centre is rotated back by the group angle and made relative to the plan,
			// which gives the new posX and posY.
			GeometryUtils.rotateAround(pt, px, py, getAngle());

			double dx = posX;
			double dy = posY;
			posX = pt[0] - plan.getOffsetX();
			posY = pt[1] - plan.getOffsetY();
			dx = posX - dx;
			dy = posY - dy;
			// Child positions are relative to the group, so shifting each child by the opposite
			// delta keeps it in place. A group that moves by +10 in x drags a child from 30 to 20.
			for (Shape s : symbols) {
				s.dragTo(s.posX - dx, s.posY - dy);
			}
		}
		updateGeometry();
	}

	@Override
	public boolean canResize() {
		return false;
	}

	@Override
	public boolean isResizable() {
		return true;
	}

	@Override
	public boolean isComposite() {
		return true;
	}

	@Override
	public void reduceTop(double dx) {
		// Top and scale are read before the loop, because getTop and getBottom follow the children
		// being changed. With top 100, bottom 0 and dx 50, a child spanning 40 to 80 becomes 70 to
		// 90.
		double mx = getTop();
		dx = dx / (mx - getBottom());
		for (Shape s : symbols) {
			double nMax = mx - (mx - s.getTop()) * dx;
			s.setDepth(nMax);
			double nMin = mx - (mx - s.getBottom()) * dx;
			s.setBottom(nMin);
		}
	}

	@Override
	public int getType() {
		// Returns the highest child type, or 0 for an empty group.
		int max = 0;
		for (Shape s : symbols) {
			int t = s.getType();
			if (t > max) {
				max = t;
			}
		}
		return max;
	}

	@Override
	public int get2(int layer) {
		// Averages each RGB channel over the children whose type exceeds layer, the same filter
		// put uses. Alpha is dropped and the division truncates, so 0xff0000 and 0x0000ff give
		// 0x7f007f; no matching child gives 0.
		int r = 0, g = 0, b = 0, count = 0;
		for (Shape s : symbols) {
			if (s.getType() > layer) {
				int c = s.get2(layer);
				r += (c >> 16) & 0xff;
				g += (c >> 8) & 0xff;
				b += (c) & 0xff;
				++count;
			}
		}

		if (count == 0) {
			return 0;
		}

		r = (r / count) & 0xff;
		g = (g / count) & 0xff;
		b = (b / count) & 0xff;
		return (r << 16) | (g << 8) | b;
	}

	public boolean contains(Shape s) {
		return symbols.contains(s);
	}

	@Override
	public ObservedList<Shape> getPoints() {
		return symbols;
	}

	@Override
	public void setAngle(double a) {
		double delta = a - getAngle();
		super.setAngle(a);
		// Children rotate about the origin of the group's own frame, since their positions are
		// relative to it, and each child's angle gains the same delta.
		double px = 0, py = 0;
		double[] point = new double[2];
		for (Shape s : symbols) {
			s.setAngle(s.getAngle() + delta);
			point[0] = s.posX;
			point[1] = s.posY;
			GeometryUtils.rotateAround(point, px, py, delta);
			s.dragTo(point[0], point[1]);
		}
	}

	/**
	 * The children build their own geometry.
	 */
	@Override
	protected void rebuild() {
	}

	@Override
	public void clearPoints() {
	}

	public void endUpdate() {
		updating = false;
		// Clears the flag first, refreshes each child's geometry, then computes bounds without
		// re-centring, so the group keeps the position it was given.
		for (Shape s : symbols) {
			s.updateGeometry();
		}
		updateBounds(false);
	}

	@Override
	public void refresh() {
		symbols.notifyListener();
	}

	public int getSymbolCount() {
		return symbols.size();
	}

	@Override
	public void reset() {
		// Negates each child's local x and resets the child. The group angle is then negated
		// through super.setAngle, so the override does not rotate the children a second time.
		for (Shape s : symbols) {
			s.dragTo(-s.getLocalX(), s.getLocalY());
			s.reset();
			s.updateGeometry();
		}
		super.setAngle(-getAngle());
	}

	@Override
	public double hitTest(double x, double y, double[] tmp) {
		// Returns Double.MAX_VALUE for every point, with tmp[0] set to 0.
		tmp[0] = 0.;
		return Double.MAX_VALUE;
	}

	@Override
	public int fillPoints(List<double[]> tmp) {
		// Each child writes into the part of tmp after the earlier children's points, and the
		// return value is the total count.
		int max = tmp.size();
		int n1 = 0;
		for (Shape s : symbols) {
			n1 += s.fillPoints(tmp.subList(n1, max));
		}
		return n1;
	}

	@Override
	public Shape duplicate(Level level, Figure model, double dx, double dy, IdGenerator idGen) {
		// The flag is set before the children are copied so each addition skips the bounds update;
		// endUpdate ends this.
		SymbolGroup sg = new SymbolGroup(idGen.next(), level, model, posX, posY, getAngle());
		sg.updating = true;
		sg.note = note;
		sg.customName = customName;
		for (Shape s : symbols) {
			// Each child is copied into sg at its own local position, and the whole group is then
			// moved with dragTo(dx, dy).
			s.duplicate(level, sg, s.posX, s.posY, idGen);
		}
		sg.dragTo(dx, dy);
		sg.endUpdate();
		return sg;
	}

	@Override
	public void put(int layer, int value) {
		for (Shape s : symbols) {
			if (s.getType() > layer) {
				s.put(layer, value);
			}
		}
	}

	@Override
	public void begin(Model model, Level level, Viewport currentViewport, ArrayDoubleList renderer) {
		super.begin(model, level, currentViewport, renderer);
		for (Shape s : symbols) {
			// Pushes Double.MAX_VALUE into renderer ahead of each child's entries.
			renderer.add(Double.MAX_VALUE);
			s.begin(model, level, currentViewport, renderer);
		}
	}

	@Override
	public void addPoint(Shape pt) {
		// Re-centres after each single add or remove unless updating is set.
		symbols.add(pt);
		if (!updating) {
			updateBounds(true);
		}
	}

	public void removeAll(Level level) {
		// Iterates a copy, so snapToRoom can change symbols without breaking the loop.
		for (Shape s : new ArrayList<Shape>(symbols)) {
			FurniturePlaceTool.snapToRoom(s, level);
		}
	}

	@Override
	public void attachTo(Level level, Tool.ToolAction action) {
		if (action == Tool.ToolAction.DELETE_FURNITURE) {
			// On DELETE_FURNITURE each child is told first and the list is emptied afterwards;
			// other actions leave the list as it is.
			for (Shape s : symbols) {
				s.attachTo(level, action);
			}
			symbols.clear();
		} else {
			for (Shape s : symbols) {
				s.attachTo(level, action);
			}
		}
	}

	public void drawOutline(Canvas2 canvas, Viewport viewport) {
		// The group outline uses a dashed stroke of width 1. Each child is then outlined with 6
		// screen units converted to model length, stroked in a half-transparent colour and filled
		// in black.
		canvas.setStroke(1f, false, new float[] { 10, 10 });
		canvas.setColor(0);
		outlineRenderer.outlineShape(canvas, this, 0);
		outlineRenderer.fill(canvas);
		for (Shape s : symbols) {
			outlineRenderer.outlineShape(canvas, s, viewport.toModelLength(6));
			canvas.setColor(0x805dfc73);
			outlineRenderer.stroke(canvas);
			canvas.setColor(0);
			outlineRenderer.fill(canvas);
		}
	}

	@Override
	public void saveAttributes(Map<String, String> attributes) {
		attributes.put("name", "symbolgroup");
		// The loading constructor reads these same keys; children are stored separately through
		// collectChildren.
		attributes.put("angle", Double.toString(getAngle()));
		attributes.put("x", GeometryUtils.formatDefault(posX));
		attributes.put("y", GeometryUtils.formatDefault(posY));
		attributes.put("lockMove", isMoveLocked() ? "1" : "");
		attributes.put("lockRotate", isRotationLocked() ? "1" : "");
		attributes.put("note", note);
		attributes.put("custName", customName);
	}

	@Override
	public List<double[]> getOutline() {
		List<double[]> result = null;
		// Child outlines are joined into the first child's list, and a group with no children
		// returns an empty list.
		for (Shape s : symbols) {
			List<double[]> subPath = s.getOutline();
			if (result == null) {
				result = subPath;
			} else {
				result.addAll(subPath);
			}
		}
		return result == null ? Collections.<double[]> emptyList() : result;
	}

	@Override
	public void setDepth(double v) {
		// v becomes the shift from the current top, and every child's top and bottom move by it:
		// top 100 and v 120 raise each child by 20.
		v -= getTop();
		for (Shape s : symbols) {
			s.setDepth(v + s.getTop());
			s.setBottom(s.getBottom() + v);
		}
	}

	@Override
	public void removePoint(Shape pt) {
		symbols.remove(pt);
		if (!updating) {
			updateBounds(true);
		}
	}

	@Override
	public void onChanged(Level level, Tool.ToolAction action) {
		for (Shape s : symbols) {
			s.onChanged(level, action);
		}
	}

	@Override
	public void setTag(String tag) {
		for (Shape s : symbols) {
			s.setTag(tag);
		}
	}

	/**
	 * Stores the children under "symbols".
	 */
	@Override
	public void collectChildren(Map<String, Collection<? extends XmlElement>> lists) {
		lists.put("symbols", symbols);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		resetAll(symbols);
	}

	@Override
	public double getTop() {
		// The null check covers calls made before the constructor assigns symbols. An empty group
		// falls back to 999 here and to 998 for the bottom.
		if (symbols == null || symbols.isEmpty()) {
			return computeTop();
		}
		double v = -Double.MAX_VALUE;
		for (Shape s : symbols) {
			double nv = s.getTop();
			if (nv > v)
				v = nv;
		}
		return v;
	}

	@Override
	public double computeTop() {
		return 999;
	}

	@Override
	public double getBottom() {
		if (symbols == null || symbols.isEmpty()) {
			return computeBottom();
		}
		double v = Double.MAX_VALUE;
		for (Shape s : symbols) {
			double nv = s.getBottom();
			if (nv < v)
				v = nv;
		}
		return v;
	}

	@Override
	public double computeBottom() {
		return 998;
	}

	/**
	 * Returns the shared tag, or "..." once two children differ under equalsOrBlank. An
	 * empty group yields null.
	 */
	@Override
	public String getTag() {
		boolean first = true;
		String desc = null;
		for (Shape s : symbols) {
			if (first) {
				desc = s.getTag();
				first = false;
			} else {
				if (!GeometryUtils.equalsOrBlank(desc, s.getTag())) {
					return "...";
				}
			}
		}
		return desc;
	}

	@Override
	public void unlockLabels() {
		for (Shape s : symbols) {
			s.unlockLabels();
		}
	}

	@Override
	public double computeHeight() {
		double sw = getTop() - getBottom();
		double maxd = -Double.MAX_VALUE;
		for (Shape s : symbols) {
			// Scales each child's computeHeight by the group span over the child span and keeps
			// the largest: span 100, child span 50 and height 20 give 40. An empty group returns
			// -Double.MAX_VALUE.
			double s1 = s.computeHeight() * sw / (s.getTop() - s.getBottom());
			if (s1 > maxd) {
				maxd = s1;
			}
		}
		return maxd;
	}

	@Override
	public boolean anyHidden() {
		for (Shape s : symbols) {
			if (s.anyHidden()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isVisible() {
		// The group is visible only if every child is, so an empty group counts as visible.
		for (Shape s : symbols) {
			if (!s.isVisible()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public double getOffsetX() {
		// Chains through the plan, and children, whose plan is the group, add their own position
		// on top of this.
		return plan.getOffsetX() + posX;
	}

	@Override
	public double getOffsetY() {
		return plan.getOffsetY() + posY;
	}

	@Override
	public double getRotation() {
		// Uses only the plan's rotation; the group's own angle is not included.
		return plan.getRotation();
	}

}
