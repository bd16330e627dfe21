/*
 * Contract for anything drawn over a plan view, such as MarkerOverlay.
 */
package com.ml.planik.view.overlay;

import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.PlanView;

public interface Overlay {
	void draw(Canvas2 canvas, PlanView planView);
}
