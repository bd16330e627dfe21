package com.ml.planik.command.attach;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Shape;
import com.ml.planik.view.OpeningView;

/**
 * Edits one numeric size of an element (a length, a width or a thickness) that the
 * {@link com.ml.planik.command.ResizeCommand} receives as typed or measured values. The element's
 * createView returns a subclass that applies the value in {@link #resize(double)}.
 */
public abstract class AxisRenderer implements Shape.Renderer {

	/** Which size of the element is edited, as passed to createView. */
	protected final int axis;

	public AxisRenderer(int axis) {
		this.axis = axis;
	}

	/** Applies a new value of the edited size. */
	public abstract void resize(double value);

	@Override
	public void update(double value, Model model, Level level) {
		resize(value);
	}

	@Override
	public void render(Level level) {
	}

	/** @return the marker shown while the size is edited, or null for none */
	@Override
	public OpeningView getOverlay() {
		return null;
	}
}
