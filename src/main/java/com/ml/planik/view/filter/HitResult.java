/*
 * Picks the one item of a plan level that lies under a pointer position, and builds the result
 * that pairs that item with the tools offered for it. findAt checks dimensions, label handles,
 * doors, corners, walls, edges, furniture, labels and rooms in turn. Each candidate within
 * tolerance goes to offer with a priority number, and offer keeps the highest priority, breaking
 * near-equal priorities by the smaller hit distance. The pointer action sets what a candidate
 * carries: no tool on MOVE, a drag or edit tool on PRESS, and the full command list from the for*
 * builders on CLICK. The running winner and a few scratch arrays are static fields shared by every
 * call, so findAt clears the winner first and reads it back at the end.
 */
package com.ml.planik.view.filter;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.Filter;
import com.ml.planik.command.AddOpeningAction;
import com.ml.planik.command.BalconyToggleCommand;
import com.ml.planik.command.BaseInteractiveAction;
import com.ml.planik.command.CloneDoorCommand;
import com.ml.planik.command.CloneFurnitureCommand;
import com.ml.planik.command.CloneOpeningCommand;
import com.ml.planik.command.CloneRoomCommand;
import com.ml.planik.command.CloneStuffCommand;
import com.ml.planik.command.CloneWallCommand;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.CopyTool;
import com.ml.planik.command.CutRoomCommand;
import com.ml.planik.command.DeleteCornerCommand;
import com.ml.planik.command.DeleteDimensionCommand;
import com.ml.planik.command.DeleteDoorCommand;
import com.ml.planik.command.DeleteEdgeCommand;
import com.ml.planik.command.DeleteFurnitureCommand;
import com.ml.planik.command.DeleteLabel;
import com.ml.planik.command.DeleteRoom;
import com.ml.planik.command.DeleteWall;
import com.ml.planik.command.DimensionAction;
import com.ml.planik.command.DragCommand;
import com.ml.planik.command.FurnitureRotateCommand;
import com.ml.planik.command.MoveDimensionAreaAction;
import com.ml.planik.command.PathMoveTool;
import com.ml.planik.command.ToggleCommand;
import com.ml.planik.command.AngleMeasureAction;
import com.ml.planik.command.DragTool;
import com.ml.planik.command.DrawPointCommand;
import com.ml.planik.command.FurnitureDragTool;
import com.ml.planik.command.FurnitureEdgeAction;
import com.ml.planik.command.FurniturePlaceTool;
import com.ml.planik.command.GroupCommand;
import com.ml.planik.command.LabelCommand;
import com.ml.planik.command.LabelHandleAction;
import com.ml.planik.command.LinePatternCommand;
import com.ml.planik.command.LockCommand;
import com.ml.planik.command.MeasureRoomCommand;
import com.ml.planik.command.MirrorCommand;
import com.ml.planik.command.MirrorRoomAction;
import com.ml.planik.command.MoveEdgeAction;
import com.ml.planik.command.NorthArrowCommand;
import com.ml.planik.command.PieceRotateCommand;
import com.ml.planik.command.PropertiesCommand;
import com.ml.planik.command.ResizeCorner;
import com.ml.planik.command.RoomLabelAction;
import com.ml.planik.command.SetPatternAction;
import com.ml.planik.command.SetPrimaryCommand;
import com.ml.planik.command.SetTitleCommand;
import com.ml.planik.command.SplitCommand;
import com.ml.planik.command.Tool;
import com.ml.planik.command.UngroupCommand;
import com.ml.planik.command.UnlockLabelCommand;
import com.ml.planik.command.UnlockLabelsCommand;
import com.ml.planik.command.WallSnapMoveTool;
import com.ml.planik.dimension.CornerHandle;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallOpening;
import com.ml.planik.furniture.Component;
import com.ml.planik.furniture.Line;
import com.ml.planik.furniture.Shape;
import com.ml.planik.furniture.SpringBase;
import com.ml.planik.furniture.SymbolGroup;
import com.ml.planik.label.ItemGroup;
import com.ml.planik.label.LabelItem;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.Toggleable;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.view.PointHolder;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.ViewSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hit results from clicking on model. Possible actions and the item are
 * available.
 */
public final class HitResult {
	/**
	 * Kind of pointer event; the switches in findAt handle only MOVE, PRESS and CLICK, so
	 * PRESS_CTRL and PRESS_SHIFT pass through them without offering anything.
	 */
	public enum PointerAction {
		MOVE, PRESS, PRESS_CTRL, PRESS_SHIFT, CLICK
	}
	/**
	 * Hit type. Tells what kind of item is at a place.
	 */
	public enum HitType {
		NOTHING,
		CORNER, 
		EDGE,
		DOOR, DOOREDGE,	
		DOORHANDLE, ROOM, ROOMROTATE, 
		LABEL, FURNITURE, FURNITURE_CORNER, FURNITURE_EDGE, 
		FURNITURE_HANDLE, WALL, WALL_CORNER,
		LABEL_HANDLE, GROUPING, COPY_COLOR,
		DRAWING, DRAWING_ANNOTATION, DRAWING_DIM, BACKGROUND, DRAWING_TRANSIT, DRAWING_POLYTHENE, DRAWING_DUCTING, MEASURING,
		DIM, DIM_POINT, DIM_LINE, DIM_LINE_POINT, DIM_SCOPE, DIM_BASE, DIM_LABEL, DIM_LEVEL,
		VERIFY_TAGS, ONLY_TOOLBAR
	}
	
