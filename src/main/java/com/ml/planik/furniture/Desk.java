/*
 * Models a desk whose style picks the front: 0 gives two doors with a handle each, 1 gives one
 * door with a handle, and any other value gives only the carcass. applyLayout builds the 3D body
 * from baseStack and pathStack boxes and rebuild draws the matching plan symbol. style is written
 * by saveAttributes, read in saveExtras, copied by linkTo and set through setStyle with no range
 * check.
 */
package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

import java.util.Map;

public final class Desk extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor origin = new Anchor();

	/**
	 * Front layout selector; mirroring is allowed only for style 1, whose single handle sits
	 * off-centre.
	 */
	private int style;
	public Desk(int mode) {
		super(mode);
	}

	@Override
	public boolean canMirrorX() {
		return style == 1;
	}

	@Override
	public double computeTop() {
		return 200;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeHeight() {
		return 30;
	}

	@Override
	public void applyLayout(RenderContext sceneRenderer2, MatrixStack stack, double d) {
		
		// The plinth is dropped only when the base gap exceeds 1; the plinth box is still
		// rendered, with Y size 0 in that case.
		double plinth = (getBaseGap() > 1) ? 0 : 10;
		
		sceneRenderer2.baseStack.setSizeX(getWidth() - 2 - 2);		
		sceneRenderer2.baseStack.setSizeZ(getHeight() - 10);
		sceneRenderer2.baseStack.setSizeY(plinth);
		sceneRenderer2.baseStack.setFaceVisibility(true, true, false, true, false, false);
		sceneRenderer2.baseStack.render(stack.duplicate().alignCorner(0, 0));

		// bottom
		sceneRenderer2.baseStack.setSizeY(d - 2 - 2 - plinth);
		sceneRenderer2.baseStack.setSizeZ(0.5);
		sceneRenderer2.baseStack.setSideVisibility(true, false, false);
		sceneRenderer2.baseStack.render(stack.duplicate().alignBottom(0).alignFront(2));

		sceneRenderer2.baseStack.setSizeY(2);
		sceneRenderer2.baseStack.setSizeZ(getHeight());
		
		sceneRenderer2.baseStack.setSideVisibility(true, true, false);
		// Bottom board, 2 thick, at the plinth height; X still holds width - 4 from the first box.
		sceneRenderer2.baseStack.render(stack.duplicate().translate(0, -d / 2 + 1 + plinth, 0));
		
		sceneRenderer2.pathStack.setSizeX(getWidth() - 2 - 2);
		sceneRenderer2.pathStack.setSizeZ(getHeight());
		sceneRenderer2.pathStack.setSizeY(2);
		// The top board goes through pathStack; the footprint is switched back to baseStack for
		// the sides.
		stack.setFootprint(sceneRenderer2.pathStack);
		sceneRenderer2.pathStack.render(stack.duplicate().translate(0, d / 2 - 1, 0));

		stack.setFootprint(sceneRenderer2.baseStack);
		sceneRenderer2.baseStack.setSizeY(d);
		sceneRenderer2.baseStack.setSizeX(2);
		sceneRenderer2.baseStack.setSizeZ(getHeight());
		sceneRenderer2.baseStack.setSideVisibility(true, true, true);
		// Side panels, each 2 wide and the full d tall, centred 1 in from each edge.
		sceneRenderer2.baseStack.render(stack.duplicate().translate(-getWidth() / 2 + 1, 0, 0));
		sceneRenderer2.baseStack.render(stack.duplicate().translate(getWidth() / 2 - 1, 0, 0));

		// In both styles the doors are d - 4.4 - plinth tall, leaving 0.2 gaps inside the top and
		// bottom boards. For example, d = 75 with a plinth gives 60.6.
		if (style == 0) {
			// two fronts with handles
			sceneRenderer2.baseStack.setSizeY(d - 2 - 0.2 - 0.2 - 2 - plinth);
			// Two doors share width - 4.4 less a 0.2 seam. At width 120 each is 57.7, so 2.2 +
			// 57.7 + 0.2 + 57.7 + 2.2 = 120.
			sceneRenderer2.baseStack.setSizeX((getWidth() - 2 - 2 - 0.2 - 0.2) / 2 - 0.1);
			sceneRenderer2.baseStack.setSizeZ(2);
			sceneRenderer2.baseStack.render(stack.duplicate().alignLeft(2 + 0.2).alignFront(2 + 0.2).alignTop(0));
			sceneRenderer2.baseStack.render(stack.duplicate().alignRight(2 + 0.2).alignFront(2 + 0.2).alignTop(0));

			sceneRenderer2.baseStack.setSizeX(0.5);
			sceneRenderer2.baseStack.setSizeY(10);
			sceneRenderer2.baseStack.setSizeZ(2);

			((RenderContext.DrawState) sceneRenderer2.baseStack).fillColor(0x888888);
			((RenderContext.DrawState) sceneRenderer2.baseStack).setFlag(false, 1);
	
			// Grey 0.5 × 10 × 2 handles sit 5 either side of the seam, at getHeight() / 2 + 1 on
			// the third axis.
			sceneRenderer2.baseStack.render(stack.duplicate().translate(-5, 0, getHeight() / 2 + 1));
			sceneRenderer2.baseStack.render(stack.duplicate().translate(5, 0, getHeight() / 2 + 1));
		} else if (style == 1) {
			// one front with a handle
			sceneRenderer2.baseStack.setSizeY(d - 2 - 0.2 - 0.2 - 2 - plinth);
			// A single door spans the inner width less 0.2 on each side.
			sceneRenderer2.baseStack.setSizeX(getWidth() - 2 - 2 - 0.2 - 0.2);
			sceneRenderer2.baseStack.setSizeZ(2);
			sceneRenderer2.baseStack.render(stack.duplicate().alignLeft(2 + 0.2).alignFront(2 + 0.2).alignTop(0));

			sceneRenderer2.baseStack.setSizeX(0.5);
			sceneRenderer2.baseStack.setSizeY(10);
			sceneRenderer2.baseStack.setSizeZ(2);

			((RenderContext.DrawState) sceneRenderer2.baseStack).fillColor(0x888888);
			((RenderContext.DrawState) sceneRenderer2.baseStack).setFlag(false, 1);
	
			// The handle is aligned 6.2 from the left, so its side matters; this is the style
			// canMirrorX allows.
			sceneRenderer2.baseStack.render(stack.duplicate().alignLeft(3 + 0.2 + 3).alignTop(-2));
		}
	}
	
	@Override
	public void saveAttributes(Map<String, String> attributes) {
		super.saveAttributes(attributes);
		// Stored as an integer string under "style", the key saveExtras reads.
		attributes.put("style", GeometryUtils.intToString(style));
	}
	
	@Override
	protected void linkTo(Shape shape) {
		if (shape instanceof Desk) {
			// Only another Desk passes on its style.
			this.style = ((Desk) shape).style;
		}
	}

	@Override
	protected void saveExtras(Map<String, String> attributes) {
		style = GeometryUtils.parseIntOrZero(attributes.get("style"));
	}

	public void setStyle(int s) {
		// No range check: values other than 0 and 1 fall through both branches in applyLayout and
		// rebuild.
		style = s;
	}

	@Override
	protected void rebuild() {
		// The outer outline is closed, then the inner rectangle is traced again and closed.
		startPath(corner01, true);
		lineTo(corner11);
		lineTo(corner10);
		lineTo(corner00);
		closePath();

		// furniture inside
		moveTo(corner01);
		lineTo(corner11);
		lineTo(corner10);
		lineTo(corner00);
		closePath();
		// A line whose fourth argument runs from 0 to 1 at fifth argument -2, drawn for every
		// style.
		moveTo(offsetPoint(origin, 0, 0, 0, -2, 0, 1));
		lineTo(offsetPoint(origin, 0, 0, 1, -2, 0, 1));
		if (style == 0) {
			// Style 0 adds a short line with the 0.5 argument, fifth going -2 to 0. It also adds
			// two mirrored hooks whose second argument goes from 2 to 5 (and -2 to -5) once the
			// fifth reaches 2.
			moveTo(offsetPoint(origin, 0, 0, 0.5, -2, 0, 1));
			lineTo(offsetPoint(origin, 0, 0, 0.5, 0, 0, 1));

			moveTo(offsetPoint(origin, 2, 0, 0.5, 0, 0, 1));
			lineTo(offsetPoint(origin, 2, 0, 0.5, 2, 0, 1));
			lineTo(offsetPoint(origin, 5, 0, 0.5, 2, 0, 1));

			moveTo(offsetPoint(origin, -2, 0, 0.5, 0, 0, 1));
			lineTo(offsetPoint(origin, -2, 0, 0.5, 2, 0, 1));
			lineTo(offsetPoint(origin, -5, 0, 0.5, 2, 0, 1));
		} else if (style == 1) {
			// Style 1 draws one such hook with fourth argument 0.
			moveTo(offsetPoint(origin, 2, 0, 0, 0, 0, 1));
			lineTo(offsetPoint(origin, 2, 0, 0, 2, 0, 1));
			lineTo(offsetPoint(origin, 5, 0, 0, 2, 0, 1));
		}
	}
}
