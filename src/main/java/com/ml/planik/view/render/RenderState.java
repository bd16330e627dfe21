/*
 * Gathers the per-level geometry that the scene builder clips against. The constructor collects
 * three things from a Level. Fixture cut paths go into clipSources. Fixture polygons go into
 * polygons. Wall paths of non-balcony rooms go into outlines. linkParent then moves a level's
 * fixture polygons into its parent's clip sources. getClipPath unions the sources once and caches
 * the result, so every linkParent call on a child must come before the parent's first getClipPath
 * call, or the cached union will lack those polygons. The flags, indices and bounds are written by
 * the builder thread, and finished is volatile so other threads see completion.
 */
package com.ml.planik.view.render;

import com.ml.planik.platform.Platform.VertexBuffer;
import com.ml.planik.model.Level;
import com.ml.planik.model.LinkGraph;
import com.ml.planik.model.Room;
import com.ml.planik.furniture.Fixture;
import com.ml.planik.furniture.Shape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * shared temporary rendering state across levels.
 *
 */
public class RenderState {

	/**
	 * Each fixture contributes its cached layer's render buffer if it has a cached layer,
	 * otherwise its polygon; child levels add theirs through linkParent.
	 */
	private final de.lighti.clipper.Paths clipSources = new de.lighti.clipper.Paths();
	private de.lighti.clipper.Paths clipCache;
	/**
	 * Holds the fixtures by id whose paths went into clipSources, including those donated by
	 * children; the builder resolves non-wall edge ids through this map.
	 */
	final Map<Integer, Shape> itemsByKey = new HashMap<>();
	/**
	 * Kept parallel to polygonItems: entry i of each comes from the same fixture, and both are
	 * cleared together once handed to a parent.
	 */
	private final de.lighti.clipper.Paths polygons = new de.lighti.clipper.Paths();
	private final List<Shape> polygonItems = new ArrayList<>();
	/**
	 * Starts with the non-balcony room wall paths; SceneBuilder2 later appends door hinge paths
	 * for doors that reach the ceiling plane.
	 */
	final de.lighti.clipper.Paths outlines = new de.lighti.clipper.Paths();
	final List<SceneBuilder.Mesh> wallNodes = new ArrayList<>();
	final List<SceneBuilder.Mesh> floorNodes = new ArrayList<>();
	/**
	 * Holds min and max pairs for x, y and z, each starting inverted so that the first value
	 * compared replaces both ends.
	 */
	final float[] bounds = new float[] { Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE,
			Float.MAX_VALUE, -Float.MAX_VALUE };
	boolean busy, cancelled;
	volatile boolean finished;
	int indexA, indexB, indexC;
	int drawMode;
	boolean built, outOfMemory;
	String errorTrace;
	RenderState parent;
	double offset;
	float minX, minY, minZ, maxX, maxY, maxZ;
	boolean showLabels;
	VertexBuffer texture;

	RenderState(boolean showDoorLabels, Level level) {
		this.showLabels = showDoorLabels;
		for (final Shape item : level.items.getAll()) {
			if (item instanceof Fixture) {
				final Fixture fix = (Fixture) item;
				final de.lighti.clipper.Path outline = fix.getPolygon();
				// A fixture with a null cut path still adds its outline to polygons, and the
				// reverse also holds, so the two lists can differ in size.
				final de.lighti.clipper.Path cut = fix.getCachedLayer() != null ? fix.getCachedLayer().getRenderBuffer() : outline;
				if (cut != null) {
					clipSources.add(cut);
					itemsByKey.put(item.getId(), item);
				}
				if (outline != null) {
					polygons.add(outline);
					polygonItems.add(item);
				}
			}
		}

		for (final Room room : level.rooms) {
			if (!room.isBalcony()) {
				outlines.add(room.buildWallPath(false));
			}
		}
	}

	/**
	 * Returns null when there are no sources, otherwise the union, built on the first call and
	 * reused on every later call.
	 */
	de.lighti.clipper.Paths getClipPath() {
		if (clipSources.isEmpty()) {
			return null;
		}
		if (clipCache == null) {
			final LinkGraph mergeGraph = new LinkGraph();
			mergeGraph.insertGraph(clipSources, de.lighti.clipper.Clipper.PolyType.SUBJECT);
			clipCache = new de.lighti.clipper.Paths();
			mergeGraph.unionWith(clipCache);
		}
		return clipCache;
	}

	void reset(final int mode) {
		drawMode = mode;
		busy = false;
		finished = false;
		built = false;
		indexA = 0;
	}

	/**
	 * Moves the polygons up only when a parent exists; afterwards getPolygons returns null, so a
	 * floor on this level falls back to its parent's clip path.
	 */
	void linkParent(RenderState parent, double offset) {
		this.parent = parent;
		this.offset = offset;
		if (parent != null && !polygons.isEmpty()) {
			parent.clipSources.addAll(polygons);
			for (Shape item : polygonItems) {
				parent.itemsByKey.put(item.getId(), item);
			}
			polygons.clear();
			polygonItems.clear();
		}
	}

	/**
	 * Strict comparisons: a point exactly on a face of the box counts as outside.
	 */
	boolean contains(float x, float y, float z) {
		return x > minX && x < maxX && y > minY && y < maxY &&
				z > minZ && z < maxZ;
	}

	de.lighti.clipper.Paths getPolygons() {
		return polygons.isEmpty() ? null : polygons;
	}

	/**
	 * Hidden only when a parent exists, has finished, and shows labels.
	 */
	public boolean isVisible() {
		final RenderState above = parent;
		return above == null || !above.finished || !above.showLabels;
	}

	/**
	 * Visible levels use indexA and hidden ones use indexB.
	 */
	int currentIndex() {
		return isVisible() ? indexA : indexB;
	}
}
