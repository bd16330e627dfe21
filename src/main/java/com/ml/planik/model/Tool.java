/*
 * Defines an editing tool run against a model and level: begin starts it with a viewport and a
 * list of doubles, dragTo feeds pointer positions, listHandles supplies overlays at a scale,
 * getSelectedItems reports selected dimensions, and isMergeableWith tells whether a following tool
 * can be combined with it.
 */
package com.ml.planik.model;

import com.ml.planik.dimension.Dimension;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.overlay.Overlay;

import java.util.List;

import org.apache.commons.collections.primitives.ArrayDoubleList;

public interface Tool extends IntMap {
	/**
	 * Adds onPointer, which receives the object of type T under the pointer together with the
	 * position.
	 */
	public interface TypedTool<T> extends Tool {
		void onPointer(T object, double x, double y);
	}

	boolean isCancellable();

	int getType();

	List<Overlay> listHandles(Model model, Level level, double scale);

	void dragTo(double x, double y);

	void begin(Model model, Level level, Viewport portal, ArrayDoubleList renderer);

	void attachTo(Level level, ToolAction inst);

	boolean isMergeableWith(Tool next);

	Dimension[] getSelectedItems(Model model, Level level);

	OpeningView[] getPanels();

	ColorPalette getHandle(int i);

	/**
	 * Kinds of action a tool can be attached to a level with through attachTo.
	 */
	enum ToolAction {
		SET_COLOR, PROPERTIES, MOVE_FURNITURE, MOVE_FURNITURE_EDGE, ROTATE_FURNITURE, CLONE_FURNITURE, DELETE_FURNITURE, MOVE_FURNITURE_HANLE, HEATMAP_SET_RADIUS, RESIZE, MIRROR;

	}
}
