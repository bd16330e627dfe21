/*
 * Records one change to the fill cells of one part of an area: fillCells holds the part's cells
 * after the change and borderCells the cells before it. undo sets fillCells on the area and has
 * the bound polygon redraw its holes from them; redo does the same with borderCells, and the
 * editor's stack calls redo to step back. resolve links the Boundable found under ownerId and
 * points every cell at it, and flush writes fillCells to the area with the fill flag set.
 */
package com.ml.planik.marking;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Boundable;
import com.ml.planik.model.XmlElement;
import com.ml.planik.platform.Platform.Renderer;
import com.ml.planik.view.render.SceneBuilder.Mesh;
import com.ml.planik.view.render.SceneBuilder.RoomPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Marking that changes the fill cells of an area.
 */
public class FillMarking extends Marking {
	private final List<com.ml.planik.model.Marking> borderCells;
	private List<com.ml.planik.model.Marking> fillCells;
	private RoomPart polygon;
	private Boundable area;

	/**
	 * Constructs a marking that keeps a reference to the area.
	 * 
	 * @param polygon
	 *            rendered shape of the area
	 * @param area
	 *            the marked area element
	 * @param polyId
	 *            ordinal of the marked part
	 * @param edges
	 *            cells of the area before this marking
	 */
	public FillMarking(final RoomPart polygon, final Boundable area, int polyId,
			final List<com.ml.planik.model.Marking> edges) {
		super(Kind.FILL, area.getId(), polyId);
		this.area = area;
		this.polygon = polygon;
		// Snapshot of the area's pieces at construction, taken for this part's ordinal and made
		// read-only.
		this.fillCells = Collections.unmodifiableList(com.ml.planik.model.Marking.copyBySubId(area.collectPieces(false),
				polyId));
		this.borderCells = edges;
	}

	/**
	 * Reverse of {@link #serialize}.
	 * 
	 * @see #serialize(boolean)
	 */
	FillMarking(final String value) {
		super(Kind.FILL, value);
		List<com.ml.planik.model.Marking> edges = null;
		if (payload.length() > 0) {
			final String[] d = payload.split(":");
			// The payload is a flat run of triples type:color:s. Type "1" goes to fillCells and
			// anything else to borderCells, so a token count that is not a multiple of three
			// throws. An empty payload leaves both lists null. Example: "1:a:b:0:c:d" yields one
			// fill cell and one border cell.
			for (int i = 0; i < d.length;) {
				final List<com.ml.planik.model.Marking> target;
				if ("1".equals(d[i++])) {
					if (fillCells == null) {
						fillCells = new ArrayList<com.ml.planik.model.Marking>();
					}
					target = fillCells;
				} else {
					if (edges == null) {
						edges = new ArrayList<com.ml.planik.model.Marking>();
					}
					target = edges;
				}
				// Arguments are evaluated left to right, so the color token is consumed before the
				// s token.
				target.add(new com.ml.planik.model.Marking(d[i++], d[i++], ordinal));
			}
		}
		this.borderCells = edges;
		this.payload = null;
	}

	private void appendCells(final StringBuilder target, final List<com.ml.planik.model.Marking> cells, final String type) {
		if (cells == null) {
			return;
		}
		Map<String, String> data = new HashMap<String, String>();
		for (final com.ml.planik.model.Marking cell : cells) {
			data.clear();
			cell.collectAttributes(data);

			String s = data.get("s");
			target.append(":");
			target.append(type);
			target.append(":");
			target.append(data.get("color"));
			target.append(":");
			// A blank s is written as "#" so every cell keeps three tokens and the payload splits
			// back into whole triples.
			target.append(GeometryUtils.isBlank(s) ? "#" : s);
		}
	}

	private void applyCells(List<com.ml.planik.model.Marking> cells, final boolean fill) {
		// Until resolve finds a Boundable under ownerId, cells cannot be applied and this is a
		// no-op.
		if (area == null) {
			return;
		}
		area.setPieces(com.ml.planik.model.Marking.copyBySubId(cells, ordinal), fill);
	}

	@Override
	public Marking resolve(Map<Integer, XmlElement> byIdentifier) {
		final XmlElement targetP = byIdentifier.get(ownerId);
		if (targetP != null) {
			if (targetP instanceof Boundable) {
				this.area = (Boundable) targetP;
				if (this.borderCells != null) {
					for (com.ml.planik.model.Marking e : this.borderCells) {
						e.setPlan(this.area);
					}
				}
				if (this.fillCells != null) {
					for (com.ml.planik.model.Marking e : this.fillCells) {
						e.setPlan(this.area);
					}
				}
			}
		}
		return this;
	}

	@Override
	public void flush() {
		applyCells(this.fillCells, true);
	}

	@Override
	void attach(Mesh shape, boolean redo, Renderer view) {
		// Meshes that are not RoomParts are ignored and polygon keeps its previous value.
		if (shape instanceof RoomPart) {
			this.polygon = (RoomPart) shape;
			if (redo) {
				applyCells(this.fillCells, false);
				this.polygon.addHoles(fillCells, view);
			}
		}
	}

	@Override
	void appendTo(final StringBuilder target, final boolean writeNew) {
		appendCells(target, fillCells, "1");
		if (!writeNew) {
			appendCells(target, borderCells, "0");
		}
	}

	@Override
	boolean undo(final Renderer view) {
		if (this.polygon == null) {
			return false;
		}
		applyCells(this.fillCells, false);
		this.polygon.addHoles(this.fillCells, view);
		return true;
	}

	@Override
	boolean redo(final Renderer view) {
		if (this.polygon == null) {
			return false;
		}
		applyCells(this.borderCells, false);
		this.polygon.addHoles(this.borderCells, view);
		return true;
	}
}
