package com.ml.planik.view;

import com.baas.tg302.R;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Position;
import com.ml.planik.platform.Canvas2;

/**
 * View for a wall segment, showing a lock icon for locked walls
 * 
 * @see PlanPart
 */
public final class LockedOpeningView extends OpeningView {

	private final TextLabel lockIcon = new TextLabel(false);
	private final PlanPart wall;

	public LockedOpeningView(PlanPart segment) {
		this.wall = segment;
	}

	@Override
	public void draw(final Canvas2 c, final DisplayMode displayMode, final Viewport viewport, PlanView v) {
		// Hidden walls draw neither lines nor label.
		if (wall.isHidden()) {
			return;
		}

		// Resource id when locked, 0 otherwise.
		lockIcon.setIconSize(wall.isLocked() ? R.drawable.lock : 0);
		Position p = viewport.toScreenScratch(wall.getStartX(), wall.getStartY());
		final float sx = (float) p.x;
		final float sy = (float) p.y;
		// Start coordinates are read out before p is replaced by this call.
		p = viewport.toScreenScratch(wall.getEndX(), wall.getEndY());
		final float rx = (float) p.x;
		final float ry = (float) p.y;
		// The normal offset is the wall's screen thickness plus 10, so the dimension clears the wall.
		setGeometry(viewport.toScreenLength(wall.getThickness()) + 10, sx, sy, rx, ry);
		// 0 and Double.MAX_VALUE clamp to the whole wall, so the label sits at its middle.
		// The label shows the wall length in the view's unit next to the lock icon.
		drawWithLabel(c, displayMode, lockIcon.setText(v.getUnit().format(wall.getLength())), 0, Double.MAX_VALUE);
	}

}