	public static class ItemFilter {
		/**
		 * A shape inside a room is mapped to its plan, cast to Shape, so hits on room contents are
		 * reported against that owner; any other shape maps to itself.
		 */
		public Shape resolve(Shape s) {
			return s.isInRoom() ? (Shape) s.getPlan() : s;
		}
		
		public boolean accepts(CornerHandle handle) {
			return true;
		}

		/**
		 * By default symbol groups are left out of the plain FURNITURE hit test near the end of
		 * findAt.
		 */
		boolean allowsFurniture(Shape shape) {
			return !(shape instanceof SymbolGroup);
		}
	}

	/**
	 * Used by findAt whenever the caller passes a null item filter.
	 */
	private static final ItemFilter defaultFilter = new ItemFilter();

	/**
	 * distance of the hit
	 */
	public final double distance;
	/**
	 * type of hit
	 */
	public final HitType type;
	/** Same as {@link #type}. */
	public final HitType kind;
	/**
	 * hit object
	 */
	public final PointHolder handle;
	/**
	 * hit boundaries (say on drawing: wall, furniture, room, ...)
	 */
	public final com.ml.planik.model.Tool scope;
	/**
	 * exclusive flag of the hit
	 */
	public final boolean exclusive;
	/**
	 * possible actions on the item
	 */
	public final Tool actions[];
	
	/**
	 * Priority of the current winner as passed to offer, not its geometric distance; the final
	 * check in findAt reads it.
	 */
	private static double bestDistance;
	/**
	 * Current winner of findAt; cleared at the start of each call and returned, or dropped, at its
	 * end.
	 */
	private static HitResult best;
	/**
	 * One-element out-parameters filled by findHit and hitTest; each value is read right after the
	 * call that writes it, before the next call overwrites it.
	 */
	private static final double[] labelDistance = new double[1];
	private static final double[] labelT = new double[1];
	/**
	 * Scratch buffer filled by Connector.computeSnap; findAt reads entries 0 and 1 as the snap
	 * point's x and y.
	 */
	private static final double[] edgeCoords = new double[4];
	
	/**
	 * Builds a result with no handle and an explicit exclusive flag; the hit item is passed as the
	 * scope.
	 */
	private HitResult(double distance, HitType type, com.ml.planik.model.Tool scope, boolean exclusive, Tool... actions) {
		this(distance, type, null, scope, exclusive, actions);
	}
	
	/**
	 * Most common form: no handle, not exclusive, and the hit item passed as the scope.
	 */
	public HitResult(double distance, HitType type, com.ml.planik.model.Tool scope, Tool... actions) {
		this(distance, type, null, scope, false, actions);
	}
	
	/**
	 * The actions array is stored as given, so it can hold the null entries that several builders
	 * below put in; kind is always set equal to type.
	 */
	public HitResult(double distance, HitType type, PointHolder handle, com.ml.planik.model.Tool scope, boolean exclusive, Tool... actions) {
		this.distance = distance;
		this.type = type;
		this.kind = type;
		this.handle = handle;
		this.scope = scope;
		this.exclusive = exclusive;
		this.actions = actions;
	}

	/**
	 * Command set for a clicked dimension: delete, clone, move its area, and toggles for structure
	 * and for doors.
	 */
	public static HitResult forDimension(final Dimension dim, double distance) {
		return new HitResult(distance, HitType.DIM, dim, new DeleteDimensionCommand(dim), new CloneStuffCommand(dim), new MoveDimensionAreaAction(dim),
				new ToggleCommand(dim, ToggleCommand.ToggleKind.STRUCTURE),
				new ToggleCommand(dim, ToggleCommand.ToggleKind.DOORS));
	}
	
