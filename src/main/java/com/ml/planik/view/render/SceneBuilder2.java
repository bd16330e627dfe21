/*
 * Builds the meshes of one level, usually on a worker thread through run. In order, build creates:
 * floors, segment walls and interior walls with their doors for each room; then ceilings and level
 * markings; then exterior faces along the merged room outline; then door meshes on segments, the
 * level section and fixture shapes. For levels with positive elevation it also adds faces from
 * state.offset up to the elevation and a downward-facing section clipped by the parent level.
 * Geometry is clipped using the parent RenderState's clip path, outlines and itemsByKey. The
 * result goes either into GPU-side buffers on the state or into an ObjExporter. state.cancelled is
 * polled throughout, and each early return leaves state.finished false.
 */
package com.ml.planik.view.render;

import android.opengl.Matrix;

import com.ml.planik.GeometryUtils;
import com.ml.planik.PolygonUtil;
import com.ml.planik.marking.MarkingEditor;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.LinkGraph;
import com.ml.planik.model.Marking;
import com.ml.planik.model.Model;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.model.furniture.DoorSwing;
import com.ml.planik.furniture.ParsedShape;
import com.ml.planik.furniture.Shape;
import com.ml.planik.view.BoundingBox;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the meshes of one level of the scene.
 */
public class SceneBuilder2 implements Runnable {

	private final MarkingEditor resources;
	private final Model model;
	private final Level plan;
	/**
	 * Holds the level's elevation, used as the vertical base of every horizontal plane and every
	 * wall edge.
	 */
	private final double scale;
	/**
	 * parentState is copied from state.parent here, so linkParent must already have run when the
	 * builder is constructed.
	 */
	private final RenderState state, parentState;
	private final ObjExporter overlay;
	private final boolean withOverlay;

	public SceneBuilder2(final Model model, final Level level, final RenderState state, final MarkingEditor resources,
			boolean withOverlay, ObjExporter overlay) {
		this.resources = resources;
		this.model = model;
		this.plan = level;
		this.scale = level.getElevation();
		this.state = state;
		this.parentState = state.parent;
		this.withOverlay = withOverlay;
		this.overlay = overlay;
	}

