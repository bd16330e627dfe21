/*
 * Shapes an opening whose profile comes from four handle values: values 0 and 1 are the x inset
 * and y position of an upper bend, and values 2 and 3 those of a lower bend. rebuild draws that
 * profile, the band beyond value 1 and a chain of dimensions. getPaint turns the same points into
 * a cached clipper path, which createPainter draws into a cached renderer. applyLayout builds 3D
 * boxes from the same values, and invalidate empties both caches.
 */
package com.ml.planik.furniture;

import com.ml.planik.PolygonUtil;
import com.ml.planik.model.Level;
import com.ml.planik.model.Tool.ToolAction;
import com.ml.planik.model.PaintSource;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.dxf.DxfWriter;
import com.ml.planik.view.dxf.Renderer;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

public class SlidingWindow extends ScalableShape implements PaintSource {

	/** The fireplace proportions, kept as the handle values. */
	private final Values params = coords2;

	/** Scratch anchors of the symbol. */
	final Anchor anchorA = new Anchor(), anchorB = new Anchor();
	SlidingWindow(int id) {
		super(id, true);
	}
	@Override
	public double computeTop() {
		return 50;
	}
	@Override
	public double computeHeight() {
		return 95;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	/**
	 * Empty means stale; getPaint fills it lazily and invalidate clears it.
	 */
	private final de.lighti.clipper.Path handles = new de.lighti.clipper.Path();

	@Override
	public de.lighti.clipper.Path getPaint() {
		if (handles.isEmpty()) {
			updateGeometry();
			
			// The first two points sit 0.01 outside the edge at y fraction 0, and the ±0.01 x
			// offsets further on push the edge points at value 1 just past the sides.
			handles.add(PolygonUtil.toPointFromVector(place(anchorA, 0, 0, 0, -0.01, 0, 0)
					.getPosition()));
			handles.add(PolygonUtil.toPointFromVector(place(anchorA, 0, 0, 1, -0.01, 0, 0)
					.getPosition()));
			
			final double ladBlend = params.getValueAt(0);
			final double ladTop = params.getValueAt(1);
			final double ladBottom = params.getValueAt(3);
			final double winSpaceX1 = params.getValueAt(2);

			// The profile runs at fraction 1 with x offsets +0.01, -value 0 and -value 2, then at
			// fraction 0 with +value 2, +value 0 and -0.01.
			handles.add(PolygonUtil.toPointFromVector(place(anchorA, 0.01, 0, 1, ladTop, 0,
					0).getPosition()));
			handles.add(PolygonUtil.toPointFromVector(place(anchorA, -ladBlend, 0, 1, ladTop, 0, 0)
					.getPosition()));
			handles.add(PolygonUtil.toPointFromVector(place(anchorA, -winSpaceX1, 0, 1, ladBottom, 0, 0)
					.getPosition()));
			
			handles.add(PolygonUtil.toPointFromVector(place(anchorA, winSpaceX1, 0, 0, ladBottom, 0, 0)
					.getPosition()));
			handles.add(PolygonUtil.toPointFromVector(place(anchorA, ladBlend, 0, 0, ladTop, 0, 0).getPosition()));
			
			handles.add(PolygonUtil.toPointFromVector(place(anchorA, -0.01, 0, 0, ladTop, 0, 0)
					.getPosition()));
		}
		return handles;
	}

	@Override
	public int[] getDefaultColors() {
		return new int[] {
				0xffffff,
				0xcccccc,
		};
	}

	private com.ml.planik.view.dxf.Renderer cachedRenderer;

	@Override
	public com.ml.planik.view.dxf.Renderer createPainter(Canvas2 c) {
		// The renderer is built once with the first canvas; later calls redraw only when
		// isUpToDate fails for the given canvas.
		if (cachedRenderer == null) {
			cachedRenderer = new com.ml.planik.view.dxf.Renderer(c, 0, false, Canvas2.DrawLayer.WALLS);
		}
		if (cachedRenderer.isUpToDate(c)) {
			return cachedRenderer;
		}
		cachedRenderer.clearCache();
		PolygonUtil.drawPolygon(cachedRenderer, getPaint());
		return cachedRenderer;
	}

	@Override
	protected void setHandle(int handle, double x, double y) {
		// Clamps x into [1, width/2] and y into [1, height]; with width 80, x = 50 becomes 40.
		if (x < 1) {
			x = 1;
		}
		if (y < 1) {
			y = 1;
		}
		if (x > width / 2) {
			x = width / 2;
		}
		if (y > height) {
			y = height;
		}
		// Handle 0 keeps y at least 1 above value 3, and handle 1 keeps y at least 1 below value
		// 1. With value 3 = 20, dragging handle 0 to y = 15 ends at 21.
		if (handle == 0) {
			if (y < params.getValueAt(3) + 1)
				y = params.getValueAt(3) + 1;
		} else if (handle == 1) {
			if (y > params.getValueAt(1) - 1)
				y = params.getValueAt(1) - 1;
		}
		super.setHandle(handle, x, y);
	}

	@Override
	public void attachTo(Level level, ToolAction action) {
		// Each listed furniture edit clears the level outline; any other action leaves it alone.
		switch (action) {
		case MOVE_FURNITURE:
		case ROTATE_FURNITURE:
		case DELETE_FURNITURE:
		case CLONE_FURNITURE:
		case MIRROR:
		case RESIZE:
		case MOVE_FURNITURE_EDGE:
		case MOVE_FURNITURE_HANLE:
			level.clearOutline();
			break;
		default:
		}
	}

	@Override
	public void applyLayout(RenderContext r, MatrixStack matrixStack, double h) {
		// Sizes and faces persist on baseStack between addBox calls, so each change applies to
		// every later box until it is set again.
		matrixStack.setFootprint(r.baseStack);

		r.baseStack.setSizeX(getWidth());
		r.baseStack.setSizeZ(getHeight());
		r.baseStack.setSizeY(4.0);
		r.baseStack.addBox(matrixStack.duplicate().alignBack(0));
		((RenderContext.DrawState) r.baseStack).fillColor(get2(1));

		r.baseStack.setSizeX(getWidth() + 8);
		r.baseStack.setSizeZ(params.getValueAt(1) + 4);

		r.baseStack.addBox(matrixStack.duplicate().alignFront(0).alignBottom(0));
		// This is the depth inside two 4-thick layers: h = 20 gives 12, which is split below into
		// pieces 3 and 9 deep.
		double sectionWidth = h - 4 - 4;

		r.baseStack.setSizeX(getWidth());
		r.baseStack.setSizeY(sectionWidth);
		r.baseStack.setSizeZ(params.getValueAt(1));
		r.baseStack.setFaces(false, true, false, false, true, true);

		r.baseStack.addBox(matrixStack.duplicate().alignFront(4).alignBottom(0));
		r.baseStack.setSizeY(sectionWidth * 0.25);
		r.baseStack.setFaces(true, false, false, true, false, false);

		r.baseStack.addBox(matrixStack.duplicate().alignFront(4).alignBottom(0));
		r.baseStack.setSizeZ(params.getValueAt(3));
		r.baseStack.setSizeY(sectionWidth * 0.75);
		r.baseStack.setFaces(true, false, false, false, false, false);

		r.baseStack.addBox(matrixStack.duplicate().alignBack(4).alignBottom(0));
		r.baseStack.setSizeX(params.getValueAt(0));
		r.baseStack.setSizeZ(params.getValueAt(1) - params.getValueAt(3));
		r.baseStack.setFaces(true, false, false, false, false, true);

		// The left piece's vertices 5 and 7 move by value 2 minus value 0, and the right piece's
		// vertices 4 and 6 move by the negative. Value 0 = 10 and value 2 = 15 give +5 and -5.
		r.baseStack.moveVertex(params.getValueAt(2) - params.getValueAt(0), 0, 0, 5);
		r.baseStack.moveVertex(params.getValueAt(2) - params.getValueAt(0), 0, 0, 7);

		r.baseStack.addBox(matrixStack.duplicate().alignLeft(0).alignBack(4).alignBottom(params.getValueAt(3)));
		r.baseStack.setFaces(true, false, false, false, true, false);

		r.baseStack.moveVertex(0, 0, 0, 5);
		r.baseStack.moveVertex(0, 0, 0, 7);

		r.baseStack.moveVertex(params.getValueAt(0) - params.getValueAt(2), 0, 0, 4);
		r.baseStack.moveVertex(params.getValueAt(0) - params.getValueAt(2), 0, 0, 6);

		r.baseStack.addBox(matrixStack.duplicate().alignRight(0).alignBack(4).alignBottom(params.getValueAt(3)));
	}

	@Override
	public boolean intersects(BoundingBox bb) {
		// Tests only the area box, not the profile.
		return bb.intersectsBox(area);
	}

	@Override
	public OpeningView[] drawOverlay(Handle handle) {
		// Handle i is labelled by values 2i and 2i + 1, on connectors 1 and 3.
		return new OpeningView[] {
				new ValueLabels(connectors.get(1), false, handle.index * 2),
				new ValueLabels(connectors.get(3), false, handle.index * 2 + 1), };
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	protected void rebuild() {
		final double ladBlend = params.getValueAt(0);
		final double ladTop = params.getValueAt(1);
		final double winSpaceX1 = params.getValueAt(2);
		final double ladBottom = params.getValueAt(3);

		// outline
		beginPath(place(anchorA, ladBlend, 0, 0, ladTop, 0, 0), true);
		// From the upper bend at fraction 0, the closed outline goes down to the lower bend,
		// across to the mirrored bends at fraction 1, out to that edge at value 1, round both far
		// corners and back.
		lineTo(place(anchorA, winSpaceX1, 0, 0, ladBottom, 0, 0));
		lineTo(place(anchorA, -winSpaceX1, 0, 1, ladBottom, 0, 0));
		lineTo(place(anchorA, -ladBlend, 0, 1, ladTop, 0, 0));

		lineTo(place(anchorA, 0, 0, 1, ladTop, 0, 0));
		lineTo(corner11);
		lineTo(corner01);
		lineTo(place(anchorA, 0, 0, 0, ladTop, 0, 0));
		closePath();

		// opening
		beginPath(place(anchorA, 0, 0, 1, ladTop, 0, 0), false);
		// This path stays open and covers only the band from value 1 to the far corners.
		lineTo(corner11);
		lineTo(corner01);
		lineTo(place(anchorA, 0, 0, 0, ladTop, 0, 0));

		// Dimensions chain end to start by alternating anchorA and anchorB, so placing each new
		// end never overwrites the start being passed; anchorA still holds the left-edge point
		// placed just above. Reusing one anchor would hand the same point twice.
		addDimension(anchorA, place(anchorB, ladBlend, 0, 0, ladTop, 0, 0),
				-3, null, DxfWriter.LineStyle.SOLID, 0);
		addDimension(anchorB, place(anchorA, winSpaceX1, 0, 0, ladBottom, 0, 0),
				-3, null, DxfWriter.LineStyle.SOLID, 0);
		addDimension(anchorA, place(anchorB, -winSpaceX1, 0, 1, ladBottom, 0, 0),
				-3, null, DxfWriter.LineStyle.SOLID, 0);
		addDimension(anchorB, place(anchorA, -ladBlend, 0, 1, ladTop, 0, 0),
				-3, null, DxfWriter.LineStyle.SOLID, 0);
		addDimension(anchorA, place(anchorB, 0, 0, 1, ladTop, 0, 0),
				-3, null, DxfWriter.LineStyle.SOLID, 0);

	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Clearing handles makes the next getPaint rebuild the path; the renderer cache is cleared
		// as well.
		handles.clear();
		if (cachedRenderer != null)
			cachedRenderer.clearCache();
	}
}