	/**
	 * Find the item that is at position (x,y). If multiple items could be found
	 * only the one with best priority is returned.
	 * 
	 * @param model
	 * @param level
	 * @param position
	 *            point to test
	 * @param radius
	 *            selection tolerance
	 * @return hit result or null, if nothing is hit
	 */
	public static HitResult findAt(final Model model, Level level, final Position position, double radius, final Viewport viewport,
			PointerAction pointer, boolean findLabels, com.ml.planik.model.Tool scope, ElementFilter filter, ItemFilter itemFilter) {
		// Without a level there is nothing to test, and no winner is touched.
		if (level == null) {
			return null;
		}
		if (itemFilter == null) {
			itemFilter = defaultFilter;
		}
		// Clears the previous call's winner; bestDistance needs no reset because offer accepts any
		// first candidate while best is null.
		best = null;
		// Squared tolerance; distances below are compared against it, so radius 3 gives a limit of
		// 9.
		final double edgeLimit = radius * radius;
		
		// Dimensions
		if (ViewSettings.showGrid && (filter.accepts(HitType.DIM) || filter.accepts(HitType.DIM_SCOPE)
				|| filter.accepts(HitType.DIM_POINT) || filter.accepts(HitType.DIM_LABEL))) {
			// Dimensions are tested only while the grid setting is on and at least one dimension
			// type is accepted; a non-null scope limits the scan to that one dimension.
			for (final Dimension d: level.dimensions) {
				if (scope != null && d != scope) {
					continue;
				}
				if (filter.accepts(HitType.DIM_POINT)) {
					// Endpoint hits rank 30000, above the dimension line's 20000, so a press near
					// an end drags that endpoint instead of picking the line.
					double dist = d.sideA.distanceTo(position);
					if (dist < edgeLimit) {
						switch (pointer) {
						case MOVE:
							offer(30000, new HitResult(dist, HitType.DIM_POINT, d.sideA));
							break;
						case PRESS:
							offer(30000, new HitResult(dist, HitType.DIM_POINT, d.sideA, new DragTool(d.sideA)));
							break;
						case CLICK:
							offer(30000, forDimension(d, dist));
							break;
						}
					}
					dist = d.sideB.distanceTo(position);
					if (dist < edgeLimit) {
						switch (pointer) {
						case MOVE:
							offer(30000, new HitResult(dist, HitType.DIM_POINT, d.sideB));
							break;
						case PRESS:
							offer(30000, new HitResult(dist, HitType.DIM_POINT, d.sideB, new DragTool(d.sideB)));
							break;
						case CLICK:
							offer(30000, forDimension(d, dist));
							break;
						}
					}
				}
				if (filter.accepts(HitType.DIM_LINE)) {
					double dist = d.anchorA.measureDistance(position);
					if (dist < edgeLimit) {
						switch (pointer) {
						case MOVE:
							offer(20000, new HitResult(dist, HitType.DIM, d));
							break;
						case PRESS:
							// The press position is handed to the action as its start point.
							offer(20000, new HitResult(dist, HitType.DIM, d, new DimensionAction(d, position.x, position.y)));
							break;
						case CLICK:
							offer(20000, forDimension(d, dist));
							break;
						}
					}
				}
				// The secondary anchor is tested only when the item filter accepts it; it is
				// offered on MOVE and PRESS without any tool, and a CLICK offers nothing here.
				if (filter.accepts(HitType.DIM_SCOPE) && itemFilter.accepts(d.anchorB)) {
					double dist = d.anchorB.measureDistance(position);
					if (dist < edgeLimit) {
						switch (pointer) {
						case MOVE:
							offer(20000, new HitResult(dist, HitType.DIM_SCOPE, d.anchorB));
							break;
						case PRESS:
							offer(20000, new HitResult(dist, HitType.DIM_SCOPE, d.anchorB));
							break;
						}
					}
				}
				if (filter.accepts(HitType.DIM_LINE_POINT)) {
					// Near either end of the primary anchor the hit outranks the line itself,
					// 30000 against 20000, and a press starts an edge move.
					double dist = d.anchorA.distanceToEndpoints(position);
					if (dist < edgeLimit) {
						switch (pointer) {
						case MOVE:
							offer(30000, new HitResult(dist, HitType.DIM_LINE_POINT, d.anchorA));
							break;
						case PRESS:
							offer(30000, new HitResult(dist, HitType.DIM_LINE_POINT, d.anchorA, new MoveEdgeAction(d.anchorA)));
							break;
						case CLICK:
							offer(30000, forDimension(d, dist));
							break;
						}
					}
				}
				if (filter.accepts(HitType.DIM_LABEL)) {
					// findHit fills labelDistance with the value used as priority and labelT with
					// the value stored as the result's distance; a PRESS offers nothing for
					// dimension labels.
					WallOpening opening = d.findHit(position, labelDistance, labelT, edgeLimit, false);
					if (opening != null) {
						switch (pointer) {
						case MOVE:
							offer(labelDistance[0], new HitResult(labelT[0], HitType.DIM_LABEL, opening));
							break;
						case CLICK:
							offer(labelDistance[0], new HitResult(labelT[0], HitType.DIM_LABEL, opening));
							break;
						}
					}
				}
			}
		}
		
		// dimensions
		if (model.getFurnitureItems() != null && filter.accepts(HitType.DIM_LABEL)) {
			// Dimensions of furniture items are checked whatever the grid setting and scope, and
			// on CLICK their label hit is marked exclusive, unlike the level's dimensions above.
			for (Dimension d: model.getFurnitureItems()) {
				WallOpening opening = d.findHit(position, labelDistance, labelT, edgeLimit, false);
				if (opening != null) {
					switch (pointer) {
					case MOVE:
						offer(labelDistance[0], new HitResult(labelT[0], HitType.DIM_LABEL, opening));
						break;
					case CLICK:
						offer(labelDistance[0], new HitResult(labelT[0], HitType.DIM_LABEL, opening, true));
						break;
					}
				}
			}
		}
		
		// labels

		if (filter.accepts(HitType.LABEL_HANDLE)) {
			// Label handles of every room, every item and the level's own labels; each group gives
			// at most one result, the first handle within tolerance.
			for (Room room: level.rooms) {
				HitResult ret = forLabelHandle(room, position, edgeLimit, pointer, scope);
				if (ret != null)
					offer(30000, ret);
			}
			for (Shape item: level.items.getAll()) {
				HitResult ret = forLabelHandle(item, position, edgeLimit, pointer, scope);
				if (ret != null)
					offer(30000, ret);
			}
			HitResult ret = forLabelHandle(level.labels, position, edgeLimit, pointer, scope);
			if (ret != null)
				offer(30000, ret);
		}
		
		// door edges

		if (filter.accepts(HitType.DOOREDGE)) {
			// applyTo calls matches for the doors in the item observer; matches returns false on
			// every path and does its work through the offer it makes.
			new Filter<Door>() {
				@Override
				public boolean matches(Door item) {
					Door.Shape geo = item.getGeometry(model, level);
					if (!viewport.isVisible(geo.bounds))
						return false;
					// Starts at the tolerance so only a sash nearer than it is picked; the nearer
					// of the two sashes wins, and sash A is kept when both are equally near.
					double dist = edgeLimit;
					Door.Sash hit = null;
					Door.Sash o = geo.getSashA();
					double d = o.getLeafPoint(position);
					if (d < dist) {
						dist = d;
						hit = o;
					}
					o = geo.getSashB();
					d = o.getLeafPoint(position);
					if (d < dist) {
						dist = d;
						hit = o;
					}
					if (hit != null && matchesScope(hit, scope)) {
						switch (pointer) {
						case MOVE:
							offer(20002, new HitResult(dist, HitType.DOOREDGE, hit));
							break;
						case PRESS:
							// A size-locked door offers no sash drag on press.
							if (!item.isSizeLocked()) {
								offer(20002, new HitResult(dist, HitType.DOOREDGE, hit, new PathMoveTool(hit)));
							}
							break;
						case CLICK:
							offer(20002, forDoor(item, dist));
							break;
						}
					}
					return false;
				}
			}.applyTo(level.itemObserver);
		}
		
		// corners

		if (filter.accepts(HitType.CORNER)) {
			// Rooms whose bounds the viewport does not show are skipped; each room edge
			// contributes its end corner.
			for (Room room : level.rooms) {
				if (!viewport.isVisible(room.getBounds(model, level)))
					continue;
				for (Wall2 wall: room.edges) {
					// angle holds the squared distance from the pointer to the edge's end corner
					// and is compared against the squared tolerance.
					double angle = GeometryUtils.squaredDistance(position.x, position.y, wall.end.posX, wall.end.posY);
					if (angle < edgeLimit) {
						Corner hit = wall.end;
						if (matchesScope(hit, scope)) {
							switch (pointer) {
							case MOVE:
								offer(30000, new HitResult(angle, HitType.CORNER, hit));
								break;
							case PRESS:
								// A press offers the angle measurement only when isSolved is
								// false; otherwise the press offers nothing for this corner.
								if (!hit.isSolved()) {
									offer(30000, new HitResult(angle, HitType.CORNER, hit, new AngleMeasureAction(hit)));
								}
								break;
							case CLICK:
								offer(30000, forCorner(hit, angle));
								break;
							}
						}
					}
				}
			}
		}
		
		// Copy of the squared tolerance, passed to findPlacement and used for the rotation handle
		// test.
		double edgeLimit2 = edgeLimit;
		{
			// The rotation handle exists only while a room with unlocked rotation is the scope and the pointer
			// is pressed.
			if (scope != null && (scope instanceof Room) && pointer == PointerAction.PRESS) {
				Room r = (Room) scope;
				if (!r.isRotationLocked()) {
					// rotation handle of the selected room
					double[] pt = r.findPlacement(edgeLimit2);
					// findPlacement returns the handle position, x at index 0 and y at index 1;
					// the handle is hit when its squared distance to the pointer is below the
					// tolerance.
					double dx = pt[0] - position.x;
					double dy = pt[1] - position.y;
					double d2 = dx * dx + dy * dy;
					if (d2 < edgeLimit2) {
						offer(30000, new HitResult(d2, HitType.ROOMROTATE, r, new NorthArrowCommand(r, position)));
					}
				}
			}
		}
		// windows/doors

		if (filter.accepts(HitType.DOOR)) {
			new Filter<Door>() {
				@Override
				public boolean matches(Door item) {
					if (!matchesScope(item, scope))
						return false;
					Door.Shape geometry = item.getGeometry(model, level);
					if (!viewport.isVisible(geometry.bounds)) {
						return false;
					}
					double dist = geometry.distanceTo(position, edgeLimit);
					// A positive distance ranks 20001, just above walls and edges at 20000; zero
					// or less ranks only 10002, which still beats rooms at 10000 and wall
					// interiors at 10001.
					int offer;
					if (dist > 0) {
						offer = 20001; 
					} else {
						offer = 10002;
					}
					if (dist < edgeLimit) {
						switch (pointer) {
						case MOVE:
							offer(offer, new HitResult(dist, HitType.DOOR, item));
							break;
						case PRESS:
							// A move-locked door offers nothing on press, so a lower-ranked item
							// under it can still win.
							if (!item.isMoveLocked()) {
								offer(offer, new HitResult(dist, HitType.DOOR, item, new WallSnapMoveTool(item, position)));
							}
							break;
						case CLICK:
							offer(offer, forDoor(item, dist));
							break;
						}
					}
					return false;
				}
			}.applyTo(level.itemObserver);
		}
		
		if (filter.accepts(HitType.DOORHANDLE)) {
			// This pass keeps only the single nearest door handle across all doors: matches
			// records the nearest so far, and onUpdate offers that one if it is within tolerance
			// and scope.
			new Filter<Door>() {
				Door door = null;
				SpringBase.SpringHandler handle = null;
				double doorDist = Double.MAX_VALUE;
				@Override
				public boolean matches(Door item) {
					Door.Shape shape = item.getGeometry(model, level);
					// Empty shapes and shapes whose impl is not valid are skipped and never become
					// the nearest handle.
					if (!shape.isEmpty() && shape.impl.isValid()) {
						double d = GeometryUtils.pointDistance(shape.impl.getShape(), position);
						if (d < doorDist) {
							door = item;
							handle = shape.impl.handler;
							doorDist = d;
						}
					}
					return false;
				}
				@Override
				public void onUpdate() {
					if (doorDist < edgeLimit && door != null && matchesScope(handle, scope)) {
						switch (pointer) {
						case MOVE:
							offer(30000, new HitResult(doorDist, HitType.DOORHANDLE, handle));
							break;
						case PRESS:
							offer(30000, new HitResult(doorDist, HitType.DOORHANDLE, handle, new ResizeCorner(door)));
							break;
						case CLICK:
							offer(30000, forDoor(door, doorDist));
							break;
						}
					}
				}
			}.applyTo(level.itemObserver);
		}
		
		// walls
		
		if (filter.accepts(HitType.WALL) || filter.accepts(HitType.WALL_CORNER)) {
			for (Room room : level.rooms) {
				for (Wall wall: room.walls) {
					if (!viewport.isVisible(wall.getBounds(model, level)))
						continue;
					
					// look if near to one of wall's endpoints
					if (filter.accepts(HitType.WALL_CORNER) && (!wall.isMoveLocked() || !wall.isRotationLocked())) {
						// Wall corners are tested only while the wall can still move or rotate; a
						// hit ranks 30000 and a press starts a drag of that corner.
						for (Wall.Corner hit: wall.corners) {
							double angle = GeometryUtils.squaredDistance(position.x, position.y, hit.getX(), hit.getY());
							if (angle < edgeLimit) {
								if (matchesScope(hit, scope)) {
									switch (pointer) {
									case MOVE:
										offer(30000, new HitResult(angle, HitType.WALL_CORNER, hit));
										break;
									case PRESS:
										offer(30000, new HitResult(angle, HitType.WALL_CORNER, hit, new DragCommand(wall, hit)));
										break;
									}
								}
							}
						}
					}
					
					// click on wall?
					if (filter.accepts(HitType.WALL)) {
						boolean clicked = false;
						int ret = 0;
						// Walks the outline as pairs (j, i), starting with the closing edge from
						// the last corner to the first; for corners A, B, C it checks C-A, then
						// A-B, then B-C.
						for (int j = wall.corners.length - 1, i = 0; i < wall.corners.length; j = i++) {
							if (GeometryUtils.distanceToSegmentClamped(
									position.x, position.y,
									wall.corners[j].getX(), wall.corners[j].getY(),
									wall.corners[i].getX(), wall.corners[i].getY()) < edgeLimit) {
								clicked = true;
								// Lying on the outline ranks 20000; lying only inside ranks 10001,
								// one above a room's 10000, so the wall body wins over the room
								// around it.
								ret = 20000;
								break;
							}
						}
						if (!clicked && wall.containsPoint(position.x, position.y)) {
							clicked = true;
							ret = 10001;
						}
						
						if (clicked && matchesScope(wall, scope)) {
							switch (pointer) {
							case MOVE:
								// Wall hits carry distance 0, so at equal priority they replace an
								// earlier hit with a larger distance.
								offer(ret, new HitResult(0, HitType.WALL, wall));
								break;
							case PRESS:
								if (!wall.isLocked()) {
									offer(ret,  new HitResult(0, HitType.WALL, wall, new DrawPointCommand(wall, position.x, position.y)));
								}
								break;
							case CLICK:
								offer(ret, forWall(wall));
								break;
							}
						}
					}
				}
			}
		}

		// The third argument starts the best offset value at Double.MAX_VALUE, so the first edge
		// within tolerance replaces it.
		Position hit = new Position(0, 0, Double.MAX_VALUE);
		
		Wall2 handle = null;
		if (filter.accepts(HitType.EDGE)) {
			for (Wall2 e: level.iterateWalls()) {
				Position pos = e.offsetPoint(position, true);
				// Keeps the edge with the smallest offset value below the tolerance; a null offset
				// point skips the edge.
				if (pos != null && pos.angle < hit.angle && pos.angle < edgeLimit) {
					handle = e;
					hit = pos;
				}
				// With a scope set, each unlocked in-scope edge also exposes its drag handle on
				// PRESS at 30000, above the edge body's 20000.
				if (scope != null && !e.isLocked() && matchesScope(e, scope)) {
					if (pointer == PointerAction.PRESS) {
						double d = e.handle.distanceToSnap(position);
						if (d < edgeLimit) {
							offer(30000, new HitResult(d, HitType.EDGE, e, new FurnitureDragTool(e, true, position)));
						}
					}
				}
			}
		}
		// The nearest edge found in the loop is offered once here, at priority 20000.
		if (handle != null && matchesScope(handle, scope)) {
			switch (pointer) {
			case MOVE:
				offer(20000, new HitResult(hit.angle, HitType.EDGE, handle));
				break;
			case PRESS:
				if (!handle.isLocked()) {
					offer(20000, new HitResult(hit.angle, HitType.EDGE, handle, new FurnitureDragTool(handle)));
				}
				break;
			case CLICK:
				// On click a position handle is made at the hit point, and the split command
				// receives that point.
				PointHolder point = handle.createPositionHandle(hit);
				offer(20000, new HitResult(hit.angle, HitType.EDGE, point, handle, false,
						new DeleteEdgeCommand(handle), new SplitCommand(handle, point),
						new LockCommand(handle, LockCommand.LockType.LENGTH),
						new LockCommand(handle, LockCommand.LockType.MOVE)));
				break;
			}
		}

		// model.shapes

		for (Shape shape: level.items.getAll()) {
			// Skips shapes whose bounds are not within five radii of the pointer, background
			// shapes, and shapes whose priority is 0.
			if (!shape.bounds.isNearPoint(position, 5 * radius) || shape.isBackground() || shape.getPriority(model) == 0) {
				continue;
			}
			// Each shape runs its own hit test, and its result is offered at the shape's
			// getMaxValue priority when its scope matches.
			HitResult ret = shape.findAt(pointer, position.x, position.y, edgeLimit, filter, radius);
			if (ret != null && matchesScope(ret.scope, scope)) {
				offer(shape.getMaxValue(), ret);
			}
			
			if (shape.hasConnectors()) {
				// Owner used for lock and capability checks and for reporting; it differs from the
				// shape when the shape sits inside a room.
				Shape owner = itemFilter.resolve(shape);
				boolean attachPreferred = false;
				// attachPreferred is set when any in-scope connector corner is within tolerance;
				// it lifts the edge hit below from 20000 to 30000.
				if (filter.accepts(HitType.FURNITURE_CORNER)) {
					Component.Anchor[] corners = shape.corners;
					for (Component.Anchor corner: corners) {
						if (matchesScope(corner, scope) && (GeometryUtils.pointDistance(position, corner.getPosition())) < edgeLimit) {
							attachPreferred = true;
						}
					}	
				}
				// rotation handle
				if (filter.accepts(HitType.FURNITURE_CORNER) && !shape.isInRoom() && owner.canRotate() && !owner.isRotationLocked()) {
					double handleDistance = edgeLimit;
					{
						// The rotation handle sits at the shape's x, with y moved by half the
						// shape's depth plus four radii; with depth 60 and radius 5 that is y plus
						// 50.
						double fx = shape.getX();
						double fy = shape.getY() + shape.bounds.getDepth() / 2 + 4 * radius;
						double dist = GeometryUtils.squaredDistance(position.x, position.y, fx, fy);
						if (dist < handleDistance) {
							handleDistance = dist;
							if (matchesScope(shape, scope)) {
								switch (pointer) {
								case PRESS:
									offer(30000, new HitResult(handleDistance, HitType.FURNITURE_CORNER, shape, new FurnitureRotateCommand(shape, fx, fy)));
									break;
								}
							}
						}
					}
				}
				if (filter.accepts(HitType.FURNITURE_EDGE)) {
					// alignment edges
					boolean resize = owner.canResize() && !owner.isSizeLocked();

					// edgeDistance tracks the nearest connector usable for moving, otherHit the
					// nearest resize target; both start at the tolerance.
					double edgeDistance = edgeLimit;
					Shape.Connector edge = null;
					Shape.Connector best = null;
					double otherHit = edgeLimit;
					Iterator<Shape.Connector> edges = shape.connectors.iterator();
					while (edges.hasNext()) {
						Shape.Connector e = edges.next();
						if (!matchesScope(e, scope))
							continue;
						double partHit = GeometryUtils.distanceToSegmentClamped(
								position.x, position.y, e.getX1(), e.getY1(), e.getX2(), e.getY2());
						if (resize) {
							// With a scope, when computeSnap returns false the snap point left in
							// edgeCoords is measured instead of the connector segment.
							if (scope != null && !e.computeSnap(edgeCoords, radius, false)) {
								double snapHit = GeometryUtils.squaredDistance(edgeCoords[0], edgeCoords[1], position.x, position.y);
								if (snapHit < otherHit) {
									otherHit = snapHit;
									if (owner == shape) {
										best = e;
									}
									// Setting partHit to MAX_VALUE stops a connector already taken
									// as resize target from also counting as a move target.
									partHit = Double.MAX_VALUE;
								}
							} else if (partHit < otherHit && owner == shape) {
								best = e;
								otherHit = partHit;
								partHit = Double.MAX_VALUE;
							}
						}
						if (partHit < edgeDistance && !owner.isMoveLocked()) {
							edge = e;
							edgeDistance = partHit;
						}
					}
					// The reported distance is the nearer of move and resize, and a resize target,
					// when one is found, replaces the move edge.
					edgeDistance = Math.min(edgeDistance, otherHit);
					if (best != null) {
						edge = best;
					}
					if (edgeDistance < edgeLimit) {
						switch (pointer) {
						case MOVE:
							// When the shape resolves to a different owner, the owner is reported
							// instead of the connector.
							offer(attachPreferred ? 30000 : 20000, new HitResult(edgeDistance, HitType.FURNITURE_EDGE,
									owner == shape ? edge : owner));
							break;
						case PRESS:
							BaseInteractiveAction action;
							// With no resize target a press places the whole owner; with one it
							// drags that connector.
							if (best == null) {
								action = new FurniturePlaceTool(owner, position);
							} else {
								action = new FurnitureEdgeAction(best, position);
							}
							offer(attachPreferred ? 30000 : 20000, new HitResult(edgeDistance, HitType.FURNITURE_EDGE,	owner == shape ? edge : owner, action));
							break;
						case CLICK:
							offer(attachPreferred ? 30000 : 20000, forFurniture(itemFilter.resolve(shape), edgeDistance));
							break;
						}
					}
				}
			}
		}
		// Labels are tested only when the caller asks for them; items with priority 0 are skipped,
		// as in the shape pass above.
		if (findLabels && filter.accepts(HitType.LABEL)) {
			for (Room room: level.rooms) {
				offerLabels(room, position, radius, pointer, scope);
			}
			for (Shape item: level.items.getAll()) {
				if (item.getPriority(model) != 0) {
					offerLabels(item, position, radius, pointer, scope);
				}
			}
			offerLabels(level.labels, position, radius, pointer, scope);
		}
		
		if (filter.accepts(HitType.FURNITURE)) {
			for (Shape shape: level.items.getAll()) {
				if (!shape.isVisibleIn(viewport)) {
					continue;
				}
				if (shape.isBackground() || shape.getPriority(model) == 0 || !itemFilter.allowsFurniture(shape)) {
					continue;
				}
				if (matchesScope(shape, scope)) {
					// hitTest returns a distance and writes a priority into labelDistance; below
					// 20000 any result other than MAX_VALUE counts, from 20000 up it must also be
					// within tolerance.
					double a = shape.hitTest(position.x, position.y, labelDistance);
					if (labelDistance[0] < 20000 ? (a != Double.MAX_VALUE) : (a < edgeLimit)) {
						Shape resolved = itemFilter.resolve(shape);
						switch (pointer) {
						case MOVE:
							offer(labelDistance[0], new HitResult(a, HitType.FURNITURE, resolved));
							break;
						case PRESS:
							// A press is offered only when isLevelRemovable(1) holds; a
							// move-locked shape is then offered with a null tool.
							if (model.isLevelRemovable(1)) {
								offer(labelDistance[0], new HitResult(a, HitType.FURNITURE, resolved, resolved.isMoveLocked() ? null : new FurniturePlaceTool(resolved, position)));
							}
							break;
						case CLICK:
							offer(labelDistance[0], forFurnitureAt(resolved, a, position, edgeLimit));
							break;
						}
					}
				}
			}
		}
		if (filter.accepts(HitType.ROOM)) {
			for (Room room: level.rooms) {
				// Bounds check first, so the exact inside test runs only for rooms whose bounds
				// contain the pointer.
				if (!room.getBounds(model, level).contains(position)) {
					continue;
				}
				if (room.isInside(position.x, position.y)) {
					if (matchesScope(room, scope)) {
						switch (pointer) {
						case MOVE:
							// Room hits store the floor area as distance, so at equal priority the
							// smaller room wins, e.g. area 12 beats area 40.
							offer(10000, new HitResult(room.getFloorArea(), HitType.ROOM, room));
							break;
						case PRESS:
							// A press offers cutting only for rooms that count their area, when
							// isLevelRemovable(0) holds and the viewport hit test passes.
							if (!room.isIgnoreArea() && model.isLevelRemovable(0) && CutRoomCommand.hitTestRoom(room, viewport))
							offer(10000, new HitResult(room.getFloorArea(), HitType.ROOM, room, new CutRoomCommand(room, position)));
							break;
						case CLICK:
							offer(10000, forRoom(room));
							break;
						}
					}
				}
			}
		}
		// Winners ranked below 20000 are returned as they are; higher ones also need a stored
		// distance under the squared tolerance, so a 30000 hit at distance 16 with radius 3 (limit
		// 9) returns null.
		return best != null && (bestDistance < 20000 || best.distance < edgeLimit) ? best : null;
	}

