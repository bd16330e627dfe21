/*
 * Builds an elliptic prism around the Y axis from flat triangles, with `segments` side faces, and
 * writes them at the current `depth` slot of the inherited DrawState vertex and normal arrays. The
 * setters only store the two radii, the height and the segment count; many of them are aliases
 * that write the same fields. Every draw-style entry point ends in `drawTo`, which reads those
 * fields together with the inherited `flags`, `packedColors` and `swap` arrays for the current
 * depth. Side, top and bottom faces are emitted separately, and each group has its own flag and
 * colour index.
 */
package com.ml.planik.view.render;

import com.ml.planik.view.render.SceneBuilder.Mesh;
import com.ml.planik.view.render.RenderContext.DrawState;

/**
 * Cylinder primitive, with Y up.
 * 
 */
public class Cylinder extends DrawState {
	/**
	 * Number of side faces around the circumference, 10 by default; every loop in drawTo runs this
	 * many times, so zero or a negative count emits no side or cap triangles.
	 */
	private int segments = 10;
	/**
	 * Radius along X, used as the x multiplier of every vertex cosine term.
	 */
	private double halfWidth;
	/**
	 * Radius along Z, used as the z multiplier of every vertex sine term.
	 */
	private double halfHeight;
	/**
	 * Full extent along Y; the shape spans from -height/2 to height/2, so it is centred on the
	 * local origin.
	 */
	private double height;

	Cylinder(Mesh coordinates, Mesh coordsForced, Lighting lighting) {
		super(coordinates, coordsForced, 3, lighting);
		// Zeroes all three dimensions, so drawTo emits nothing until a positive height is set
		// through setDepth, setHeight, setSizeZ or setSpanZ.
		reset();
	}

	public void setHalfWidth(double halfWidth2) {
		halfWidth = halfWidth2;
	}

	public void drawTo(final MatrixStack ms) {
		// Zero or negative height draws nothing, not even the caps.
		if (height <= 0)
			return;
		final float[] mmx = ms.currentMatrix();
		// Normals are computed as transformed offset points minus this transformed origin, which
		// turns them into directions under the current matrix.
		float[] origin = lighting.transformOrigin(mmx);
		float centerX = origin[0];
		float centerY = origin[1];
		float centerZ = origin[2];
		// When swap is set for this depth, the side normals are negated.
		double k = swap[depth] ? -1 : 1;
		boolean revert = ms.isMirrored();
		// cylinder planes
		if (flags[depth][2]) {
			// Flag index 2 selects the side faces, which use colour slot 2.
			setTargetIndex(packedColors[depth][2]);
			// Starting with the last segment makes the first pass join angle 0 to the final rim
			// point and close the ring; with 10 segments, i = 0 pairs 0° with 324°.
			int lastIndex = segments - 1;
			for (int i = 0; i < segments; i++) {
				final double angle = 2 * Math.PI * i / segments;
				final double lastAngle = 2 * Math.PI * lastIndex / segments;
				final double cos = Math.cos(angle);
				final double sin = Math.sin(angle);
				float[] normal = lighting.transformOffset(mmx, halfHeight * k * cos, 0, halfWidth * k * sin, true);
				float normalC1x = normal[0] - centerX;
				float normalC1y = normal[1] - centerY;
				float normalC1z = normal[2] - centerZ;
				final double cos2 = Math.cos(lastAngle);
				final double sin2 = Math.sin(lastAngle);
				float[] normal2 = lighting.transformOffset(mmx, halfHeight * k * cos2, 0, halfWidth * k * sin2, true);
				float normalC2x = normal2[0] - centerX;
				float normalC2y = normal2[1] - centerY;
				float normalC2z = normal2[2] - centerZ;
				// Two triangles per segment form one side quad.
				vertexX[depth][0] = (float) (halfWidth * cos2);
				// First triangle: previous-bottom, previous-top, current-top. Each vertex carries
				// the normal of its own angle, so shading varies around the ring instead of being
				// flat per face.
				vertexY[depth][0] = (float) (-height / 2);
				vertexZ[depth][0] = (float) (halfHeight * sin2);
				normalX[depth][0] = normalC2x;
				normalY[depth][0] = normalC2y;
				normalZ[depth][0] = normalC2z;
				vertexX[depth][1] = (float) (halfWidth * cos2);
				vertexY[depth][1] = (float) (height / 2);
				vertexZ[depth][1] = (float) (halfHeight * sin2);
				normalX[depth][1] = normalC2x;
				normalY[depth][1] = normalC2y;
				normalZ[depth][1] = normalC2z;
				vertexX[depth][2] = (float) (halfWidth * cos);
				vertexY[depth][2] = (float) (height / 2);
				vertexZ[depth][2] = (float) (halfHeight * sin);
				normalX[depth][2] = normalC1x;
				normalY[depth][2] = normalC1y;
				normalZ[depth][2] = normalC1z;
				renderTriangle(mmx, revert, false, false);
				// Second triangle: current-top, current-bottom, previous-bottom, which completes
				// the quad between the two angles.
				vertexX[depth][0] = (float) (halfWidth * cos);
				vertexY[depth][0] = (float) (height / 2);
				vertexZ[depth][0] = (float) (halfHeight * sin);
				normalX[depth][0] = normalC1x;
				normalY[depth][0] = normalC1y;
				normalZ[depth][0] = normalC1z;
				vertexX[depth][1] = (float) (halfWidth * cos);
				vertexY[depth][1] = (float) (-height / 2);
				vertexZ[depth][1] = (float) (halfHeight * sin);
				normalX[depth][1] = normalC1x;
				normalY[depth][1] = normalC1y;
				normalZ[depth][1] = normalC1z;
				vertexX[depth][2] = (float) (halfWidth * cos2);
				vertexY[depth][2] = (float) (-height / 2);
				vertexZ[depth][2] = (float) (halfHeight * sin2);
				normalX[depth][2] = normalC2x;
				normalY[depth][2] = normalC2y;
				normalZ[depth][2] = normalC2z;
				renderTriangle(mmx, revert, false, false);
				lastIndex = i;
			}
		}
		// top plane
		if (flags[depth][0]) {
			setTargetIndex(packedColors[depth][0]);
			// A cap has one normal, added to the primary mesh once before its fan, so renderFaces
			// receives positions only.
			float[] normal = lighting.transformOffset(mmx, 0, 1, 0, false);
			primary.addVertex(normal[0] - centerX, normal[1] - centerY, normal[2] - centerZ);
			int lastIndex = segments - 1;
			for (int i = 0; i < segments; i++) {
				final double angle = 2 * Math.PI * i / segments;
				final double lastAngle = 2 * Math.PI * lastIndex / segments;
				final double cos = Math.cos(angle);
				final double sin = Math.sin(angle);
				final double cos2 = Math.cos(lastAngle);
				final double sin2 = Math.sin(lastAngle);
				// Fan triangle: cap centre, current rim point, previous rim point.
				vertexX[depth][0] = 0;
				vertexY[depth][0] = (float) (height / 2);
				vertexZ[depth][0] = 0;
				vertexX[depth][1] = (float) (cos * halfWidth);
				vertexY[depth][1] = (float) (height / 2);
				vertexZ[depth][1] = (float) (sin * halfHeight);
				vertexX[depth][2] = (float) (cos2 * halfWidth);
				vertexY[depth][2] = (float) (height / 2);
				vertexZ[depth][2] = (float) (sin2 * halfHeight);
				renderFaces(mmx, false, revert);
				lastIndex = i;
			}
		}
		// bottom plane
		if (flags[depth][1]) {
			setTargetIndex(packedColors[depth][1]);
			float[] normal = lighting.transformOffset(mmx, 0, -1, 0, false);
			primary.addVertex(normal[0] - centerX, normal[1] - centerY, normal[2] - centerZ);
			int lastIndex = segments - 1;
			for (int i = 0; i < segments; i++) {
				final double angle = 2 * Math.PI * i / segments;
				final double lastAngle = 2 * Math.PI * lastIndex / segments;
				final double cos = Math.cos(angle);
				final double sin = Math.sin(angle);
				final double cos2 = Math.cos(lastAngle);
				final double sin2 = Math.sin(lastAngle);
				vertexX[depth][0] = 0;
				vertexY[depth][0] = (float) (-height / 2);
				vertexZ[depth][0] = 0;
				// The rim order is the reverse of the top cap (previous, then current), so the
				// winding flips and the bottom cap faces the opposite way.
				vertexX[depth][1] = (float) (cos2 * halfWidth);
				vertexY[depth][1] = (float) (-height / 2);
				vertexZ[depth][1] = (float) (sin2 * halfHeight);
				vertexX[depth][2] = (float) (cos * halfWidth);
				vertexY[depth][2] = (float) (-height / 2);
				vertexZ[depth][2] = (float) (sin * halfHeight);
				renderFaces(mmx, false, revert);
				lastIndex = i;
			}
		}
	}

