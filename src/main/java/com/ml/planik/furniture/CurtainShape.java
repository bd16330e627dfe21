/*
 * Models a curtain rail holding one to ten curtain panels, each drawn as a sine wave across its
 * span. coords2 stores each panel as four values (left x, y, right x, y), so panel k owns slots 4k
 * to 4k+3. setComponents exposes the wave length and panel count, and collectComponents reads them
 * back, rebuilding coords2 when the count changes. rebuild emits the flat symbol, applyLayout
 * builds the 3D meshes, and both read the same coords2 panels and waveWidth.
 */
package com.ml.planik.furniture;

import com.baas.tg302.R;
import com.ml.planik.Utils;
import com.ml.planik.command.PlanController;
import com.ml.planik.model.Level;
import com.ml.planik.c.measure.Property;
import com.ml.planik.c.measure.ValueType;
import com.ml.planik.c.measure.ValueCodec.BoundedDoubleCodec;
import com.ml.planik.c.measure.ValueCodec.DoubleRangeCodec;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.WallMesh;
import com.ml.planik.view.render.RenderContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A curtain drawn as a wave along its width.
 */
public class CurtainShape extends ScalableShape {

	/** Scratch anchors of the symbol. */
	final Anchor start = new Anchor(), upperRight = new Anchor(), upperLeft = new Anchor(), lowerLeft = new Anchor();
	/**
	 * Length of one full sine period, in plan units; every path where this is edited or loaded
	 * replaces a zero with 20.
	 */
	private double waveWidth = 20;

	public CurtainShape(int id) {
		super(id, true);
	}

	/**
	 * Adds wave points in local x starting at 0, with y in [-halfThickness, halfThickness]; for
	 * width 60 and waveWidth 20, numPoints is (int) 19.998 = 19, step is about 3.16, and 20 points
	 * are added because the loop includes both ends.
	 */
	private void drawWave(final WallMesh.WallPath curtainPath, final double halfThickness, final double width) {
		if (width == 0.0) {
			return;
		}

		final int numPoints = Math.max(1, (int) (width / waveWidth * 6.666));
		double step = width / numPoints;
		// Scales x so that the sine completes exactly one period every waveWidth units.
		final double rad = 2.0 * Math.PI / waveWidth;
		for (int first = 0; first <= numPoints; ++first) {
			double x = step * first;
			curtainPath.addPoint(x, Math.sin(x * rad) * halfThickness, null);
		}
	}

	@Override
	public double getMaxWidth() {
		return 225.0;
	}

	@Override
	public double getLimitX() {
		return 5.0;
	}

	@Override
	public double getMinWidth() {
		return 10;
	}

	@Override
	protected double getMinHeight() {
		return 2.0;
	}

	protected double getDefaultHeight() {
		return 2.0;
	}

	@Override
	protected double getMaxHeight() {
		return 200.0;
	}

	@Override
	public boolean canMirrorX() {
		return true;
	}

	@Override
	public void reset() {
		setMirrored(!isMirrored());
		rotateBy(0.0);
		mirror();
	}

