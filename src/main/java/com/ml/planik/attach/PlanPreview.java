package com.ml.planik.attach;

import com.ml.planik.model.Model;
import com.ml.planik.model.Tool;
import com.ml.planik.model.Wall2;

import java.util.Collection;
import java.util.Collections;

/**
 * Connector for an element that moves itself through {@link Tool.TypedTool#onPointer}: a room, a corner, a door or
 * its sash, a wall's corner. The search starts at the element's point and snaps to what {@link #createTester}
 * offers; the position is never reported as constrained.
 */
public abstract class PlanPreview<TY extends Tool.TypedTool<TX>, TX> extends GenericTool<TY, TX> {
	private final double startX, startY;

	public PlanPreview(TY tool, TX key, double startX, double startY, Collection<ConnectorListener> listeners) {
		super(tool, key, new CursorHelper(null, Collections.<Wall2> emptyList()), listeners);
		this.startX = startX;
		this.startY = startY;
	}

	@Override
	protected double getStartX() {
		return startX;
	}

	@Override
	protected double getStartY() {
		return startY;
	}

	@Override
	protected boolean isReady(Model model) {
		return false;
	}
}
