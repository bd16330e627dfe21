/*
 * Wraps a WallPiece of a dimension as a Tool and Shape with a single dimension value. That value
 * comes from the DimensionResize that getEditTool builds; defaultValue is used until one exists or
 * while its dimension is near zero. An optional Provider supplies the selected parts and the
 * bounds, and its bounds take precedence over the resize label. Lock state is computed from
 * ConnectionUtil on each call. Most other Tool hooks do nothing or return fixed values.
 */
package com.ml.planik.dimension;

import com.ml.planik.GeometryUtils;
import com.ml.planik.command.DimensionResize;
import com.ml.planik.command.Preferences;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Shape;
import com.ml.planik.model.Tool;
import com.ml.planik.drawing.snap.ConnectionUtil;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.overlay.Overlay;

import java.util.List;

/**
 * Tool and shape built on a {@link WallPiece} of a dimension
 *
 */
public class WallOpening implements Tool, Shape {

	/**
	 * External source of the selected parts and hit bounds; when set, it overrides the defaults in
	 * getSelectedItems and getStyle2.
	 */
	public interface Provider {
		Dimension[] getParts(Model model, Level level);
		HitResult getBounds();
	}

	public final WallPiece wall;
	public final double defaultValue;
	public final Dimension room;
	private WallOpening.Provider provider;
	/**
	 * Set only by getEditTool and null before that call.
	 */
	private DimensionResize measure;

	public WallOpening(WallPiece wall, double value, Dimension room) {
		this.wall = wall;
		this.defaultValue = value;
		this.room = room;
	}

	@Override
	public double getValueAt(int i) {
		// Ignores i. Example: with measure reporting 2.5 the result is 2.5; with measure reporting
		// 0, or no measure, it is defaultValue.
		if (measure != null) {
			final double d = measure.getDimension();
			if (!GeometryUtils.isNearZero(d)) {
				return d;
			}
		}
		return defaultValue;
	}

	@Override
	public com.ml.planik.command.Tool getEditTool(Shape selection, int dim) {
		// The assignment keeps the tool that was handed out, so later getValueAt calls follow it;
		// a null result clears measure.
		return measure = ConnectionUtil.createConnection(wall, room);
	}

	@Override
	public void begin(Model model, Level level, Viewport viewport, org.apache.commons.collections.primitives.ArrayDoubleList renderer) {
		// Feeds the eight outline values that WallPiece.drawOutline stores, as four x,y pairs.
		for (double d: wall.corners) {
			renderer.add(d);
		}
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	@Override
	public LockState getState(int i) {
		// A fresh connection is built only to test it for null: non-null gives OK, otherwise a
		// shared target gives LOCKED and anything else gives LOCKED_OTHER.
		return ConnectionUtil.createConnection(wall, room) != null ? LockState.OK
				: (ConnectionUtil.hasSharedTarget(wall, room) ? LockState.LOCKED : LockState.LOCKED_OTHER);
	}

	@Override
	public int countItems() {
		return -1;
	}

	@Override
	public void attachTo(Level level, ToolAction action) {
		// NOP
	}

	@Override
	public ColorPalette getHandle(int i) {
		return ColorPalette.NONE;
	}

	@Override
	public List<Overlay> listHandles(Model model, Level level, double dpm) {
		return null;
	}

	@Override
	public void dragTo(double x, double y) {
		// NOP
	}

	@Override
	public void put(int dx, int dy) {
		// NOP
	}

	@Override
	public boolean isCancellable() {
		return false;
	}

	@Override
	public int get(int i) {
		return 0;
	}

	@Override
	public OpeningView[] getPanels() {
		return null;
	}

	@Override
	public boolean allowsZero(int i) {
		return false;
	}

	@Override
	public Model.Unit getDimensionUnit(int i) {
		return null;
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public Renderer createView(Model model, Preferences properties, int scale) {
		return null;
	}

	@Override
	public HitResult getStyle2() {
		// Uses the provider's bounds first, then the label from measure, and null when neither
		// exists.
		return provider != null ? provider.getBounds() : (measure == null ? null : measure.createDimensionLabel());
	}

	@Override
	public int getDimensionCount() {
		return 1;
	}

	@Override
	public Dimension[] getSelectedItems(Model model, Level level) {
		return provider == null ? null : provider.getParts(model, level);
	}

	@Override
	public boolean isMergeableWith(Tool other) {
		return false;
	}
}