	@Override
	protected void setHandle(int h, double x, double y) {
		// Keeps the dragged handle within the rail, from 0 to width, and pins its y to the
		// vertical middle of the shape.
		if (x < 0) {
			x = 0;
		}
		if (x > width) {
			x = width;
		}
		super.setHandle(h, x, height / 2);
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack root, double t) {
		// Panels are built on the wall mesh first; the footprint is switched to baseStack later
		// for the rail.
		root.setFootprint(renderer.wallMesh);
		double halfWidth = getHeight() / 2;

		renderer.wallMesh.setClosedLoop(true);
		for (int i = 0; i < coords2.size(); i += 4) {
			renderer.wallMesh.reset();
			((RenderContext.DrawState) renderer.wallMesh).fillColor(getColor(0));

			double lower = coords2.get(i);
			double higher = coords2.get(i + 2);
			double x = Math.min(lower, higher);
			// Panel ends may be stored in either order, so min and max give the left edge and a
			// non-negative span.
			double width = Math.max(lower, higher) - x;

			// curtain
			drawWave(renderer.wallMesh.addPath(- t / 2, 0, 0), halfWidth, width);

			// border
			final double borderWidth = 1.2;
			// The border wave sits 1.2 inside the opposite face, at t / 2 - 1.2, and has a fixed
			// 1.2 amplitude, so it does not follow the curtain height.
			drawWave(renderer.wallMesh.addPath(t / 2 - borderWidth, 0, 0), borderWidth, width);

			// fill
			renderer.wallMesh.build(root.duplicate().alignBack(0).alignLeft(x - width / 2));

			// back side with inverted normals
			renderer.wallMesh.setInvertNormals(true);
			((RenderContext.DrawState) renderer.wallMesh).setFillEnabled(true);
			// Builds the same paths a second time with normals flipped, so the panel has a visible
			// back face.
			renderer.wallMesh.build(root.duplicate().alignBack(0).alignLeft(x - width / 2));
		}

		root.setFootprint(renderer.baseStack);
		((RenderContext.DrawState) renderer.baseStack).fillColor(getColor(1));

		// The rail spans the full shape width, as a 1.2 by 1.2 bar aligned to the front.
		double baseY = getRailLength();
		double basement = 1.2;

		// build the base
		renderer.baseStack.setLength(baseY);
		renderer.baseStack.setHeight(basement);
		renderer.baseStack.setDepth(basement);
		renderer.baseStack.build(root.duplicate().alignFront(0));
	}

	@Override
	public void setComponents(ArrayList<Property> out) {
		out.add(new Property(ValueType.LENGTH, "wave", waveWidth, R.string.command_stuff_curtain_wave_width,
				new DoubleRangeCodec(2.0, 5000.0)));

		final double max = 10; // limit number of curtains
		final double min = 1;
		// Integer division gives the panel count, so 8 stored values report 2 curtains.
		final double position = coords2.size() / 4;
		out.add(new Property(ValueType.NUMBER, "curtains", position,
				R.string.command_stuff_curtain_count,
				new BoundedDoubleCodec(false, false, "0", min, max)));
	}

	@Override
	public void collectComponents(List<Property> componentList, Level level, PlanController controller) {
		boolean changed = false;
		for (Property e : componentList) {
			if ("wave".equals(e.name)) {
				double edited = (Double) e.value;
				// Marks a change only when the new length differs beyond Utils.isZero tolerance,
				// so retyping the same value does not invalidate.
				changed |= !Utils.isZero(edited - waveWidth);
				waveWidth = edited;
				if (waveWidth <= 0) {
					waveWidth = 20; // sensible default
				}
			} else if ("curtains".equals(e.name)) {
				final int max = 10;
				final int min = 1;
				// The count arrives as a Double, so it is rounded and then clamped to 1..10; for
				// example 0.4 becomes 0 and is then raised to 1.
				int position = (int) Math.round(((Double) e.value).doubleValue());
				if (position > max) {
					position = max;
				}
				if (position < min) {
					position = min;
				}
				final int oldPosition = coords2.size() / 4;
				if (position != oldPosition) {
					changed = true;
					double[] data;
					if (position < oldPosition) {
						// Fewer panels keeps the first position*4 values, dropping panels from the
						// end, and re-adds them through addPoints after both point lists are
						// cleared.
						data = coords2.subList(0, position * 4).toArray();
						coords2.clear();
						baseCoords.clear();
						addPoints(data);
					} else {
						data = new double[position * 4];
						if (coords2.size() > 0) {
							System.arraycopy(coords2.toArray(), 0, data, 0, coords2.size());
						}
						int posit = 0;
						// linear interpolate
						int numPoints = position * 2;
						// position is at least 1 here, so numPoints is at least 2 and the divisor
						// is at least 1. For 2 curtains, numPoints is 4 and step is 1/3, giving x
						// = 0, A/3, 2A/3 and A, where A is getRailLength().
						double step = 1.0 / (numPoints - 1);
						// Every interpolated point gets the same y, half the shape height,
						// matching the y that setHandle forces.
						double height = getHeight() / 2;
						for (int first = 0; first < numPoints; ++first) {
							// Consecutive points pair into panels, so for 2 curtains the panels
							// span [0, A/3] and [2A/3, A].
							data[posit++] = getRailLength() * first * step;
							data[posit++] = height;
						}
						coords2.clear();
						baseCoords.clear();
						addPoints(data);
					}
				}
			}
		}
		if (changed) {
			// Runs once after all properties are read, even when both of them changed.
			invalidate();
		}
	}