	/**
	 * Calls renderCallback.start up front, but renderCallback.finish only after a complete build,
	 * not after a cancellation return.
	 */
	private void build() {
		if (SceneRenderer.renderCallback != null) {
			SceneRenderer.renderCallback.start();
		}
		// Set when work begins, not when it ends; completion is signalled only by finished.
		state.built = true;
		final float[] matrix = new float[16];
		final float[] mat = new float[16];
		final float[] transform = new float[16];

		final SceneBuilder builder = new SceneBuilder(resources);
		final MatrixStack matrixStack = new MatrixStack();
		final MeshBuilder meshBuilder = new MeshBuilder(model, plan);
		final RenderContext parts = new RenderContext(builder.fillMesh, builder.glassMesh);
		final WallRenderer wallRenderer = new WallRenderer();

		// Section index 0 with an upward normal; it is filled later from the merged room polygons
		// minus state.outlines and is added only if it received vertices.
		final SceneBuilder.LevelSection below = new SceneBuilder.LevelSection(plan, 0);
		below.setColor(plan.getColor(0));
		below.setNormal(new float[] { 0, 1, 0 });

		// ROOMS & WALLS
		final de.lighti.clipper.Paths subjects = new de.lighti.clipper.Paths();
		final de.lighti.clipper.Paths clips = new de.lighti.clipper.Paths();
		// exterior wall faces are stored under the negated segment id
		final Map<Integer, SceneBuilder.Mesh> nodes = new HashMap<>();
		// Maps every segment id of every room, so signed edge ids from merged polygons can be
		// resolved back to a Wall2.
		final Map<Integer, Wall2> segments = new HashMap<>();
		for (final Room room : plan.rooms) {
			// This one path serves as the balcony clip, the floor outline and the ceiling outline.
			final de.lighti.clipper.Path outline = room.buildWallPath(true);
			if (room.isBalcony()) {
				clips.add(outline);
			} else {
				final de.lighti.clipper.Paths outlines = room.buildOutline();
				subjects.addAll(outlines);
			}

			final SceneBuilder.FloorPart floor = new SceneBuilder.FloorPart(room);
			floor.setColor(room.getColor(0));
			floor.setNormal(0, 1, 0);
			builder.addPart(floor);
			nodes.put(room.getId(), floor);
			for (final Wall2 seg : room.edges) {
				if (state.cancelled) {
					return;
				}
				segments.put(seg.getId(), seg);
				if (!room.isBalcony()) {
					// Balcony segments are still registered in segments but get no WallPart.
					Lighting.edgeTransform(seg.getX1(), seg.getY1(), seg.getX2(), seg.getY2(), matrix, scale);
					final SceneBuilder.WallPart wall = new SceneBuilder.WallPart(seg);
					wall.setMatrix(parts.lighting.getView(matrix));
					builder.addPart(wall);
					nodes.put(seg.getId(), wall);
					wall.appendOutlinePath(
							meshBuilder.buildTree(wall, null, seg, plan.getHeight(), 0, matrix), matrix, 0);
					final List<Marking> pieces = seg.collectPieces(false);
					// Painted areas are meshes of the view (its pickables); an export has no view.
					if (pieces != null && resources != null) {
						wall.addMarkings(pieces, resources.getViewTransform());
					}
				}
			}
			final SectionBuilder sections = new SectionBuilder(builder, plan, scale, meshBuilder);
			for (final Wall w : room.walls) {
				if (state.cancelled) {
					return;
				}
				final SceneBuilder.InteriorWallPart wallA = new SceneBuilder.InteriorWallPart(w, 0);
				builder.addPart(wallA);
				final SceneBuilder.InteriorWallPart wallB = new SceneBuilder.InteriorWallPart(w, 2);
				builder.addPart(wallB);
				// face A starts where the wall's openings are measured from, face B lies one thickness
				// behind it
				final double x0 = w.getStartX();
				final double y0 = w.getStartY();
				double h = w.getHeight();
				// A height near 0 or near the level height means a full-height wall; only such
				// walls add hinge outlines below.
				final boolean isLevelHeight = GeometryUtils.isNearZero(h) || GeometryUtils.isNearZero(h - plan.getHeight());
				if (isLevelHeight) {
					h = plan.getHeight();
				}
				Lighting.edgeTransform(x0, y0, x0 + w.getSizeX(), y0 + w.getSizeY(), matrix, scale);
				final de.lighti.clipper.PolyTree wallPath = meshBuilder.buildTree(wallA, wallB, w, h, Math.max(0.1, w.getThickness()),
						matrix);
				wallA.appendOutlinePath(wallPath, matrix, 0);
				// Face B sits one thickness behind face A, with a floor of 0.1, so a
				// zero-thickness wall still gets faces 0.1 apart.
				wallB.appendOutlinePath(wallPath, matrix, -(float) Math.max(0.1, w.getThickness()));
				sections.buildSections(w, below);

				for (final Door door : w.getItemIndex().items()) {
					if (state.cancelled) {
						return;
					}
					wallRenderer.drawDoor(parts, w, door, model, plan, matrix, builder.fillMesh,
							builder.glassMesh, wallA, wallB, floor);
					// The door must straddle the ceiling plane. For a level height of 250, a door
					// from 0 to 250 qualifies, while one from 0 to 210 does not.
					if (isLevelHeight && door.getTop() >= plan.getHeight()
							&& door.getBottom() <= plan.getHeight()) {
						final Door.Shape shape = door.getGeometry(model, plan);
						// Clearance is taken over the height from the door's bottom to the
						// ceiling, and the hinge path uses half of it.
						final double dw = door.getClearance(door.getWidth(),
								plan.getHeight() - door.getBottom());
						final de.lighti.clipper.Path poly = new de.lighti.clipper.Path();
						DoorSwing.drawHinge(poly, shape.inner, dw / 2);
						state.outlines.add(poly);
					}
				}

				final List<Marking> pieces = w.collectPieces(false);
				if (pieces != null && resources != null) {
					wallA.addMarkings(pieces, resources.getViewTransform());
					wallB.addMarkings(pieces, resources.getViewTransform());
				}
			}
			if (state.cancelled) {
				return;
			}
			// Maps plan coordinates onto the horizontal plane at the level's elevation: translate
			// up by scale, then rotate 90 degrees about X.
			Matrix.setIdentityM(matrix, 0);
			Matrix.translateM(matrix, 0, 0, (float) scale, 0f);
			Matrix.rotateM(matrix, 0, 90, 1f, 0f, 0f);

			// Prefers the parent's clip path. Without one, it uses this level's own fixture
			// polygons, which are non-null only if linkParent did not pass them upward.
			de.lighti.clipper.Paths clip = parentState == null ? null : parentState.getClipPath();
			if (clip == null) {
				clip = state.getPolygons();
			}
			if (clip == null) {
				MeshBuilder.buildPart(floor, outline, 0., matrix, true, parts.lighting);
				floor.appendOutline(outline, matrix, 0f);
			} else {
				final de.lighti.clipper.PolyTree intersection = PolygonUtil.subtractPath(outline, clip);
				MeshBuilder.buildPart(floor, null, intersection, 0., matrix, true, parts.lighting, 0.);
				floor.appendOutlinePath(intersection, matrix, 0f);
			}
			if (state.cancelled) {
				return;
			}
			final List<Marking> pieces = room.collectPieces(false);
			if (pieces != null && resources != null) {
				floor.addMarkings(pieces, resources.getViewTransform());
			}

			if (state.cancelled) {
				return;
			}
			if (!room.isBalcony() && !room.isHideCeiling()) {
				final SceneBuilder.CeilingPart ceiling = new SceneBuilder.CeilingPart(room);
				builder.addPart(ceiling);
				ceiling.setColor(room.getColor(1));
				ceiling.setNormal(0, -1, 0);
				Matrix.setIdentityM(matrix, 0);
				// Places the ceiling 0.001 below scale plus height, so it does not coincide with
				// the level section built at exactly that height.
				Matrix.translateM(matrix, 0, 0, (float) (scale + plan.getHeight() - 0.001), 0f);
				Matrix.rotateM(matrix, 0, 90, 1f, 0f, 0f);
				ceiling.freeze();
				// Clips by this level's own clip path, which includes polygons donated by child
				// levels.
				if (state.getClipPath() == null) {
					MeshBuilder.buildPart(ceiling, outline, 0., matrix, false, parts.lighting);
					ceiling.appendOutline(outline, matrix, 0f);
					if (room.getLoweredCeiling() != 0) {
						ceiling.appendOutline(outline, matrix, (float) room.getLoweredCeiling() - 0.001f);
					}
				} else {
					final de.lighti.clipper.PolyTree intersection = PolygonUtil.subtractPath(outline, state.getClipPath());
					MeshBuilder.buildPart(ceiling, null, intersection, 0., matrix, false, parts.lighting, 0.);
					ceiling.appendOutlinePath(intersection, matrix, 0f);
					if (room.getLoweredCeiling() != 0) {
						ceiling.appendOutlinePath(intersection, matrix, (float) room.getLoweredCeiling() - 0.001f);
					}
				}
				if (room.getLoweredCeiling() != 0) {
					ceiling.translate(0, (float) -room.getLoweredCeiling() + 0.001f, 0);
				}
			}
		}

		// All level-wide markings share one ColoredPart at floor height; the colour is set before
		// each marking is built.
		final List<Marking> pieces = plan.collectPieces(false);
		if (pieces != null) {
			Matrix.setIdentityM(matrix, 0);
			Matrix.translateM(matrix, 0, 0, (float) scale, 0f);
			Matrix.rotateM(matrix, 0, 90, 1f, 0f, 0f);
			final SceneBuilder.ColoredPart rmes = new SceneBuilder.ColoredPart();
			rmes.setNormal(0, 1, 0);
			builder.addPart(rmes);
			for (final Marking m : pieces) {
				rmes.setColor(m.color);
				MeshBuilder.buildPart(rmes, null, m.getPath(), 0., matrix, true, parts.lighting, -2.);
			}
		}

		if (state.cancelled) {
			return;
		}
		// FILL
		final LinkGraph mergeGraph = new LinkGraph();
		mergeGraph.insertGraph(subjects, de.lighti.clipper.Clipper.PolyType.SUBJECT);
		final de.lighti.clipper.Paths merged = mergeGraph.exportGraph();

		mergeGraph.insertGraph(clips, de.lighti.clipper.Clipper.PolyType.CLIP);
		final de.lighti.clipper.Paths totalPolygons = mergeGraph.importGraph();

		builder.fillMesh.setColor(0xDEE5C3);
		final double[] pb = new double[2];
		final double[] pa = new double[2];
		final Map<Integer, SceneBuilder.VertexPart> parsedWalls = new HashMap<>(128);
		for (final de.lighti.clipper.Path poly : totalPolygons) {
			// Starting a at the last vertex makes the first pass handle the closing edge, from the
			// last vertex to vertex 0.
			int a = poly.size() - 1;
			for (int b = 0; b < poly.size(); b++) {
				final de.lighti.clipper.Point.LongPoint ca = poly.get(b);
				final de.lighti.clipper.Point.LongPoint cb = poly.get(a);
				PolygonUtil.pointToArray(ca, pb);
				PolygonUtil.pointToArray(cb, pa);
				// The edge id is signed: its absolute value selects the segment and its sign
				// selects side 1 or 2. Edge 7 gives side 1 and is stored in nodes under -7; edge
				// -7 gives side 2 and is kept only in parsedWalls.
				final int edge = LinkGraph.endpointIndex(ca, cb);
				final Wall2 key = segments.get(Math.abs(edge));
				SceneBuilder.VertexPart wall = parsedWalls.get(edge);
				if (wall == null) {
					final int side = edge > 0 ? 1 : 2;
					wall = new SceneBuilder.ExteriorWallPart(key, side);
					wall.setColor(key.getColor(side));
					builder.addPart(wall);
					parsedWalls.put(edge, wall);
					if (edge > 0) {
						nodes.put(-edge, wall);
					}
				}
				meshBuilder.addEdge(pb[0], pb[1], pa[0], pa[1], plan.getHeight(), wall, scale);
				a = b;
				if (state.cancelled) {
					return;
				}
			}
		}
		// A second pass over segment doors, run after the exterior faces exist so doors can attach
		// to them through negated ids in nodes.
		for (final Room room : plan.rooms) {
			for (final Wall2 seg : room.edges) {
				Lighting.edgeTransform(seg.getX1(), seg.getY1(), seg.getX2(), seg.getY2(), matrix, scale);
				for (final Door door : seg.getItemIndex().items()) {
					if (state.cancelled) {
						return;
					}
					final Door.Shape shape = door.getGeometry(model, plan);
					final PlanPart part = shape.getPart();
					final boolean onSegment = part instanceof Wall2;
					SceneBuilder.Mesh wall = null;
					// The lookup order is: the door part's wall mesh, then its exterior face; then
					// the door wall's exterior face, then its wall mesh; and finally fillMesh.
					if (onSegment) {
						final int id = ((Wall2) part).getId();
						wall = nodes.get(id);
						if (wall == null) {
							wall = nodes.get(-id);
						}
					}
					if (wall == null && door.getWall() instanceof Wall2) {
						final int id = -((Wall2) door.getWall()).getId();
						wall = nodes.get(id);
						if (wall == null) {
							wall = nodes.get(-id);
						}
					}
					if (wall == null) {
						wall = builder.fillMesh;
						wall.setColor(0xDEE5C3);
					}
					// The segment mesh falls back from the segment's own wall to its exterior
					// face, then to the door part's exterior face, and finally to wall.
					SceneBuilder.Mesh segMesh = nodes.get(seg.getId());
					if (segMesh == null) {
						segMesh = nodes.get(-seg.getId());
					}
					if (segMesh == null) {
						if (onSegment) {
							segMesh = nodes.get(-((Wall2) part).getId());
						}
						if (segMesh == null) {
							segMesh = wall;
						}
					}
					wallRenderer.drawDoor(parts, seg, door, model, plan, matrix, builder.fillMesh,
							builder.glassMesh, segMesh, wall, nodes.get(room.getId()));
					// Unlike the interior-wall case, there is no full-height wall check here; only
					// the straddling of the ceiling plane counts.
					if (door.getTop() >= plan.getHeight()
							&& door.getBottom() <= plan.getHeight()) {
						final Door.Shape fix = door.getGeometry(model, plan);
						final double dw = door.getClearance(door.getWidth(),
								plan.getHeight() - door.getBottom());
						final de.lighti.clipper.Path poly = new de.lighti.clipper.Path();
						DoorSwing.drawHinge(poly, fix.inner, dw / 2);
						state.outlines.add(poly);
					}
				}
			}
		}
		if (state.cancelled) {
			return;
		}

		// The section lies at the level's top, covering the merged room area minus the wall
		// outlines and door hinge paths; it is built only when outlines exist.
		if (!state.outlines.isEmpty()) {
			Matrix.setIdentityM(matrix, 0);
			Matrix.translateM(matrix, 0, 0, (float) (scale + plan.getHeight()), 0f);
			Matrix.rotateM(matrix, 0, 90, 1f, 0F, 0f);
			final de.lighti.clipper.PolyTree difference = PolygonUtil.subtractPathsOrEmpty(totalPolygons, state.outlines);
			MeshBuilder.buildPart(below, null, difference, 0., matrix, true, parts.lighting, 0.);
			below.appendOutlinePath(difference, matrix, 0);
		}

		if (below.vertexCount() > 0) {
			builder.addPart(below);
		}

		{
			// Build shape elements
			Outline outline = new Outline();
			final List<Outline> clearSpace = new ArrayList<>();
			// Skips background and resizable shapes. Each shape hit by the current Outline moves
			// it into clearSpace and starts a new one, and the list becomes the openings of
			// pathStack.
			for (final Shape fix : plan.items.getAll()) {
				if (fix.isBackground() || fix.isResizable()) {
					continue;
				}
				if (fix.isHitBy(outline)) {
					clearSpace.add(outline);
					outline = new Outline();
					if (state.cancelled) {
						return;
					}
				}
			}
			parts.pathStack.setOpenings(clearSpace, scale);
		}
		((RenderContext.DrawState) parts.baseStack).setTarget(builder.fillMesh);
		((RenderContext.DrawState) parts.baseStack).setColor(1, 1, 1);
		// With matrix as identity, each shape's transform below is just its own translate and
		// rotate.
		Matrix.setIdentityM(matrix, 0);

		if (Options.enabled) {
			for (final Shape shape : plan.items.getAll()) {
				if (shape.isBackground() || shape.isResizable()) {
					continue;
				}
				if (state.cancelled) {
					return;
				}
				// The label key joins the definition text (for ParsedShape) or the shape name with
				// the id, and tags both the fill and glass meshes.
				final String key = (shape instanceof ParsedShape ? shape.definition : shape.getShapeName())
						+ shape.getId();
				builder.fillMesh.addLabel(key);
				builder.glassMesh.addLabel(key);
				parts.resetAll();
				final double cx = shape.getX();
				// The vertical centre is the midpoint of the shape's Z range plus the elevation,
				// while plan Y becomes scene Z. For bottom 0, top 80 and scale 300, cy is 340.
				final double cy = (shape.getBottomZ() + shape.getTopZ()) / 2 + scale;
				final double cz = shape.getY();
				Matrix.setIdentityM(mat, 0);
				Matrix.translateM(mat, 0, (float) cx, (float) cy, (float) cz);
				// The rotation is about the vertical axis, with the plan angle negated and
				// converted to degrees.
				Matrix.rotateM(mat, 0, (float) -Math.toDegrees(shape.getAngle()), 0f, 1f, 0f);
				Matrix.multiplyMM(transform, 0, matrix, 0, mat, 0);
				matrixStack.reset(transform, shape.getMarginX(), shape.getTopZ() - shape.getBottomZ(),
						shape.getMarginY(), plan.getHeight(), plan.getElevation());
				if (shape.isMirrorX()) {
					matrixStack.mirrorX();
				}
				if (shape.isMirrorY()) {
					matrixStack.mirrorZ();
				}
				((RenderContext.DrawState) parts.baseStack)
						.fillColor(shape.getType() > 0 ? shape.get(0) : 0xFFFFFF);
				((RenderContext.DrawState) parts.pathStack)
						.fillColor(shape.getType() > 0 ? shape.get(0) : 0xFFFFFF);
				((RenderContext.DrawState) parts.edgeRenderer)
						.fillColor(shape.getType() > 0 ? shape.get(0) : 0xFFFFFF);
				((RenderContext.DrawState) parts.wallMesh)
						.fillColor(shape.getType() > 0 ? shape.get(0) : 0xFFFFFF);
				matrixStack.push();
				matrixStack.setFootprint(parts.baseStack);
				shape.applyLayout(parts, matrixStack, shape.getTopZ() - shape.getBottomZ());
			}
		}

		// Runs only for levels with positive elevation.
		if (scale > 0) {
			final de.lighti.clipper.Paths parentClip = parentState == null ? null : parentState.getClipPath();
			final LinkGraph mergeGraph2 = new LinkGraph();
			// Here balconies are inserted as subjects, not clips, so clippedPoly covers rooms and
			// balconies together.
			mergeGraph2.insertGraph(merged, de.lighti.clipper.Clipper.PolyType.SUBJECT);
			mergeGraph2.insertGraph(clips, de.lighti.clipper.Clipper.PolyType.SUBJECT);
			final de.lighti.clipper.Paths clippedPoly = mergeGraph2.exportGraph();

			final de.lighti.clipper.Paths totalPolygons2;
			// When the parent has a clip path, it is inserted as clip and the resulting polygons
			// replace clippedPoly for the edge walk.
			if (parentClip != null) {
				mergeGraph2.insertGraph(parentClip, de.lighti.clipper.Clipper.PolyType.CLIP);
				totalPolygons2 = mergeGraph2.importGraph();
			} else {
				totalPolygons2 = clippedPoly;
			}
			{
				// parsedWalls is reused for a second set of faces, with sides 3 and 4 instead of 1
				// and 2.
				parsedWalls.clear();
				final int[] wallRef = new int[3];
				final Map<Integer, SceneBuilder.VertexPart> openings = new HashMap<>();
				for (final de.lighti.clipper.Path poly : totalPolygons2) {
					int a = poly.size() - 1;
					for (int b = 0; b < poly.size(); b++) {
						final de.lighti.clipper.Point.LongPoint ca = poly.get(b);
						final de.lighti.clipper.Point.LongPoint cb = poly.get(a);
						PolygonUtil.pointToArray(ca, pb);
						PolygonUtil.pointToArray(cb, pa);
						// wallRef[0] is the signed id used to find the segment or fixture,
						// wallRef[1] is the opening side before the 10 offset, and wallRef[2] is
						// the opening cache key.
						LinkGraph.fillEdgeInfo(ca, cb, wallRef);
						final Wall2 key = segments.get(Math.abs(wallRef[0]));
						SceneBuilder.VertexPart part;
						final boolean solid;
						if (key != null) {
							part = parsedWalls.get(wallRef[0]);
							if (part == null) {
								final int side = wallRef[0] > 0 ? 3 : 4;
								part = new SceneBuilder.ExteriorWallPart(key, side);
								part.setColor(key.getColor(side));
								builder.addPart(part);
								parsedWalls.put(wallRef[0], part);
							}
							solid = true;
						} else {
							// Ids that are not segments are looked up among the parent's clipped
							// fixtures. An unknown id gets the non-solid fill mesh; a known one
							// gets a solid FloorOpeningPart.
							final Shape conn = parentState == null ? null : parentState.itemsByKey.get(Math.abs(wallRef[0]));
							if (conn == null) {
								part = builder.fillMesh;
								part.setColor(0xDEE5C3);
								solid = false;
							} else {
								// Openings are cached by wallRef[2], apart from the walls (a wall's
								// id can equal it), and their side index is offset by 10.
								part = openings.get(wallRef[2]);
								if (part == null) {
									part = new SceneBuilder.FloorOpeningPart(conn, wallRef[1] + 10);
									part.setColor(conn.getColor(wallRef[1] + 10));
									builder.addPart(part);
									openings.put(wallRef[2], part);
								}
								solid = true;
							}
						}

						a = b;
						// Each edge starts at state.offset with a height of scale minus offset, so
						// it spans from the offset up to the elevation.
						meshBuilder.addEdge(pb[0], pb[1], pa[0], pa[1], state.offset, part, scale - state.offset,
								solid);
						if (state.cancelled) {
							return;
						}
					}
				}
			}

			// Section index 1 with a downward normal, placed at the elevation minus state.offset.
			final SceneBuilder.LevelSection topCeiling = new SceneBuilder.LevelSection(plan, 1);
			topCeiling.setColor(plan.getColor(1));
			topCeiling.setNormal(new float[] { 0, -1, 0 });
			Matrix.setIdentityM(matrix, 0);
			Matrix.translateM(matrix, 0, 0, (float) scale - (float) state.offset, 0f);
			Matrix.rotateM(matrix, 0, 90, 1f, 0f, 0f);
			final de.lighti.clipper.Paths exclusions = new de.lighti.clipper.Paths();

			de.lighti.clipper.Paths parentOutlines = null;
			if (parentState != null) {
				// Parent outlines are excluded only when the level's Y offset is 0; the parent's
				// clip path is excluded whenever the parent has one.
				if (plan.getYOffset() == 0) {
					parentOutlines = parentState.outlines;
					exclusions.addAll(parentOutlines);
				}
				final de.lighti.clipper.Paths outlines = parentState.getClipPath();
				if (outlines != null) {
					exclusions.addAll(outlines);
				}
			}
			final de.lighti.clipper.PolyTree intersection = PolygonUtil.subtractPathsOrEmpty(clippedPoly, exclusions);
			MeshBuilder.buildPart(topCeiling, null, intersection, 0., matrix, false, parts.lighting, 0.);
			topCeiling.appendOutlinePath(intersection, matrix, 0);

			builder.addPart(topCeiling);

			if (state.cancelled) {
				return;
			}

			// The parent's outlines, clipped to this level's polygons by clipToRegion with the
			// parent clip path, are added to baseMesh in a fixed orange colour.
			if (parentOutlines != null && !parentOutlines.isEmpty()) {
				builder.baseMesh.setColor(0xFF851C);
				builder.baseMesh.setNormal(new float[] { 0, -1, 0, });
				MeshBuilder.buildPart(builder.baseMesh, null,
						PolygonUtil.clipToRegion(parentOutlines, parentClip, clippedPoly),
						0., matrix, false, parts.lighting, 0.);
			}
		}

		// update dimensions
		final BoundingBox bbox = plan.getRoomViews();
		if (bbox != null) {
			// Bounds are scaled by 0.01, so a plan minimum X of 250 becomes 2.5. Plan Y maps to
			// scene Z, and elevation maps to scene Y.
			state.minX = (float) bbox.getMinX() * 0.01f;
			state.minY = (float) plan.getElevation() * 0.01f;
			state.minZ = (float) bbox.getMinY() * 0.01f;
			state.maxX = (float) (bbox.getMinX() + bbox.getWidth()) * 0.01f;
			state.maxY = (float) (plan.getElevation() + plan.getHeight()) * 0.01f;
			state.maxZ = (float) (bbox.getMinY() + bbox.getHeight()) * 0.01f;
		}

		// Without an exporter, meshes are turned into buffers on the state; with one, they are
		// written to it instead.
		if (overlay == null) {
			builder.buildBuffers(state);
		} else {
			builder.render(overlay, withOverlay);
		}
		state.finished = true;
		if (SceneRenderer.renderCallback != null) {
			SceneRenderer.renderCallback.finish();
		}
	}

	/**
	 * Exceptions leave their stack trace in errorTrace, and OutOfMemoryError sets outOfMemory; in
	 * both cases finished stays false.
	 */
	@Override
	public void run() {
		try {
			build();
		} catch (final Exception e) {
			e.printStackTrace();
			final StringWriter stringWriter = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			state.errorTrace = stringWriter.toString();
		} catch (final OutOfMemoryError e) {
			state.outOfMemory = true;
		}
	}
}