	@Override
	public void reset() {
		// Clears the inherited draw state as well as the three dimensions.
		super.reset();
		height = 0;
		halfHeight = 0;
		halfWidth = 0;
	}

	public void setHalfHeight(double halfHeight) {
		this.halfHeight = halfHeight;
	}

	public void setSegments(final int segs) {
		segments = segs;
	}

	public void setDepth(final double height) {
		this.height = height;
	}

	@Override
	public double getSpanX() {
		// Spans are full widths, so a radius of 0.5 reports 1.0.
		return halfWidth * 2;
	}

	@Override
	public double getSpanY() {
		return height;
	}

	@Override
	public double getSpanZ() {
		return halfHeight * 2;
	}

	// The names below are the ones the symbol classes and the library symbols' C steps use: x and y
	// are the two radii (y along this cylinder's z), z is the height; spans are full widths.

	public void render(MatrixStack ms) {
		drawTo(ms);
	}

	public void draw(MatrixStack ms) {
		drawTo(ms);
	}

	public void setTransform(MatrixStack ms) {
		drawTo(ms);
	}

	public void setSizeX(double radius) {
		halfWidth = radius;
	}

	public void setSizeY(double radius) {
		halfHeight = radius;
	}

	public void setSizeZ(double height) {
		this.height = height;
	}

	public void setSpanX(double size) {
		// Halves the full width into a radius: setSpanX(2.0) stores halfWidth 1.0, and getSpanX
		// then returns 2.0 again.
		setSizeX(size / 2);
	}

	public void setSpanY(double size) {
		setSizeY(size / 2);
	}

	public void setSpanZ(double size) {
		setSizeZ(size);
	}

	/** A library symbol's "CS:n:..." line: n is the segment count. */
	public void setPart(int segments) {
		this.segments = segments;
	}

	public void build(MatrixStack ms) {
		drawTo(ms);
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public void setRadiusX(double radius) {
		halfWidth = radius;
	}

	public void setRadiusZ(double radius) {
		halfHeight = radius;
	}

	public void setRadiusY(double radius) {
		halfHeight = radius;
	}

	public void setSides(int sides) {
		segments = sides;
	}
}
