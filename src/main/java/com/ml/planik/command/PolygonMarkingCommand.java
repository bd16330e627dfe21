/*
 * Turns the scribbled points into a polygon and applies it to marking areas. In color mode onPress
 * opens a color picker and onScroll records the picked index; on click the polygon is merged into
 * markings of that color and cut out of all others, and a new marking is added when no marking of
 * that color exists, while union mode only cuts the polygon out. Rooms whose outline meets the
 * polygon's bounding box are processed with their wall outline as enclosure; when none meet it,
 * the level's own markings are used.
 */
package com.ml.planik.command;

import com.ml.planik.PolygonUtil;
import com.ml.planik.model.Boundable;
import com.ml.planik.model.Level;
import com.ml.planik.model.Marking;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;

import java.util.List;

/**
 * Polygon marking tool that assigns a color or erases markings from the model.
 */
public class PolygonMarkingCommand extends ScribbleTool {

	private final boolean union;
	/**
	 * Color index chosen in the picker; -1 until onScroll runs.
	 */
	private int selectedIndex = -1;

	public PolygonMarkingCommand(final boolean union, final ScribbleTool.Listener gui) {
	    super(gui);
		this.union = union;
	}

	@Override
	public int getIconRes() {
		return 0;
	}

	@Override
	public boolean onClick(final PlanController controller, final Model m, final Level level, final PlanView planView,
			double x, double y) {
		planView.setRenderMode(PlanView.RenderMode.QUICK);
		// Fewer than two points enclose no area, so the click only switches the render mode.
		if (points.size() < 2) {
			return true;
		}
		// Path to clip with
		final Path path = new Path();
		final BoundingBox bb = new BoundingBox();
		for (final double[] pt : points) {
			bb.includeArray(pt);
			path.add(PolygonUtil.toPoint(pt[0], pt[1]));
		}

		// Clip or add markings to rooms
		final DefaultClipper clipper = new DefaultClipper(0);
		boolean addedToRooms = false;
		for (final Room room : level.rooms) {
			// Only rooms whose outline intersects the bounding box of the path
			if (room.getOutlinePoints().intersectsBox(bb)) {
				addMarkings(room.collectPieces(true), clipper, path, room.wallsLayer.toPath(), room);
				addedToRooms = true;
			}
		}
		// Level markings are changed only when no room outline meets the bounding box.
		if (!addedToRooms) {
			addMarkings(level.collectPieces(true), clipper, path, null, level);
		}

		controller.applyTarget((HitResult)null, false);
		planView.refresh(true);

		return true;
	}

    @Override
    public boolean onPress(final PlanController controller, final Model m, final Level level,
            PlanView planView, HitResult[] touched) {
        super.onPress(controller, m, level, planView, touched);
        if (!union) {
        	controller.getCanvasHolder().showColorPicker(true, ColorPalette.POLYGON_MARKING.colors, -1, controller);
        }
        return false;
    }

	@Override
	public boolean onScroll(Model model, Level level, PlanView planView, PlanController controller,
			double a) {
		this.selectedIndex = (int)a;
		controller.getCanvasHolder().showColorPicker(false, null, -1, null);
		return false;
	}

	/**
	 * Clip the marking shapes into the marking path.
	 */
	private void addMarkings(final List<Marking> markings, final Clipper clipper, final Path path, final Path enclosure, final Boundable scope) {
		boolean isSameColor = false;
		for (final Marking marking : markings) {
			// Example: selected color 2, union false, markings of colors 1 and 2: the color 1
			// marking loses the path area, the color 2 marking gains it, and no new marking is
			// created.
			isSameColor |= marking.color == selectedIndex;
			marking.clipTo(path, clipper, marking.color == selectedIndex && !union ? Clipper.ClipType.UNION : Clipper.ClipType.DIFFERENCE, enclosure);
		}
		// In union mode nothing is added; otherwise a missing color gets a new marking, clipped to
		// the room enclosure when there is one.
		if (!isSameColor && !union) {
			final Paths pathList = new Paths();
			if (enclosure != null) {
				clipper.clear();
				clipper.addPath(enclosure, Clipper.PolyType.SUBJECT, true);
				clipper.addPath(path, Clipper.PolyType.CLIP, true);
				clipper.execute(Clipper.ClipType.INTERSECTION, pathList, Clipper.PolyFillType.NON_ZERO,
						Clipper.PolyFillType.NON_ZERO);
			} else {
				pathList.add(path);
			}
			markings.add(new Marking(pathList, selectedIndex, clipper, scope, 0));
		}
	}

    @Override
    public int getTitleRes() {
        return 0;
    }
}