	@Override
	public void saveAttributes(Map<String, String> save) {
		super.saveAttributes(save);
		save.put("wave", Utils.format(waveWidth));
	}

	@Override
	protected void linkTo(final Shape to) {
		if (to instanceof CurtainShape) {
			waveWidth = ((CurtainShape) to).waveWidth;
		}
	}

	@Override
	public OpeningView[] drawOverlay(final ResizableFurniture.Handle handle) {
		int[] posit = new int[coords2.size() / 2];
		for (int i = 0, ii = 0; i < posit.length; ++i, ii += 2) {
			posit[i] = ii;
		}
		// posit lists the even offsets of every stored point, so 8 values give {0, 2, 4, 6}, one
		// label per panel end.
		return new OpeningView[] { new ValueLabels(connectors.get(1), isMirrored(), posit) };
	}

	@Override
	protected void saveExtras(final Map<String, String> data) {
		// Reads the wave length back from the saved "wave" key; a zero parse result falls back to
		// the 20-unit default.
		waveWidth = Utils.parseDouble(data.get("wave"));
		if (waveWidth == 0) {
			waveWidth = 20.0;
		}
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	protected void rebuild() {
		// Half the height is the amplitude, and adding it again below shifts the wave into [0,
		// height].
		double thickness = getHeight() / 2.0; // amplitude
		for (int z = 0; z < coords2.size(); z += 4) {
			double lower = coords2.get(z);
			double higher = coords2.get(z + 2);
			double x = Math.min(lower, higher);
			double width = Math.max(lower, higher) - x;
			if (width == 0.0) continue;
			int numPoints = Math.max(1, (int) (width / waveWidth * 6.666));
			double step = width / numPoints;
			final double rad = 2.0 * Math.PI / waveWidth;
			for (int first = 0; first <= numPoints; ++first) {
				// Unlike drawWave, x here is absolute, so the wave phase depends on where the
				// panel starts on the rail.
				double pointX = x + first * step;
				// shift the wave above zero
				double y = Math.sin(pointX * rad) * thickness + thickness;
				setPoint(start, pointX, 0, 0, y, 0, 0);
				if (first == 0) {
					beginPath(start, false, true, 0);
				} else {
					curveTo(start);
				}
			}
		}
		// draw the basement
		double basement = 0.6;
		double basementPositionZ = 0.5;
		// The four corners form a strip 1.2 deep, from -0.6 to 0.6, over unit length at z = 0.5;
		// it is added as both a face and a quad before the path is finished.
		setPoint(start, 0, 0, 0, basement, 0, basementPositionZ);
		setPoint(upperRight, 0, 0, 1, basement, 0, basementPositionZ);
		setPoint(upperLeft, 0, 0, 1, - basement, 0, basementPositionZ);
		setPoint(lowerLeft, 0, 0, 0, -basement, 0, basementPositionZ);
		addFace(start, upperRight, upperLeft, lowerLeft, 0, true, 1);
		addQuad(start, upperRight, upperLeft, lowerLeft, 0, false);
		finishPath();
	}

	/** @return the length of the curtain rail, along which the curtains hang */
	private double getRailLength() {
		return width;
	}
}
