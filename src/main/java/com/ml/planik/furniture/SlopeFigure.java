/*
 * Models a box whose top and bottom faces can be sloped by percentages that are edited in the
 * property panel and kept as string attributes. applyLayout moves pairs of corners of
 * RenderContext.pathStack by the clamped slopes. The fields keep the raw values, which are clamped
 * again on each read. collectComponents writes edits back and calls invalidate only when a slope
 * or the visibility flag changed, while linkTo and saveExtras fill the same three fields from
 * another figure or from the attribute map.
 */
package com.ml.planik.furniture;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.command.PlanController;
import com.ml.planik.model.Level;
import com.ml.planik.c.measure.Property;
import com.ml.planik.c.measure.ValueType;
import com.ml.planik.c.measure.ValueCodec.DoubleRangeCodec;
import com.ml.planik.c.measure.ValueCodec.NullCodec;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A rectangular/triangular slope.
 */
public class SlopeFigure extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor baseFrame = new Anchor(), sideFrame = new Anchor();

	/** The percentage of the opposite vs the adjacent. */
	private double slopeTop;
	
	/** The percentage of the opposite vs the adjacent. */
	private double slopeBottom;
	
	/** Whether to show a top view figure. */
	private boolean showSlope;

	/** Creates a new shape for this figure. */
	public SlopeFigure(int shapeId) {
		super(shapeId);
	}

	/**
	 * Caps a slope percent so the rise stays within the free extent: extent 200, offset 50 and
	 * height 100 give a cap of 150; smaller values pass unchanged.
	 */
	private double clampSlope(double slope) {
		return Math.min(slope, (getExtent() - getOffset()) / getHeight() * 100);
	}
	
	@Override
	public double computeHeight() {
		return 1;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeTop() {
		return 100;
	}

	@Override
	public void applyLayout(RenderContext r, MatrixStack s, double height) {
		s.setFootprint(r.pathStack);
		r.pathStack.setSizeX(getWidth());
		r.pathStack.setSizeY(height);
		r.pathStack.setSizeZ(getHeight());
		// A zero slope leaves the corners where the sizes placed them.
		if (slopeTop != 0) {
			// The top slope moves corners 2 and 3 down: 50 percent on height 80 gives -40.
			double slopeHeight = - clampSlope(slopeTop) * getHeight() / 100;
			r.pathStack.setCorner(0, slopeHeight, 0, 2);
			r.pathStack.setCorner(0, slopeHeight, 0, 3);
		}
		if (slopeBottom != 0) {
			// The bottom slope uses the opposite sign on corners 4 and 5.
			double slopeHeight = clampSlope(slopeBottom) * getHeight() / 100;
			r.pathStack.setCorner(0, slopeHeight, 0, 4);
			r.pathStack.setCorner(0, slopeHeight, 0, 5);
		}
		
		r.pathStack.render(s.duplicate());
	}

	@Override
	public void setComponents(ArrayList<Property> a) {
		// The panel shows the clamped slopes, editable from 0 to 10000 percent, and transparency
		// as a percentage of the stored fraction.
		a.add(new Property(ValueType.PERCENT, "slopeTop", Double.valueOf(clampSlope(slopeTop)), R.string.command_stuff_general_box_slope_top, new DoubleRangeCodec(0, 10000)));
		a.add(new Property(ValueType.PERCENT, "slopeBottom", Double.valueOf(clampSlope(slopeBottom)), R.string.command_stuff_general_box_slope_bottom, new DoubleRangeCodec(0, 10000)));
		a.add(new Property(ValueType.BOOL, "showSlope", Boolean.valueOf(showSlope), R.string.command_stuff_general_box_slope_visible, new NullCodec()));
		a.add(new Property(ValueType.PERCENT, "transparency", Double.valueOf(transparency * 100), R.string.props_transparency, new NullCodec()));
	}
	
	@Override
	public void collectComponents(List<Property> a, Level l, PlanController c) {
		boolean changed = false;
		for (Property p : a) {
			if ("slopeTop".equals(p.name)) {
				double o = ((Double) p.value).doubleValue();
				// A difference within isNearZero does not count as a change, but the new value is
				// stored either way.
				changed |= !GeometryUtils.isNearZero(o - slopeTop);
				slopeTop = o;
			} else if ("slopeBottom".equals(p.name)) {
				double o = ((Double) p.value).doubleValue();
				changed |= !GeometryUtils.isNearZero(o - slopeBottom);
				slopeBottom = o;
			} else if ("showSlope".equals(p.name)) {
				boolean o = (Boolean) p.value;
				changed |= showSlope != o;
				showSlope = o;
			} else if ("transparency".equals(p.name)) {
				// Transparency arrives as a percentage and is kept as a fraction in 0 to 0.9, so
				// 120 becomes 0.9; it never sets changed, so on its own it does not invalidate.
				double value = ((Double) p.value) / 100;
				if (value < 0) {
					value = 0;
				}
				if (value > 0.9) {
					value = 0.9;
				}
				transparency = value;
			}
		}
		if (changed) {
			invalidate();
		}
	}
	
	@Override
	public void saveAttributes(Map<String, String> a) {
		super.saveAttributes(a);
		a.put("slT", GeometryUtils.formatDefault(slopeTop));
		a.put("slB", GeometryUtils.formatDefault(slopeBottom));
		// showSlope is written as "1" or an empty string; only "1" reads back as true.
		a.put("slV", showSlope ? "1" : "");
	}

	@Override
	protected void linkTo(Shape sibling) {
		// Only another SlopeFigure passes on its slopes and visibility; any other sibling leaves
		// the fields as they were.
		if (sibling instanceof SlopeFigure) {
			SlopeFigure o = (SlopeFigure) sibling;
			slopeTop = o.slopeTop;
			slopeBottom = o.slopeBottom;
			showSlope = o.showSlope;
		}
	}

	@Override
	protected void saveExtras(Map<String, String> a) {
		// Reads the keys written by saveAttributes back into the fields, through parseDoubleOrZero
		// for the slopes.
		slopeTop = GeometryUtils.parseDoubleOrZero(a.get("slT"));
		slopeBottom = GeometryUtils.parseDoubleOrZero(a.get("slB"));
		showSlope = "1".equals(a.get("slV"));
	}
	
	@Override
	protected void rebuild() {
		// The four corners form the outline, added twice, the first time with the true flag, each
		// closed by finishFrame.
		addPanel(corner01, true);
		addEdge(corner11);
		addEdge(corner10);
		addEdge(corner00);
		finishFrame();

		addPanel(corner01);
		addEdge(corner11);
		addEdge(corner10);
		addEdge(corner00);
		finishFrame();

		// The arrow is a line down fraction 0.5 plus a head at most 10 wide each side and 15 long,
		// so a box 12 wide and 8 high gets a head 6 wide each side and 8 long.
		if (showSlope) {
			addPanel(anchor(baseFrame, 0, 0, 0.5, 0, 0, 1));
			addEdge(anchor(baseFrame, 0, 0, 0.5, 0, 0, 0));
			
			double offset = Math.min(getWidth() / 2, 10);
			double height = Math.min(getHeight(), 15);
			addPanel(anchor(sideFrame, -offset, 0, 0.5, height, 0, 0));
			addEdge(baseFrame);
			addEdge(anchor(sideFrame, offset, 0, 0.5, height, 0, 0));
		}
	}
}
