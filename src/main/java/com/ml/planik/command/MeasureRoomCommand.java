/*
 * Lets the user enter a measured length for each edge of a room, then reshapes the room to fit
 * them. onPress saves history, allocates one length and flag per edge and shows a cancel action;
 * pressing an edge chooses which edge the next value applies to, and onScroll stores the value and
 * moves on to the next unmeasured edge. Once every edge is measured, relaxRoom spreads the closing
 * error over the edges, shifts the room if it then crosses a level wall, and the room is selected
 * again.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.NullElement;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall2;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

/**
 * Measure room size.
 */
public final class MeasureRoomCommand extends PointerCommand {

	private final Room room;
	private int selectedIndex;
	/**
	 * Parallel to room.edges; both arrays are created in onPress, which must run before onScroll.
	 */
	private boolean[] measuredFlags;
	private double[] measuredLengths;

	public MeasureRoomCommand(Room room) {
		this.room = room;
	}
	
	private void relaxRoom(Model m, Level level, PlanView planView) {
		for (int i = 0; i < room.edges.size(); i++) {
			// Unmeasured edges keep their current length, so only entered values change the shape.
			if (!measuredFlags[i]) {
				measuredLengths[i] = room.edges.get(i).getLength();
			}
		}
		double[] dirx = new double[room.edges.size()];
		double[] diry = new double[room.edges.size()];
		double[] dx = new double[room.edges.size()];
		double[] dy = new double[room.edges.size()];
		Wall2 wall = room.edges.get(0);
		double px = wall.start.posX;
		double py = wall.start.posY;
		double ax = px;
		double ay = py;
		double dsx = 0;
		double dsy = 0;
		for (int i = 0; i < room.edges.size(); i++) {
			wall = room.edges.get(i);
			double distance = wall.getLength();
			dirx[i] = (wall.end.posX - wall.start.posX) / distance;
			diry[i] = (wall.end.posY - wall.start.posY) / distance;
			// Weights in [0,1]: dx is 1 for a horizontal edge and 0 for a vertical one, dy the
			// reverse; a 45 degree edge gets 0.5 for each, since acos(0.707) is pi/4.
			dsx += dx[i] = Math.acos(Math.abs(diry[i])) * 2d / Math.PI;
			dsy += dy[i] = Math.acos(Math.abs(dirx[i])) * 2d / Math.PI;
			// Walks the outline with the measured lengths; after the start point is subtracted
			// below, ax and ay hold the gap by which that walk fails to close.
			ax += dirx[i] * measuredLengths[i];
			ay += diry[i] * measuredLengths[i];
		}
		// Error to correct
		ax -= px;
		ay -= py;
		for (int i = 0; i < room.edges.size(); i++) {
			wall = room.edges.get(i);
			double distance = wall.getLength();
			if (measuredFlags[i]) {
				distance = measuredLengths[i];
			}
			// Each edge absorbs the share dx[i]/dsx of the x gap and dy[i]/dsy of the y gap; the
			// shares add up to the whole gap, so the outline closes. With two horizontal edges of
			// weight 1, each takes half of ax.
			px += dirx[i] * distance - dx[i] * ax / dsx;
			py += diry[i] * distance - dy[i] * ay / dsy;
			// Ends are dragged in edge order, starting from the first edge's start point, which is
			// not moved.
			wall.end.dragTo(px, py);
		}
		// The room is shifted by the offset computeBounds returns only when an edge now crosses a
		// level wall.
		if (touchesWall(level)) {
			double[] steps = AddRoomCommand.computeBounds(m, level, planView, true);
			room.dragTo(steps[0], steps[1]);
		}
	}
	
	/**
	 * @return true if any edge of the room crosses a wall of the level.
	 */
	private boolean touchesWall(Level level) {
		for (Wall2 measured : room.edges) {
			for (Wall2 wall2 : level.iterateWalls()) {
				if (wall2.crossesWall(measured)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void advanceIndex() {
		// Wraps to 0 after the last edge, so selection cycles through the room.
		selectedIndex++;
		if (selectedIndex >= room.edges.size()) {
			selectedIndex = 0;
		}
	}
	
	private boolean allMeasured() {
		for (boolean b : measuredFlags) {
			if (!b) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_signal;
	}
	
	@Override
	public boolean onScroll(Model model, Level level, PlanView planView, PlanController controller, double value) {
		measuredLengths[selectedIndex] = value;
		measuredFlags[selectedIndex] = true;
		advanceIndex();
		// Skips measured edges; the loop ends because allMeasured is false only while some
		// unmeasured edge remains to land on.
		while (measuredFlags[selectedIndex] && !allMeasured()) {
			advanceIndex();
		}
		if (!allMeasured()) {
			// Highlights the next edge to measure and keeps waiting for values.
			planView.selectWithRefresh(room.edges.get(selectedIndex), false);
			return false;
		}

		relaxRoom(model, level, planView);
		planView.showPreview(room.getBounds(model, level), 0.5);
		controller.applyTarget(HitResult.forRoom(room), false);
		controller.setKeepScreenOn(false);
        return true;
	}
	
	@Override
	public Tool.Outcome onPress(Model model, Level level, PlanView planView,
			PlanController controller, HitResult touched) {
		if (touched != null) {
			// The scope is cast to an edge, as getHandles offers only EDGE handles; an edge not in
			// this room leaves the selection unchanged.
			Wall2 wall = (Wall2)touched.scope;
			for (int i = 0; i < room.edges.size(); i++) {
				if (room.edges.get(i) == wall) {
					selectedIndex = i;
					planView.selectWithRefresh(wall, false);
					break;
				}
			}
		}
		return Tool.Outcome.NOTFINISHED_HANDLED;
	}

    @Override
    public boolean onPress(PlanController controller, Model model, Level level,
            PlanView planView, HitResult[] selection) {
        // If history can't be saved, the command stops before anything is allocated or changed.
        if (!controller.saveHistory(false)) {
			return true;
		}
		measuredLengths = new double[room.edges.size()];
		measuredFlags = new boolean[room.edges.size()];
		// Replaces the first selection entry with a measuring marker whose cancel action only
		// reselects the room; edges stay unchanged because relaxRoom runs only after the last
		// value.
		selection[0] = HitResult.forType(HitResult.HitType.MEASURING, new NullElement(), new AcceptCommand() {
			/** Keep the room selected */
			@Override
			public boolean onPress(PlanController controller, Model model, Level level, PlanView planView, HitResult[] selection) {
				controller.applyTarget(HitResult.forRoom(room), false);
				return true;
			}
			
			@Override
			public int getIconRes() {
				return R.drawable.ic_action_remove;
			}
			
			@Override
			public int getTitleRes() {
				return android.R.string.cancel;
			}
		});
		// Kept on while measuring; onScroll turns it off once the room is finished.
		controller.setKeepScreenOn(true);
		// Show handle at first edge
		planView.selectWithRefresh(room.edges.get(0), false);
		return false;
	}

	@Override
	public Tool.DoorMode getDoorMode() {
		return Tool.DoorMode.YES;
	}
    
    @Override
    public HitResult.HitType[] getHandles() {
    	return new HitResult.HitType[] {HitResult.HitType.EDGE};
    }
    
    @Override
    public boolean isLocked() {
    	return true;
    }
    
    @Override
    public int getTitleRes() {
        return R.string.command_measureRoom;
    }
}