	/**
	 * Command set for a selected room; the unlock-labels slot is null when the room has no label
	 * flag.
	 */
	public static HitResult forRoom(Room o) {
		return new HitResult(o.getFloorArea(), HitType.ROOM, o,
				new DeleteRoom(o), new CloneRoomCommand(o), new MirrorRoomAction(o),
				new LockCommand(o, LockCommand.LockType.MOVE),
				new LockCommand(o, LockCommand.LockType.ROTATE),
				PropertiesCommand.forRoom(o), new MeasureRoomCommand(o),
				new BalconyToggleCommand(o, !o.isBalcony()),
				o.hasLabelFlag() ? new UnlockLabelsCommand(o) : null,
				new CopyTool(o));
	}

	/**
	 * Command set for a selected wall, with distance 0 and a lock for each of move, length and
	 * rotation.
	 */
	public static HitResult forWall(Wall o) {
		return new HitResult(0, HitType.WALL, o,
				new DeleteWall(o), new CloneWallCommand(o),
				new LockCommand(o, LockCommand.LockType.MOVE),
				new LockCommand(o, LockCommand.LockType.LENGTH),
				new LockCommand(o, LockCommand.LockType.ROTATE),
				PropertiesCommand.forWall(o));
	}

	private static HitResult forLabelHandle(ItemGroup e, Position position, double edgeLimit, PointerAction pointer, com.ml.planik.model.Tool scope) {
		// Blank labels and locked labels are skipped. The first label within tolerance decides
		// the result, and later labels in the group are not examined.
		for (final StyledLabel o: e.getLabels()) {
			if (o.isBlank() || o.isLocked())
				continue;
			// Squared distance from the pointer to the label handle, compared against the squared
			// tolerance.
			double dist = o.handle.distanceSquaredTo(position.x, position.y);
			if (dist < edgeLimit && matchesScope(o.handle, scope)) {
				switch (pointer) {
				case MOVE:
					return new HitResult(dist, HitType.LABEL_HANDLE, o.handle);
				case PRESS:
					// A move-locked label yields null on press, and that also ends the search in
					// this group.
					return o.isMoveLocked() ? null : new HitResult(dist, HitType.LABEL_HANDLE, o.handle, new LabelHandleAction(o.handle, position.x, position.y));
				case CLICK:
					return forLabel(o);
				}
			}
		}
		return null;
	}

