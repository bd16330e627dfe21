package com.ml.planik.attach.strategy;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.view.BoundingBox;

/**
 * Strategy for anchoring a furniture or shape while it is dragged.
 * 
 * @see DoorPairAnchor
 */
public interface AnchorStrategy {
	void applyLayout(Level level);

	Position resolvePosition(double x, double y, Level level, Model model, BoundingBox clipArea);

	/**
	 * Called when a drag starts. Implementations build here the state that resolvePosition uses.
	 */
	void begin(Model model, Level level, double mouseX, double mouseY);

	/** Same as applyLayout. */
	default void finish(Level level) {
		applyLayout(level);
	}

	/** Same as resolvePosition. */
	default Position snapTo(double x, double y, Level level, Model model, BoundingBox clipArea) {
		return resolvePosition(x, y, level, model, clipArea);
	}
}
