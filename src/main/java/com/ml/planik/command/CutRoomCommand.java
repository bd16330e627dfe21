package com.ml.planik.command;

import de.lighti.clipper.Paths;
import de.lighti.clipper.PolyNode;
import de.lighti.clipper.PolyTree;
import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.PolygonUtil;
import com.ml.planik.attach.Connector;
import com.ml.planik.attach.PathVisitors;
import com.ml.planik.attach.RoomAttachment;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.attach.Snapper;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.NullElement;
import com.ml.planik.model.Position;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.ViewSettings;
import com.ml.planik.view.filter.HitResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Command to place or alter the position of a room.
 */
public final class CutRoomCommand extends BaseInteractiveAction {

	/**
	 * Preview of a room whose snapped offset differs from the pointer target. It keeps the target
	 * offset, draws a dashed outline there and, on click, merges the room into the rooms it then
	 * overlaps.
	 */
	private static final class NestedRoomPreview extends NullElement implements com.ml.planik.model.Tool.TypedTool<Void> {

		private final Room room;
		private double offsetX, offsetY;
		private boolean moved;
		private final PositionFinder<Void> pointSource;

		NestedRoomPreview(Room room, Level level) {
			this.room = room;
			pointSource = new RoomPointSource(level.building.isEnabled() ? PathVisitors.otherBuildingsVisitor(level, room) : null);
		}

		Position pointAt(double x, double y, BoundingBox bounds) {
			return pointSource.findPositionAt(x, y, bounds);
		}

		void drawPreview(Canvas2 c) {
			// The outline is shifted by the gap between the target offset and the room's current
			// offset. The getOffsetX()/getOffsetY() pair serves as that offset, the same pair
			// RoomPointSource subtracts.
			double ox = offsetX - room.getOffsetX(), oy = offsetY - room.getOffsetY();
			c.setStroke(1, true, false, 8f, 8f);
			c.setColor(0);
			for (Wall2 w : room.edges) {
				// Zero-length edges are skipped so no dots are drawn.
				if (!w.hasZeroLength()) {
					c.drawLine(w.start.posX + ox, w.start.posY + oy, w.end.posX + ox, w.end.posY + oy);
				}
			}
		}

		/**
		 * Merges the moved room with the rooms it now covers.
		 *
		 * @return {@code false} iff the move had to be undone
		 */
		boolean mergeNestedRooms(Level level, Connector mover) {
			// If nothing is pending, there is nothing to merge; this counts as success.
			if (!moved) {
				return true;
			}
			Paths outlinePath = new Paths();
			// Current offset, kept so the room can be dragged back if the merge is refused.
			final double ox = room.getOffsetX(), oy = room.getOffsetY();
			mover.setActive(true);
			mover.setFlags(0, false);

			// The room really moves here, so the wall path and bounds below use the new position.
			mover.dragTo(offsetX, offsetY, null);

			outlinePath.add(room.buildWallPath(false));
			final BoundingBox roomBounds = room.getBounds(null, null);

			List<Room> delete = new ArrayList<>();
			List<Room> nested = new ArrayList<>();
			List<double[]> tmpList = new ArrayList<>();
			for (Room r : level.rooms) {
				// The moved room itself and rooms whose bounds do not touch it are left alone.
				if (r == room || !roomBounds.intersectsBox(r.getBounds(null, null))) {
					continue;
				}
				PolyTree pt = PolygonUtil.subtractPath(r.buildWallPath(false), outlinePath);
				// Any subtraction node with children aborts the whole merge and drags the room
				// back. The level is still unchanged then, because rooms are added and removed
				// only after this loop.
				for (PolyNode node : pt.getChilds()) {
					if (node.getChildCount() > 0) {
						return applyOffset(mover, ox, oy);
					}
				}
				for (PolyNode node : pt.getChilds()) {
					// Each remaining piece becomes a new room; pieces that give no room are
					// dropped.
					Room subRoom = ScribbleTool.roomFromPath(node.getContour(), level, level.building.getWallWidth(), tmpList);
					if (subRoom != null) {
						nested.add(subRoom);
					}
				}
				// Every overlapped room is replaced by its pieces and later removed in mergeWalls.
				delete.add(r);
			}
			// The pieces join the level before mergeWalls so furniture, walls and labels can snap
			// into them.
			for (Room nest : nested) {
				level.addRoom(nest);
			}
			// The moved room also receives wall properties, but as firstRoom its own room
			// properties are kept.
			nested.add(room);
			mergeWalls(delete, nested, level, room);
			return true;
		}