	/**
	 * Command set for a selected label; the set-primary and unlock slots are null unless their
	 * conditions hold.
	 */
	public static HitResult forLabel(final StyledLabel o) {
		return new HitResult(0, HitType.LABEL, o,
				new DeleteLabel(o), new CloneOpeningCommand(o),
				new LabelCommand(o, "renameLabel", R.string.command_renameLabel, R.array.room_names, true,
						new LabelCommand.TextInputListener() {
					@Override
					public void onCancel(PlanController target) {
					}

					@Override
					public void onConfirm(String newName, PlanController target) {
						// Non-blank names are not handled in this listener.
						if (GeometryUtils.isBlank(newName)) {
							// an empty name detaches the label
							o.setParent((ItemGroup) null);
							// After detaching, the controller's target is cleared with a null
							// result.
							target.applyTarget((HitResult) null, false);
						}
					}
				}, LabelItem.ITEMS),
				o.isGroupMovable() ? new SetPrimaryCommand(o) : null,
				new SetTitleCommand(o),
				new LockCommand(o, LockCommand.LockType.MOVE),
				new LockCommand(o, LockCommand.LockType.ROTATE),
				o.isAttachedToShape() && !o.isLocked() ? new UnlockLabelCommand(o) : null,
						new CopyTool(o));
	}

