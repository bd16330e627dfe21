/*
 * Places a new or existing shape on a level by dragging. On the first press the shape is created
 * if none was given: from a catalog style, a catalog entry or a furniture type, or else as a
 * curve. Every press starts an AnchorStrategy, and each drag snaps that strategy to the pointer. A
 * click moves the shape into the room under it, or into the level's furniture holder, attaches it
 * and finishes the strategy. The static helpers convert a shape's local coordinates between
 * figures by their offsets.
 */
package com.ml.planik.command;

import com.ml.planik.attach.strategy.AnchorStrategy;
import com.ml.planik.attach.strategy.Attachable;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.CurveShape;
import com.ml.planik.furniture.Line;
import com.ml.planik.furniture.NumberMarker;
import com.ml.planik.furniture.Shape;
import com.ml.planik.model.Figure;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.Tool;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import java.util.Collections;
import java.util.Set;

public final class FurniturePlaceTool extends BaseInteractiveAction {
	private final String symbolName;
	private double offsetX;
	private double offsetY;
	private Shape piece = null;
	private final Shape.FurnitureType pieceFactory;
	private final Attachable plannerTarget;
	private final Line.Style catalogType;
	private final Line.Entry catalogEntry;
	private final boolean keepOriginal;
	private AnchorStrategy activeMode;

	public FurniturePlaceTool(Shape.FurnitureType factory, Attachable target, String symbol, Line.Style kind,
		Line.Entry entry,
			double x, double y) {
		pieceFactory = factory;
		plannerTarget = target;
		symbolName = symbol;
		catalogType = kind;
		catalogEntry = entry;
		keepOriginal = true;
		offsetX = x;
		offsetY = y;
	}

	public FurniturePlaceTool(Shape.FurnitureType factory, String symbol, Line.Style kind, Line.Entry entry, double x,
			double y) {
		this(factory, null, symbol, kind, entry, x, y);
	}

	/**
	 * The offset is the shape position minus the grab point: a shape at (40,60) grabbed at (30,50)
	 * gets offset (10,10), which is passed to the strategy on press.
	 */
	public FurniturePlaceTool(Shape shape, double x, double y, boolean keep) {
		piece = shape;
		pieceFactory = null;
		plannerTarget = null;
		symbolName = null;
		catalogType = null;
		catalogEntry = null;
		keepOriginal = keep;

		offsetX = shape.getLocalX() - x;
		offsetY = shape.getLocalY() - y;
	}

	public FurniturePlaceTool(Shape shape, Position grab) {
		this(shape, grab.x, grab.y, false);
	}

	/**
	 * Every source field is null, so the first press falls through to creating a curve shape at
	 * the given offset.
	 */
	public static FurniturePlaceTool withOffset(double x, double y) {
		return new FurniturePlaceTool(null, null, null, null, null, x, y);
	}

	/**
	 * Converts local coordinates between figures, using getOffsetX as the x origin and getOffsetY as the
	 * y origin. Local (20,30) on origin (100,50) is (120,80) absolute, which becomes (10,40) on
	 * origin (110,40). The same figure is a no-op.
	 */
	public static void placeOnLevel(Shape shape, Figure figure) {
		if (figure == shape.getPlan()) {
			return;
		}

		double absX = shape.getPlan().getOffsetX() + shape.getLocalX();
		double absY = shape.getPlan().getOffsetY() + shape.getLocalY();
		shape.dragTo(absX - figure.getOffsetX(), absY - figure.getOffsetY());
		shape.setPlan(figure);
	}

	/**
	 * An empty exclusion set lets any room under the shape take it.
	 */
	public static void snapToRoom(Shape shape, Level level) {
		snapToRoomExcluding(shape, level, Collections.<Room> emptySet());
	}

	/**
	 * Takes the first room, in level order, that contains the shape's absolute point and is not
	 * excluded. Background or non-selectable shapes, and shapes over no room, go to the level's
	 * furniture holder.
	 */
	public static void snapToRoomExcluding(Shape shape, Level level, Set<Room> excluded) {
		double absX = shape.getPlan().getOffsetX() + shape.getLocalX();
		double absY = shape.getPlan().getOffsetY() + shape.getLocalY();
		Figure target = level.furniture;
		if (!shape.isBackground() && shape.isSelectable()) {
			for (Room room : level.rooms) {
				if (!excluded.contains(room) && room.containsPoint(absX, absY)) {
					target = room;
					break;
				}
			}
		}

		placeOnLevel(shape, target);
	}

	@Override
	public boolean onClick(PlanController controller, Model model, Level level, PlanView view, double x, double y) {
		snapToRoom(piece, level);
		piece.attachTo(level, Tool.ToolAction.MOVE_FURNITURE);
		Shape placed = piece;
		// When the original is kept, the placed shape becomes the controller's target and piece is
		// cleared, so the next press creates a fresh shape.
		if (keepOriginal) {
			controller.applyTarget(HitResult.forFurniture(placed, 0), false);
			piece = null;
		}
		activeMode.finish(level);
		// Number markers made from a furniture type open their properties straight away.
		if (placed instanceof NumberMarker && pieceFactory != null) {
			controller.setTool(PropertiesCommand.forFurniture(placed));
		}
		view.refresh(true);
		return true;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level level, PlanView view,
			HitResult[] hits) {
		if (piece == null) {
			if (catalogType != null) {
				piece = new Line(level.furniture, controller.document, catalogType);
			} else if (catalogEntry != null) {
				piece = new Line(level.furniture, catalogEntry);
			} else if (pieceFactory != null) {
				Level.FurnitureHolder holder = level.furniture;
				// The furniture type gets the stored offsets as a point relative to the holder's
				// origin.
				piece = pieceFactory.placeAt(holder, symbolName, holder.getOffsetX() + offsetX, holder.getOffsetY() + offsetY);
			} else {
				piece = new CurveShape(level.furniture, controller.document);
			}

			// The offsets were used for placement, so the strategy of a new shape begins from
			// zero.
			offsetX = offsetY = 0;
			String symbolKey = piece.getSymbolKey();
			if (symbolKey != null) {
				// apply the last size the user chose for this symbol
				double width = controller.document.getFloat("defSymbolWidth:" + symbolKey, -1f);
				double height = controller.document.getFloat("defSymbolHeight:" + symbolKey, -1f);
				if (width > 0 && height > 0) {
					piece.setSize(width, height);
					piece.invalidate();
				}
			}

			piece.initialize(controller.document, level);

			if (plannerTarget != null) {
				// An attach target given at construction receives the new shape.
				plannerTarget.attachTo(piece);
			}
		}

		activeMode = piece.createRenderer();
		activeMode.begin(model, level, offsetX, offsetY);
		return false;
	}

	@Override
	public boolean onDragEnd(Model model, Level level, PlanView view, double x, double y, int x0, int y0) {
		view.setOverlay(activeMode.snapTo(x, y, level, model, view.bounds));
		// After snapping, the shape's geometry is updated and every dimension on the level is
		// refreshed against the shape's area.
		piece.updateGeometry();
		for (Dimension dimension : level.dimensions) {
			dimension.refreshOn(piece.area, piece);
		}
		view.refresh(false);
		return false;
	}

	@Override
	public boolean isRepeatable() {
		return piece.isVisible();
	}
}
