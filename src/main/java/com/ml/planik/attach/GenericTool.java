/*
 * Base for drag tools that move one typed handle. attach registers the listeners and cursor helper
 * with the move history, asks the subclass for a snapper, and builds a position finder whose hooks
 * call the overridable methods below. dragTo then resolves each pointer position from the subclass
 * start point. The finder's moveTo records that point and passes it on to the tool.
 */
package com.ml.planik.attach;

import com.ml.planik.command.Preferences;
import com.ml.planik.a.shape.Shape;
import com.ml.planik.a.shape.Unbounded;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.model.Tool;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.view.BoundingBox;

import java.util.Collection;

public abstract class GenericTool<TY extends Tool.TypedTool<TX>, TX> extends Connector {
	private final TY tool;
	private final TX key;
	/**
	 * Created in attach and used by dragTo, so attach must run before any drag.
	 */
	protected PositionFinder<TX> painter;
	private final CursorHelper cursorHelper;
	private final Collection<ConnectorListener> listeners;
	/** Where the tool was last moved to, its start point until then. */
	private final double[] target = new double[2];

	public GenericTool(TY tool, TX key, CursorHelper cursorHelper, Collection<ConnectorListener> listeners) {
		this.tool = tool;
		this.key = key;
		this.cursorHelper = cursorHelper;
		this.listeners = listeners;
	}

	@Override
	public Connector attach(Model model, MoveHistory movement, Preferences preferences) {
		for (ConnectorListener l : listeners) {
			movement.register(l);
		}
		movement.register(cursorHelper);
		final Snapper tester = createTester(model, model.getCurrentLevel());
		// Seeded before the finder exists, so getTarget reports the start point until the first
		// move.
		target[0] = getStartX();
		target[1] = getStartY();
		painter = new PositionFinder<TX>(key, tester) {

			// Handle offsets map to getOffset for x and to getLimit for y, and both default to 0.
			@Override
			public double handleOffsetX(int i) {
				return getOffset(i);
			}

			@Override
			protected void moveTo(TX index, double x, double y) {
				// target is written before the tool is called, so getTarget already returns the
				// new point while onPointer runs.
				target[0] = x;
				target[1] = y;
				tool.onPointer(index, x, y);
			}

			@Override
			public boolean isConstrained() {
				return isReady(model);
			}

			@Override
			public double handleOffsetY(int i) {
				return getLimit(i);
			}

			@Override
			public Shape getMetric() {
				return getStyle();
			}

			@Override
			public int handleCount() {
				return getCount();
			}

		};
		return this;
	}

	@Override
	public Position dragTo(double px, double py, BoundingBox bounds) {
        // The cursor helper and every listener are reset before each search.
        cursorHelper.reset();
        for (ConnectorListener l : listeners) {
			l.reset();
		}
		// Each search starts from the subclass start point, not from the last target.
		return painter.findPosition(getStartX(), getStartY(), px, py, bounds);
	}

	protected abstract double getStartY();

	protected abstract double getStartX();

	@Override
	public void setFlags(int value, boolean enabled) {
	}

	@Override
	public boolean handleEvent(SnapTarget target, Model model, Level level) {
		return false;
	}

	@Override
	public double[] getPoints() {
		return null;
	}

	@Override
	public double[] getTarget() {
		return target;
	}

	protected abstract boolean isReady(Model model);

	/**
	 * Defaults describe one handle, from getCount, at offset 0, 0 within the unbounded shape from
	 * getStyle.
	 */
	protected double getLimit(int i) {
		return 0;
	}

	protected Shape getStyle() {
		return Unbounded.UNBOUNDED;
	}

	protected int getCount() {
		return 1;
	}

	protected double getOffset(int index) {
		return 0;
	}

	/**
	 * Creates hit tester for snapper.
	 */
	protected abstract Snapper createTester(final Model model, final Level level);
}