		/**
		 * Returns to the saved offset; false reports that the move was undone.
		 */
		private boolean applyOffset(Connector mover, final double ox, final double oy) {
			mover.dragTo(ox, oy, null);
			return false;
		}

		@Override
		public void onPointer(Void key, double x, double y) {
			offsetX = x;
			offsetY = y;
		}

		/**
		 * Provides the corners of the room relative to its position.
		 */
		private class RoomPointSource extends PositionFinder<Void> {

			private RoomPointSource(Snapper snapper) {
				super(null, snapper);
			}

			@Override
			public double handleOffsetX(int pid) {
				// Corners are relative to the room's offset, so snapping works on offsets rather
				// than absolute corners.
				return room.corners.get(pid).posX - room.getOffsetX();
			}

			@Override
			protected void moveTo(Void key, double x, double y) {
				NestedRoomPreview.this.onPointer(key, x, y);
			}

			@Override
			public double handleOffsetY(int pid) {
				return room.corners.get(pid).posY - room.getOffsetY();
			}

			@Override
			public int handleCount() {
				return room.corners.size();
			}
		}
	}

	/**
	 * Distance the pointer has to move before dragging starts, or negative once dragging has started.
	 */
	private double dragStartDistance = -1;
	/**
	 * New rooms start dragging at once; existing rooms wait for a minimum drag distance.
	 */
	private final boolean newRoom;
	/** Room position when dragging started */
	private double startX, startY;
	/** Pointer position the drag offset refers to */
	private double originX, originY;

	private Room room;
	private Connector mover;
	private Connector.MoveHistory moveState;
	/**
	 * isPersistent returns true until the first click.
	 */
	private boolean notStarted=true;
	private NestedRoomPreview nestedPreview;
	private final double thickness;
	private final double[][] polygon;

	/** Create a dragging instance for an existing room, starting at the given position */
	public CutRoomCommand(Room room, Position loc) {
		this.room = room;
		polygon = null;
		thickness = 0;
		this.originX = loc.x;
		this.originY = loc.y;
		newRoom = false;
	}

	/** Create a dragging instance for a room that is being placed */
	public CutRoomCommand(Room room, double originX, double originY) {
		this.room = room;
		polygon = null;
		thickness = 0;
		this.originX = originX;
		this.originY = originY;
		newRoom = true;
	}

	/** Create a dragging instance to place a new room from a polygon */
	public CutRoomCommand(double[][] polygonCoords, double thickness) {
		this.room = null;
		this.polygon = polygonCoords;
		this.thickness=thickness;
		newRoom = true;
	}

	/**
	 * Returns the default thickness for exterior walls.
	 */
	public static double getExteriorWallThickness(PlanController controller, Model.Unit units) {
		// The fallback default depends on whether the units are imperial.
		return controller.document.getFloat("exteriorWallThickness", units.imperial ? 16.51f : 37f);
	}

	static void addDefaultLabel(PlanController controller, Room room, double height) {
		StyledLabel label = new StyledLabel(room, true, true, true);
		label.setHeight(controller.document.getInt("defLabelFont", label.getHeight()));
		label.setStyle(StyledLabel.FrameStyle.TRANSPARENT);
		label.setTextOnly(ViewSettings.labelText);
		label.put(0, controller.document.getInt("defLabelColor", 0xffffffff));
		// Moves the label down by 400 × height, e.g. height 0.5 gives 200.
		label.dragTo(label.getOffsetX(), label.getOffsetY() + 400 * height);
		room.getLabels().add(label);
	}

	private static void copyRoomProperties(final Room src, Room roomNew) {
		roomNew.setColor(0, src.getColor(0));
		roomNew.setColor(1, src.getColor(1));
		roomNew.setFloorCost(src.getFloorCost());
		roomNew.setWallCost(src.getWallCost());
		roomNew.setBalcony(src.isBalcony());
		roomNew.setIgnoreArea(src.isIgnoreArea());
		roomNew.setHideCeiling(src.isHideCeiling());
		roomNew.setCeilingCost(src.getCeilingCost());
	}

