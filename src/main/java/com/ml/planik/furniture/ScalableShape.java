/*
 * Provides a resizable furniture base whose outline points are stored twice: as absolute values in
 * `coords2` and as fractions of width and height in `baseCoords`. When built with `scaled` true,
 * each width or height change recomputes every handle from its fractions times the new size, so
 * the outline stretches with its box. Inline editing is disabled, connectors are reported, and
 * editing uses a plain `Snapper`. `ValueLabels` draws a chain of dimensions along a connector
 * axis, split at chosen `coords2` values.
 */
package com.ml.planik.furniture;

import com.ml.planik.attach.Snapper;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.TextLabel;
import com.ml.planik.view.Viewport;

import java.util.Arrays;

/**
 * Base class for a {@link ResizableFurniture} which consists of vertical/horizontal scalable parts
 */
public abstract class ScalableShape extends ResizableFurniture {
	private final boolean scaled;

	public ScalableShape(int type, boolean scaled) {
		super(type);
		this.scaled = scaled;
	}

	@Override
	protected final boolean isEditable() {
		return false;
	}

	@Override
	public boolean hasConnectors() {
		return true;
	}

	@Override
	public Snapper createEditAction(Model model, Level level, Handle handle) {
		return new Snapper();
	}

	/**
	 * Use relative positions to scale the shape
	 */
	protected void addPoints(double... coords) {
		// Null is ignored; otherwise coords are read as x, y pairs, so the array length must be
		// even.
		if (coords == null) {
			return;
		}
		for (int i = 0; i < coords.length; i += 2)
		{
			double x = coords[i];
			double y = coords[i + 1];
			this.coords2.add(x);
			this.coords2.add(y);
			// Fractions are taken against the width and height at call time, which must already be
			// set: width 200 and x 50 give 0.25.
			this.baseCoords.add(x / width);
			this.baseCoords.add(y / height);

		}
	}

	@Override
	protected void setWidth(double value) {
		super.setWidth(value);
		if (scaled) {
			// Runs after `super.setWidth`; handles are numbered in pair order from 0. A fraction
			// of 0.25 with a new width of 400 puts the handle at x 100, while y uses the current
			// height.
			double scaleX = getWidth();
			for (int i = 0, j = 0; i < baseCoords.size(); i += 2) {
				setHandle(j++, baseCoords.get(i) * scaleX, baseCoords.get(i + 1) * height);
			}
		}
	}

	@Override
	protected void setHeight(double value) {
		super.setHeight(value);
		if (scaled) {
			// Mirror of `setWidth`: y comes from the fraction times the new height, and x from the
			// current width.
			double scaleY = getHeight();
			for (int i = 0, j = 0; i < baseCoords.size(); i += 2) {
				setHandle(j++, baseCoords.get(i) * width, baseCoords.get(i + 1) * scaleY);
			}
		}
	}

	/**
	 * Shows length labels in an axis-aligned {@link ResizableFurniture}
	 */
	final class ValueLabels extends OpeningView {
		private final TextLabel labelBuffer;
		private final Shape.Connector axis;
		private final int[] indices;
		private final double[] values;
		private final boolean inverted;

		protected ValueLabels(Shape.Connector axis, boolean inverted, int... indices) {
			this.labelBuffer = new TextLabel(false);
			this.axis = axis;
			this.indices = indices;
			this.values = new double[indices.length];
			this.inverted = inverted;
		}

		@Override
		public void draw(Canvas2 canvas, DisplayMode drawWhat, Viewport viewport, final PlanView view) {
			// Axis endpoints are converted to screen space, and their order is swapped for shapes
			// mirrored in X.
			Position tl = viewport.toScreenScratch(axis.getX2(), axis.getY2());
			float tlx = (float)tl.x;
			float tly = (float)tl.y;
			Position other = viewport.toScreenScratch(axis.from.getPosition());
			if (axis.getShape().isMirrorX()) {
				setGeometry(30.0, (float)other.x, (float)other.y, tlx, tly);
			} else {
				setGeometry(30.0, tlx, tly, (float)other.x, (float)other.y);
			}
			double length = axis.getHalfSize();
			// project coordinates
			for (int i = 0; i < indices.length; i++) {
				// When not inverted, positions are measured from the other end: length 100 and
				// coord 20 give 80, while inverted gives 20.
				values[i] = inverted ? coords2.getValueAt(indices[i]) : length - coords2.getValueAt(indices[i]);
			}
			// order dimensions
			Arrays.sort(values);
			double lastPos = 0.0;
			double lastSPos = 0.0;
			// Runs `values.length + 1` times; the last pass uses the full length, so the final
			// segment reaches the axis end. Length 100 with values 30 and 70 gives labels of 30,
			// 40 and 30.
			for (int i = 0; i <= values.length; i++) {
				final double pos = i >= values.length ? length : values[i];
				final double sPos = viewport.toScreenLength(pos);
				final String t = view.getUnit().format(pos - lastPos);
				// A gap that formats as "0" gets no label, and `lastPos` stays put, so that gap
				// merges into the following segment.
				if (!"0".equals(t)) {
					labelBuffer.setText(t);
					drawWithLabel(canvas, drawWhat, labelBuffer, lastSPos, sPos);
					lastPos = pos;
					lastSPos = sPos;
				}
			}
		}
	}
}