	public static HitResult forFurniture(Shape shape, double dist) {
		return forFurnitureAt(shape, dist, null, 0);
	}

	/**
	 * Builds the furniture command list in a fixed order; createAnchor gets the list itself, so
	 * anything it adds falls between clone and the line-pattern entry.
	 */
	private static HitResult forFurnitureAt(Shape shape, double dist, Position position, double edgeLimit) {
		List<com.ml.planik.command.Tool> o = new ArrayList<com.ml.planik.command.Tool>();
		o.add(new DeleteFurnitureCommand(shape));
		o.add(new CloneFurnitureCommand(shape));
		// Without a position, as from forFurniture, there is no handle and createAnchor is not
		// called.
		PointHolder handle = position == null || shape == null ? null : shape.createAnchor(position.x, position.y, edgeLimit, o);
		if (shape instanceof Line) {
			o.add(LinePatternCommand.create((Line) shape));
		}
		o.add(PropertiesCommand.forFurniture(shape));
		if (shape.canMirrorX()) {
			o.add(new MirrorCommand(shape, true));
		}
		if (shape.canMirrorY()) {
			o.add(new MirrorCommand(shape, false));
		}
		o.add(new LockCommand(shape, LockCommand.LockType.MOVE));
		if (shape.canResize()) {
			o.add(new LockCommand(shape, LockCommand.LockType.SIZE));
		}
		if (shape.canRotate()) {
			o.add(new LockCommand(shape, LockCommand.LockType.ROTATE));
		}
		if (shape instanceof Toggleable) {
			// The pattern action is added only while the toggle is on.
			Toggleable model = (Toggleable) shape;
			if (model.isOn()) {
				o.add(new SetPatternAction(model));
			}
		}
		o.add(new GroupCommand(shape));
		if (shape instanceof SymbolGroup) {
			o.add(new UngroupCommand((SymbolGroup) shape));
		}
		if (shape.hasLockedLabels()) {
			o.add(new UnlockLabelsCommand(shape));
		}
		o.add(new CopyTool(shape));
		// The list is copied into an array; unlike the other builders, this one adds no null
		// entries.
		return new HitResult(dist, HitType.FURNITURE, handle, shape, false, o.toArray(new Tool[o.size()]));
	}

