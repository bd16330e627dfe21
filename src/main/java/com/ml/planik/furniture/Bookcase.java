/*
 * Models a bookcase that can switch into a drawer-cabinet variant. applyLayout builds the 3D body
 * from boxes and rebuild draws the plan symbol; both depend on spacing and hasDrawers. spacing
 * goes out as an editor property in setComponents and comes back in collectComponents. It is
 * written by saveAttributes, read back in saveExtras and copied by linkTo. setDrawers resets
 * spacing to the variant's default, so it must run before any custom spacing is applied.
 */
package com.ml.planik.furniture;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.command.PlanController;
import com.ml.planik.model.Level;
import com.ml.planik.c.measure.Property;
import com.ml.planik.c.measure.ValueCodec;
import com.ml.planik.c.measure.ValueType;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Bookcase extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor origin = new Anchor();

	/**
	 * Target pitch of shelves or drawers. applyLayout divides the usable height by it and rounds,
	 * so the real pitch only approximates it. The editor range and saveExtras keep it at 4 or
	 * more.
	 */
	private double spacing = 30;

	public Bookcase(int mode) {
		super(mode);
	}
	/**
	 * Selects the drawer variant, which changes the title, the spacing label, the 3D fronts and
	 * the plan handle mark.
	 */
	private boolean hasDrawers;

	@Override
	public int getTitleRes() {
		return hasDrawers ? R.string.command_stuff_bookcase_drawers : R.string.command_stuff_bookcase;
	}

	@Override
	public void applyLayout(RenderContext sceneRenderer2, MatrixStack stack, double d) {		
		// Any base gap above zero drops the plinth, so plinth becomes 0 and the carcass starts at
		// the bottom.
		double plinth = (getBaseGap() > 0) ? 0 : 10;
		
		// baseStack keeps its sizes between render calls, so this width also serves the plinth,
		// back panel and bottom board until the side panels reset it.
		sceneRenderer2.baseStack.setSizeX(getWidth() - 2 - 2);
		if (plinth > 0) {

			// bottom
			sceneRenderer2.baseStack.setSizeZ(getHeight() - 10);
			sceneRenderer2.baseStack.setSizeY(plinth);
			sceneRenderer2.baseStack.setFaceVisibility(true, true, false, true, false, false);
			sceneRenderer2.baseStack.render(stack.duplicate().alignCorner(0, 0));
		}

		sceneRenderer2.baseStack.setSizeY(d - 2 - 2 - plinth);
		sceneRenderer2.baseStack.setSizeZ(0.5);
		sceneRenderer2.baseStack.setSideVisibility(true, false, false);
		sceneRenderer2.baseStack.render(stack.duplicate().alignBottom(0).alignFront(2));

		sceneRenderer2.baseStack.setSizeY(2);
		sceneRenderer2.baseStack.setSizeZ(getHeight());
		sceneRenderer2.baseStack.setSideVisibility(true, true, false);
		// Bottom board, 2 thick, raised by the plinth height.
		sceneRenderer2.baseStack.render(stack.duplicate().translate(0, -d / 2 + 1 + plinth, 0));
		
		

		sceneRenderer2.pathStack.setSizeX(getWidth() - 2 - 2);
		sceneRenderer2.pathStack.setSizeZ(getHeight());
		sceneRenderer2.pathStack.setSizeY(2);
		// The top board goes through pathStack, half its thickness below d / 2; the footprint is
		// switched back to baseStack before the sides.
		stack.setFootprint(sceneRenderer2.pathStack);
		sceneRenderer2.pathStack.render(stack.duplicate().translate(0, d / 2 - 1, 0));

		
		stack.setFootprint(sceneRenderer2.baseStack);
		sceneRenderer2.baseStack.setSizeY(d);
		sceneRenderer2.baseStack.setSizeX(2);
		sceneRenderer2.baseStack.setSizeZ(getHeight());
		sceneRenderer2.baseStack.setSideVisibility(true, true, true);
		sceneRenderer2.baseStack.render(stack.duplicate().translate(-getWidth() / 2 + 1, 0, 0));
		sceneRenderer2.baseStack.render(stack.duplicate().translate(getWidth() / 2 - 1, 0, 0));
		// shelves
		
		if (hasDrawers) {
			// drawers
			double openingH = (d - 2 - 2 - plinth - 0.2);
			// Drawer count is the rounded ratio, forced to at least one. For example, d = 200 with
			// a plinth gives openingH 185.8; spacing 15 then gives 12 drawers, each 185.8 / 12 -
			// 0.2 ≈ 15.28 tall.
			int sh =  (int) Math.round(openingH / spacing);
			if (sh == 0) {
				sh = 1;
			}
			double h = openingH / sh - 0.2;
			sceneRenderer2.baseStack.setSizeX(getWidth() - 2 - 2 - 0.4);
			sceneRenderer2.baseStack.setSizeY(h);
			sceneRenderer2.baseStack.setSizeZ(2);
			sceneRenderer2.baseStack.setSideVisibility(true, true, true);
			for (int i = 0; i < sh; ++i) {
				// Each front starts 2.2 in (the 2 board plus a 0.2 gap) and steps by the unrounded
				// pitch openingH / sh.
				sceneRenderer2.baseStack.render(stack.duplicate().alignTop(0).alignFront(i * openingH / sh + 2.2));
			}
			// kolecka
			sceneRenderer2.baseStack.setSizeX(10);
			sceneRenderer2.baseStack.setSizeY(0.5);
			sceneRenderer2.baseStack.setSizeZ(2);
			((RenderContext.DrawState) sceneRenderer2.baseStack).fillColor(0x888888);
			((RenderContext.DrawState) sceneRenderer2.baseStack).setFlag(false, 1);
			for (int i = 0; i < sh; ++i) {
				// One grey handle per drawer, placed h / 2 past the start of its front.
				sceneRenderer2.baseStack.render(stack.duplicate().alignTop(-2).alignFront(i * openingH / sh + 2.2 + h / 2));
			}
		} else {
			// shelf
			double remainingH = (d - 2 - plinth);
			// There is no minimum here: with sh of 0 or 1 the loop draws no shelf, otherwise sh -
			// 1 shelves split remainingH evenly. For example, d = 200, plinth 10, spacing 30 gives
			// 188 / 30 → 6, so 5 shelves about 31.3 apart.
			int sh =  (int) Math.round(remainingH / spacing);
			sceneRenderer2.baseStack.setSizeX(getWidth() - 2 - 2);
			sceneRenderer2.baseStack.setSizeY(2);
			sceneRenderer2.baseStack.setSizeZ(getHeight() - 0.5);
			sceneRenderer2.baseStack.setFaceVisibility(true, false, true, true, false, false);
			for (int i = 1; i < sh; ++i) {
				sceneRenderer2.baseStack.render(stack.duplicate().alignTop(0).alignFront(i * remainingH / sh));
			}
		}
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
		return 15;
	}

	@Override
	public void setComponents(ArrayList<Property> properties) {
		// Offered as a length limited to 4..9999 and labelled per variant; collectComponents
		// matches it by the same "spacing" name.
		Property p = new Property(ValueType.LENGTH, "spacing", spacing, hasDrawers ? R.string.command_stuff_bookcase_spacing_drawers : R.string.command_stuff_bookcase_spacing, new ValueCodec.DoubleRangeCodec(4, 9999));
		properties.add(p);
	}

	@Override
	public void collectComponents(List<Property> properties, Level level, PlanController controller) {
		for (Property p : properties) {
			if ("spacing".equals(p.name)) {
				spacing = (Double) p.value;
			}
		}
	}

	@Override
	public void saveAttributes(Map<String, String> attributes) {
		super.saveAttributes(attributes);
		attributes.put("spacing", GeometryUtils.formatDefault(spacing));
		// Stored as "1" or an empty string; saveExtras treats anything but "1" as no drawers.
		attributes.put("dr", hasDrawers ? "1" : "");
	}

	@Override
	protected void linkTo(Shape shape) {
		// Only another Bookcase passes on its settings; any other shape leaves this one unchanged.
		if (shape instanceof Bookcase) {
			Bookcase other = (Bookcase) shape;
			this.spacing = other.spacing;
			this.hasDrawers = other.hasDrawers;
		}
	}
	
	@Override
	protected void saveExtras(Map<String, String> attributes) {
		spacing = GeometryUtils.parseDoubleOrZero(attributes.get("spacing"));
		// Raises any parsed value below 4 to the editor's lower bound.
		if (spacing < 4) {
			spacing = 4;
		}
		hasDrawers = "1".equals(attributes.get("dr"));
	}

	public void setDrawers(boolean hasDrawers) {
		this.hasDrawers = hasDrawers;
		// Switching variant discards a custom spacing: 15 for drawers, 30 for shelves.
		spacing = hasDrawers ? 15 : 30;
	}

	@Override
	protected void rebuild() {
		// The outline is closed with closePath, then traced again with moveTo/lineTo back to
		// corner01 without closing.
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
		lineTo(corner01);

		if (hasDrawers) {
			// The drawer variant adds a three-segment bracket with the 0.5 argument. The second
			// argument is -5 then 5, and the fifth goes from 0 up to 2 and back.
			moveTo(offsetPoint(origin, -5, 0, 0.5, 0, 0, 1));
			lineTo(offsetPoint(origin, -5, 0, 0.5, 2, 0, 1));
			lineTo(offsetPoint(origin, 5, 0, 0.5, 2, 0, 1));
			lineTo(offsetPoint(origin, 5, 0, 0.5, 0, 0, 1));
		}
	}	
}
