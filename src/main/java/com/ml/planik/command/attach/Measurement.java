package com.ml.planik.command.attach;

import com.ml.planik.model.Model;
import com.ml.planik.model.Room;

/**
 * Brackets one step of a change to a room: during the step snapping uses the snap distance the change started with
 * (the view changes it with the zoom), and afterwards the room's measures are computed afresh.
 */
public final class Measurement {
	private final double snapDistance;
	private final Room room;
	private double previous;

	public Measurement(double snapDistance, Room room) {
		this.snapDistance = snapDistance;
		this.room = room;
	}

	public void begin() {
		previous = Model.snapDistance;
		Model.snapDistance = snapDistance;
	}

	public void end() {
		Model.snapDistance = previous;
		room.invalidateMeasures();
	}
}