	/**
	 * Deleting a corner is offered only while the plan has more than three corners, e.g. a square
	 * can lose one but a triangle cannot.
	 */
	public static HitResult forCorner(final Corner o, double dist) {
		return new HitResult(dist, HitType.CORNER, o,
				o.getPlan().corners.size() > 3 ? new DeleteCornerCommand(o) : null);
	}

	/**
	 * The add-opening and pattern entries are filled only for HOLE doors and are null for every
	 * other type.
	 */
	public static HitResult forDoor(final Door o, double dist) {
		return new HitResult(dist, HitType.DOOR, o,
				new DeleteDoorCommand(o), new CloneDoorCommand(o),
				new LockCommand(o, LockCommand.LockType.MOVE),
				new LockCommand(o, LockCommand.LockType.SIZE),
				PropertiesCommand.forDoor(o),
				o.getDoorType() == Door.Type.HOLE ? new AddOpeningAction(o, Door.Type.DOOR) : null,
						o.getDoorType() == Door.Type.HOLE ? new SetPatternAction(o) : null);
	}
	
	/**
	 * Plain result of a given type with distance 0, no handle and the given tools.
	 */
	public static HitResult forType(HitType type, com.ml.planik.model.Tool scope, Tool... tool) {
		return new HitResult(0, type, scope, tool);
	}

