/*
 * Draws a user-defined polygon from the vertex list in coords2 within a fixed flat height band; it
 * cannot be resized or rotated, and edits use a plain Snapper. A clone copies the source shape and
 * shifts it by the given offset before its geometry is recomputed.
 */
package com.ml.planik.furniture;

import com.ml.planik.attach.Snapper;
import com.ml.planik.model.Figure;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;

import java.util.Map;

/**
 * User polygon shape.
 */
public class PolygonShape extends ResizableFurniture {

	/** Scratch anchors of the symbol. */
	final Anchor anchor = new Anchor();

	private PolygonShape(int id, Figure f, PolygonShape copied, double dx, double dy) {
		super(id, copied, f);
		// The offset is applied after copying, and then invalidate and updateGeometry run so the
		// copy's state matches its new position.
		posX += dx;
		posY += dy;
		invalidate();
		updateGeometry();
	}

	public PolygonShape(Figure f, Map<String, String> attr, IdGenerator pl) {
		super(resolveId(attr, pl), f, 1, attr);
	}

	@Override
	public double computeTop() {
		return 250;
	}

	@Override
	public double computeBottom() {
		return 249;
	}

	@Override
	public double computeHeight() {
		return 0;
	}

	@Override
	public boolean canResize() {
		return false;
	}

	@Override
	protected boolean isEditable() {
		return true;
	}

	@Override
	public void reset() {
		refreshHandles();
		mirror();
	}

	@Override
	public boolean canRotate() {
		return false;
	}

	@Override
	public Snapper createEditAction(Model m, Level l, Handle handle) {
		return new Snapper();
	}
	
	@Override
	protected Shape cloneOn(Figure fig, double x, double y, IdGenerator pl) {
		return new PolygonShape(pl.next(), fig, this, x, y);
	}

	@Override
	public void saveAttributes(Map<String, String> out) {
		super.saveAttributes(out);
		out.put("name", "polygonshape");
	}

	@Override
	protected void rebuild() {
		int i;
		final int l = coords2.size() - 1;
		// coordinates are stored as consecutive x, y pairs
		addLine(pointAt(anchor, coords2.get(0), coords2.get(1)));
		// The extra i++ makes the step 2: with 6 values l is 5, so pairs (2,3) and (4,5) are
		// added, and an odd trailing value is never read.
		for (i = 2; i < l; i++) {
			addOutline(pointAt(anchor, coords2.get(i), coords2.get(i + 1)));
			i++;
		}
		finish();
	}

}