	private static void copyWallProperties(Wall2 ws, Wall2 wd) {
		wd.setExteriorThickness(ws.getTime());
		wd.setHeight(ws.getHeight());
		for (int i = 1; i <= 2; i++) wd.put(i, ws.get(i)); // outer side colours
		for (int i = 3; i <= 4; i++) wd.put(i, ws.get(i)); // inner side colours
	}

	/** a point is within a certain wall */
	private static boolean isOnSegment(double px, double py, Wall2 wall) {
		double a = projectOntoWall(px, py, wall);
		// Allows 0.001 past either end, so endpoints that touch the wall still count.
		return (a >= -0.001 && a <= +1.001);
	}

	private static boolean hasPolygonPoints(Position pointAt) {
		return pointAt != null && pointAt.children!=null && pointAt.children.length > 0;
	}

	/**
	 * Returns whether any wall of the room lies in the viewport.
	 */
	public static boolean hitTestRoom(Room room, Viewport viewport) {
		BoundingBox box = new BoundingBox();
		for (Wall2 w : room.edges) {
			box.reset();
			box.include(w.start.posX, w.start.posY);
			box.include(w.end.posX, w.end.posY);
			if (viewport.isVisible(box)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves furniture, walls and labels out of the given rooms, hands wall properties and doors over to the
	 * matching walls of the remaining rooms and removes the given rooms from the level.
	 *
	 * @param nested the rooms to remove
	 * @param nestedAndOuter the rooms whose walls take over the properties
	 * @param level the level holding the rooms
	 * @param firstRoom room whose own properties are not overwritten
	 */
	private static void mergeWalls(List<Room> nested, List<Room> nestedAndOuter, Level level, Room firstRoom) {
		// Rooms about to be removed; the snapping helpers exclude them as targets.
		final Set<Room> delete = new HashSet<>(nested);
		List<Door> doors = new ArrayList<>();

		Set<Wall2> outerChangedWalls = new HashSet<>();
		for (Room r : nested) {
			// the index only advances if the element is still in the list
			for (int i = 0; i < r.getFurniture().size();) {
				Shape f = r.getFurniture().get(i);
				FurniturePlaceTool.snapToRoomExcluding(f, level, delete);
				// Snapping can take the element out of this list, so the size is checked again
				// before comparing.
				if (i < r.getFurniture().size() && r.getFurniture().get(i) == f) {
					i++;
				}
			}
			for (int i = 0; i < r.walls.size();) {
				Wall w = r.walls.get(i);
				RoomAttachment.snapIntoRoom(w, level, delete);
				if (i < r.walls.size() && r.walls.get(i) == w) {
					i++;
				}
			}
			for (int i = 0; i < r.labels.size();) {
				StyledLabel f = r.labels.get(i);
				RoomLabelAction.attachToNearestExcluding(f, level, 5d, delete);
				if (i < r.labels.size() && r.labels.get(i) == f) {
					i++;
				}
			}

			// Each unlocked edge of a removed room hands its properties to matching unlocked
			// edges. An edge with the same endpoints is attached and ends the search for this
			// edge. Overlapping edges also receive the doors, and the search goes on.
			wall: for (Wall2 nestedWall : r.edges) {
				if (nestedWall.isLocked()) {
					continue;
				}
				BoundingBox cb = nestedWall.getBounds(null, null);
				for (Room rAll : nestedAndOuter) {
					if (rAll.getBounds(null, null).intersectsBoxWithMargin(cb, 0.01)) {
						for (Wall2 wallAll : rAll.edges) {
							if (wallAll.isLocked()) {
								continue;
							}
							// quick check to have parallel
							if (Math.abs(wallAll.dx * nestedWall.dy - wallAll.dy * nestedWall.dx) < 0.05) {
								// quick check to be on the same line
								if (GeometryUtils.distanceToLine(wallAll.start.posX, wallAll.start.posY, nestedWall.start.posX, nestedWall.start.posY, nestedWall.end.posX,
										nestedWall.end.posY) < 0.01) {
									if (samePoint(nestedWall.start, wallAll.start) && samePoint(nestedWall.end, wallAll.end)) {
										copyWallProperties(nestedWall, wallAll);
										outerChangedWalls.add(wallAll);
										if (rAll != firstRoom) {
											copyRoomProperties(r, rAll);
										}
										nestedWall.getItemIndex().moveAllTo(wallAll);
										continue wall;
									} else {
										// The edges overlap if any endpoint of one projects within
										// the other.
										boolean projection = isOnSegment(nestedWall.start.posX, nestedWall.start.posY, wallAll)
												|| isOnSegment(nestedWall.end.posX, nestedWall.end.posY, wallAll)
												|| isOnSegment(wallAll.start.posX, wallAll.start.posY, nestedWall)
												|| isOnSegment(wallAll.end.posX, wallAll.end.posY, nestedWall);

										if (projection) {
											copyWallProperties(nestedWall, wallAll);
											outerChangedWalls.add(wallAll);
											if (rAll != firstRoom) {
												copyRoomProperties(r, rAll);
											}

											// Iterates over a copy, since moveDoor may change the
											// source wall's door list.
											doors.clear();
											doors.addAll(nestedWall.getItemIndex().items());

											for (Door d : doors) {
												Door.Shape sh = d.getGeometry(level.building, level);

												double start = projectOntoWall(sh.coords[2], sh.coords[3], wallAll);
												double end = projectOntoWall(sh.coords[0], sh.coords[1], wallAll);
												double a = (start <= end) ? start : end;
												double b = (start <= end) ? end : start;

												// skip doors that are not on the destination wall
												if (a >= 1 || b <= 0) {
													continue;
												}
												nestedWall.getItemIndex().moveTo(d, wallAll, true);

												d.setOffset(wallAll.getLength() * a);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// The room is removed only after all its edges have been processed.
			level.removeRoom(r);
		}

		// hand the value of each changed wall on to the following unchanged walls
		for (Room r : nestedAndOuter) {
			// MAX_VALUE means no changed edge; rooms without a changed edge keep their walls as
			// they are.
			double f = Double.MAX_VALUE;
			int i = 0;
			for (; i < r.edges.size(); i++) {
				Wall2 edge = r.edges.get(i);
				if(outerChangedWalls.contains(edge)) {
					f = edge.getTime();
					break;
				}
			}
			if (f != Double.MAX_VALUE) {
				// Starts after the first changed edge and walks the other size-1 edges cyclically.
				// Each unchanged edge takes the value of the nearest changed edge before it. With
				// 4 edges and only edge 1 changed, edges 2, 3 and 0 get edge 1's value.
				i++;
				if (i == r.edges.size()) {
					i = 0;
				}
				for (int n = 0; n < r.edges.size() - 1; n++) {
					Wall2 edge = r.edges.get(i);
					if (outerChangedWalls.contains(edge)) {
						f = edge.getTime();
					} else {
						edge.setExteriorThickness(f);
					}
					i++;
					if (i == r.edges.size()) {
						i = 0;
					}
				}
			}
		}
	}

	private static boolean samePoint(Corner a, Corner b) {
		// Per-axis tolerance of 0.001.
		return Math.abs(a.posX - b.posX) < 0.001 && Math.abs(a.posY - b.posY) < 0.001;
	}

	/**
	 * @return projection of a point on the interval of a wall, mapped to 0,1
	 */
	private static double projectOntoWall(double px, double py, Wall2 wall) {
		double dx = wall.end.posX - wall.start.posX, dy = wall.end.posY - wall.start.posY;
		return ((px - wall.start.posX) * dx + (py - wall.start.posY) * dy) / (dx * dx + dy * dy);
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level floor, PlanView c, HitResult[] hitResults) {
		// The room is null only with the polygon constructor; it is created here at the
		// coordinates from computeBounds.
		if (room == null) {
			double[] coords = AddRoomCommand.computeBounds(model, floor, c, true);
			if (polygon != null) {
				AddRoomCommand.normalize(polygon);
			}
			double defWallThickness = getExteriorWallThickness(controller, c.getUnit());
			room = polygon == null ? Room.createSquare(coords[0], coords[1], floor, defWallThickness)
					: Room.fromPolygon(polygon, coords[0], coords[1], floor, defWallThickness);
			floor.addRoom(room);
			room.setColor(0, controller.document.getInt("defRoomColor", 14275757));
			controller.onFocus(true);
			BoundingBox bb = room.getBounds(model, floor);
			// The drag origin is the room's center, so the pointer holds the room there.
			originX = coords[0] + bb.getWidth() / 2;
			originY = coords[1] + bb.getHeight() / 2;
			addDefaultLabel(controller, room, thickness);
		}
		// Existing rooms need a pointer move of twice the snap radius (snapDistance is squared) first, so a plain tap does
		// not move them.
		dragStartDistance = newRoom ? 0 : Math.sqrt(Model.snapDistance) * 2;
		// Offset at press; each move adds the pointer delta to it.
		startX = room.getOffsetX();
		startY = room.getOffsetY();
		if (newRoom) {
			controller.refreshPlan();
			c.resetViewport();
			c.updateViewport();
			BoundingBox area = floor.getRoomViews();
			if (area != null) {
				c.centerOn(area.getCenterX(), area.getCenterY());
			}
			c.updateViewport();
			// Zooms out to 0.8 around the surface center so the new room has space around it.
			c.zoomAround(0.8f, c.surface.getWidth() / 2, c.surface.getHeight() / 2, c.surface.getWidth() / 2, c.surface.getHeight() / 2);
		}
		// Fresh history for each press, so recorded moves belong to this drag only.
		moveState =  new Connector.MoveHistory();
		mover = SnapMode.PlanActions.forRoom(room, null).attach(model, moveState, controller.document);

		return false;
	}

	@Override
	public boolean onClick(PlanController controller, Model model, Level floor, PlanView c, double docX, double docY) {
		// After the first click the command no longer persists.
		notStarted = false;
		if (nestedPreview != null) {
			// A refused merge has already moved the room back; only the message remains.
			if (!nestedPreview.mergeNestedRooms(floor, mover)) {
				controller.showMessage(R.string.command_cutroom_nested, false, new String[0]);
			}
		}
		if (newRoom) {
			c.showPreview(room.getBounds(model, floor), 0.5);
			controller.applyTarget(HitResult.forRoom(room), false);
		}
		else {
			c.refresh(true);
		}
		return true;
	}

	@Override
	public boolean onDragEnd(Model model, Level floor, PlanView c, double x, double y, int button, int clickCount) {
		// distance dragged from original touch position
		if (dragStartDistance > 0) {
			// Below the threshold the room does not move.
			if (GeometryUtils.length(x - originX, y - originY) < dragStartDistance) {
				return false;
			}
			// From here on the delta is measured from this point, so the room does not jump by the
			// threshold.
			dragStartDistance = -1;
			originX = x;
			originY = y;
		}
		// Target = start + pointer delta; start 100, origin 50, pointer 70 gives 120.
		double nx = x - originX + startX, ny = y - originY + startY;
		Position pointAt = mover.dragTo(nx, ny, c.bounds);
		c.setOverlay(pointAt);
		moveState.record(model, floor);

		// The preview appears only when doors are shown, there are no snap polygon points, and the
		// mover left the room more than 0.0001 from the requested offset.
		boolean nestedNow = ViewSettings.showDoors && !hasPolygonPoints(pointAt) && (Math.abs(nx - room.getOffsetX()) > 0.0001 || Math.abs(ny - room.getOffsetY()) > 0.0001);
		if (nestedNow) {
			if (nestedPreview == null) {
				nestedPreview = new NestedRoomPreview(room, floor);
			}
			c.setOverlay(nestedPreview.pointAt(nx, ny, c.bounds));
		}
		if (nestedPreview != null) {
			// Tracks only the latest move, so a later exact move hides the preview and cancels the
			// merge.
			nestedPreview.moved = nestedNow;
		}
		c.refresh(false);
		return false;
	}

	@Override
	public boolean isPersistent() {
		return notStarted;
	}

	@Override
	public boolean draw(Canvas2 c, Viewport viewport, DisplayMode mode) {
		if (nestedPreview != null && nestedPreview.moved) {
			nestedPreview.drawPreview(c);
		}
		return true;
	}
}