	/**
	 * Replaces the winner when the new priority is higher, or within the isNearZero tolerance of
	 * it with a strictly smaller distance; a 30000 corner at distance 8 beats a 20000 edge at
	 * distance 4.
	 */
	private static void offer(double offer, HitResult e) {
		if (best == null || (offer > bestDistance || (GeometryUtils.isNearZero(offer - bestDistance) && e.distance < best.distance))) {
			best = e;
			bestDistance = offer;
		}
	}

	/**
	 * Blank and locked labels are skipped; a press on the selected, rotatable label near the
	 * pointer offers rotation at 30000 and ends the scan of this group.
	 */
	private static void offerLabels(ItemGroup o, Position position, double radius, PointerAction pointer, com.ml.planik.model.Tool scope) {
		for (StyledLabel l: o.getLabels()) {
			if (l.isBlank() || l.isLocked()) {
				continue;
			}
			if (scope != null && scope == l && !l.isRotationLocked() && l.isNear(position.x, position.y, radius)) {
				switch (pointer) {
				case PRESS:
					offer(30000, new HitResult(0, HitType.LABEL, l, new PieceRotateCommand(l, position.x, position.y)));
					return;
				}
			}
			if (l.hitTest(position.x, position.y, radius) && matchesScope(l, scope)) {
				switch (pointer) {
				case MOVE:
					// Label hits rank 11000: above rooms (10000) and wall interiors (10001), below
					// walls and edges (20000).
					offer(11000, new HitResult(0, HitType.LABEL, l));
					break;
				case PRESS:
					if (!l.isMoveLocked())
						offer(11000, new HitResult(0, HitType.LABEL, l, new RoomLabelAction(l, position)));
					break;
				case CLICK:
					offer(11000, forLabel(l));
					break;
				// Other pointer actions move on to the next label. MOVE, PRESS and CLICK stop at
				// the first label hit, even when a press on a move-locked label offers nothing.
				default:
					continue;
				}
				break;
			}
		}
	}

	/**
	 * No scope matches everything; otherwise the item must be the scope itself or mergeable with
	 * it, and isMergeableWith is called only when neither earlier test holds.
	 */
	private static boolean matchesScope(com.ml.planik.model.Tool item, com.ml.planik.model.Tool scope) {
		return item == scope || scope == null || item.isMergeableWith(scope);
	}
}
