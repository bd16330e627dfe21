/*
 * Implements the Tool interface with nearly every callback empty or returning a fixed value (0,
 * null, false or ColorPalette.NONE); only begin, which passes its arguments on to the part room,
 * and listHandles, which reports the two ends of the handle wall as markers, do any work.
 */
package com.ml.planik.model;

import com.ml.planik.dimension.Dimension;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.overlay.MarkerOverlay;
import com.ml.planik.view.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.primitives.ArrayDoubleList;

public final class Composite implements Tool {

	/**
	 * Must be assigned before begin runs, since begin calls into it directly.
	 */
	public Room part;
	public Wall2 handle;

	@Override
	public void dragTo(double x, double y) {

	}

	@Override
	public void put(int i, int j) {

	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public OpeningView[] getPanels() {
		return null;
	}

	@Override
	public ColorPalette getHandle(int index) {
		return ColorPalette.NONE;
	}

	@Override
	public boolean isCancellable() {
		return false;
	}

	@Override
	public void attachTo(Level level, ToolAction action) {

	}

	@Override
	public boolean isMergeableWith(Tool other) {
		return false;
	}

	@Override
	public void begin(Model model, Level level, Viewport viewport, ArrayDoubleList renderer) {
		part.begin(model, level, viewport, renderer);
	}

	@Override
	public List<Overlay> listHandles(Model model, Level level, double scale) {
		// Sized for exactly the two end markers added below.
		List<Overlay> view = new ArrayList<>(2);
		view.add(new MarkerOverlay(handle.start));
		view.add(new MarkerOverlay(handle.end));
		return view;
	}

	@Override
	public Dimension[] getSelectedItems(Model model, Level level) {
		return null;
	}

	@Override
	public int get(int index) {
		return 0;
	}

}
