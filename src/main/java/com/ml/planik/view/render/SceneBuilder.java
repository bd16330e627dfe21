/*
 * Gathers the triangle meshes of a 3D plan scene and packs them into one interleaved vertex buffer
 * of nine floats per vertex: position scaled by 0.01, a per-run vector, and an RGB color unpacked
 * from a 0xRRGGBB int. Callers add meshes through addPart. Then buildBuffers writes the shared
 * fill mesh, the added parts, the base mesh and the glass mesh in that order, and puts the vertex
 * index boundaries of each section on the RenderState. Each Mesh remembers where its data landed,
 * so a tint change on an element part can mark it dirty and uploadIfDirty rewrites just that
 * range. Room parts also keep an outline that buildArea clips against to add or remove colored
 * fill markings, which are drawn as separate BufferedMesh children.
 */
package com.ml.planik.view.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ml.planik.PolygonUtil;
import com.ml.planik.marking.FillMarking;
import com.ml.planik.marking.MarkingEditor;
import com.ml.planik.model.Boundable;
import com.ml.planik.model.Level;
import com.ml.planik.model.Marking;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.furniture.Shape;
import com.ml.planik.platform.Platform;
import com.ml.planik.platform.Platform.Renderer;
import com.ml.planik.platform.Platform.VertexBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the meshes of a scene and writes them into one vertex buffer.
 */
public class SceneBuilder {
	/**
	 * Meshes in the order they were added; buildBuffers writes them in this order between the fill
	 * mesh and the base mesh.
	 */
	private final List<Mesh> parts = new ArrayList<>();

	/**
	 * May be null; when set, it is told about each solid part as that part is added.
	 */
	private final MarkingEditor markingEditor;

	/**
	 * Shared merged meshes that buildBuffers places at fixed positions, fill first and base and
	 * glass last, so their ranges follow from vertex counts alone.
	 */
	final ColoredPart fillMesh = new ColoredPart();
	final ColoredPart baseMesh = new ColoredPart();
	final ColoredPart glassMesh = new ColoredPart();

	SceneBuilder(MarkingEditor markingEditor) {
		this.markingEditor = markingEditor;
		glassMesh.addLabel("glass");
		baseMesh.addLabel("base");
	}

	static VertexBuffer allocBuffer(int vertexCount) {
		return Platform.bufferFactory.createBuffer(vertexCount);
	}

	/**
	 * Records the buffer positions before and after the mesh writes itself; uploadIfDirty later
	 * uses the start as the target offset for a partial re-upload.
	 */
	private static void fillPart(VertexBuffer buffer, Mesh mesh,
			float[] bounds) {
		mesh.startOffset = buffer.getPosition();
		mesh.write(buffer, bounds);
		mesh.endOffset = buffer.getPosition();
	}

	/**
	 * Adds a simple part to the current scene.
	 * 
	 * @param mesh
	 *            the colored mesh to add.
	 */
	void addPart(Mesh mesh) {
		parts.add(mesh);
		// Only solid meshes are recorded, and the merged ColoredPart meshes always report not
		// solid.
		if (markingEditor != null && mesh.isSolid()) {
			markingEditor.recordShape(mesh);
		}
	}

	void buildBuffers(RenderState state) {
		// The count must cover every mesh written below, since the buffer is sized exactly from
		// it.
		int vertexCount = 0;
		for (Mesh mesh : parts) {
			vertexCount += mesh.vertexCount();
		}

		// The buffer holds nine floats per vertex (three position, three vector, three color),
		// matching what each write puts per vertex.
		vertexCount += glassMesh.vertexCount() + fillMesh.vertexCount()
				+ baseMesh.vertexCount();

		// one buffer for all parts
		VertexBuffer buffer = allocBuffer(9 * vertexCount);

		fillPart(buffer, fillMesh, state.bounds);

		for (Mesh mesh : parts) {
			fillPart(buffer, mesh, state.bounds);
		}

		fillPart(buffer, baseMesh, state.bounds);
		fillPart(buffer, glassMesh, state.bounds);

		// setup index boundaries for the different buffer portions
		state.indexB = vertexCount - glassMesh.vertexCount()
				- baseMesh.vertexCount();
		// indexB ends the fill and parts section, indexA ends the base mesh and indexC ends the
		// glass mesh. For example, fill 30, parts 600, base 6 and glass 12 vertices give 648 in
		// all, with indexB 630, indexA 636 and indexC 648.
		state.indexA = vertexCount - glassMesh.vertexCount();
		state.indexC = vertexCount;

		state.texture = buffer;
		// Rewinds so that readers of the buffer start at its first float.
		buffer.setPosition(0);

		// Solid parts are collected after writing, so their start and end offsets are already set.
		for (Mesh mesh : parts) {
			if (mesh.isSolid()) {
				state.wallNodes.add(mesh);
			}
		}
	}

	/**
	 * Hands all the parts of the scene to the given exporter.
	 * 
	 * @param objRenderer
	 *            the exporter that receives the meshes.
	 * @param withBase
	 *            whether to include the base mesh.
	 */
	void render(ObjExporter objRenderer, boolean withBase) {
		// Same order as buildBuffers; only the glass mesh is exported with the flag set.
		objRenderer.export(fillMesh, false);
		for (Mesh part : parts) {
			objRenderer.export(part, false);
		}
		if (withBase) {
			objRenderer.export(baseMesh, false);
		}
		objRenderer.export(glassMesh, true);
	}

	/**
	 * A mesh whose color may change between runs of vertices, so that many
	 * items can be merged into one part.
	 */
	static class ColoredPart extends VertexPart {
		/**
		 * Packed 0xRRGGBB colors. colors[0] applies from the first vertex and colors[k] from the
		 * float index colorStarts[k-1], so colors has one more entry than colorStarts when the
		 * first color was set before any vertex.
		 */
		private final org.apache.commons.collections.primitives.ArrayIntList colors = new org.apache.commons.collections.primitives.ArrayIntList();
		private final org.apache.commons.collections.primitives.ArrayIntList colorStarts = new org.apache.commons.collections.primitives.ArrayIntList();

		ColoredPart() {
			super(-1, -1);
		}

		@Override
		public void write(VertexBuffer buffer, float[] bounds) {
			// An empty mesh writes nothing and leaves the scene bounds untouched.
			if (vertices.isEmpty()) {
				return;
			}

			int posOffset = 0;
			int breakIndex = 0;
			int colorIndex = 0;
			int posIndex;
			float r = ((colors.get(0) >> 16) & 0xff) / 255.f;
			float g = ((colors.get(0) >> 8) & 0xff) / 255.f;
			float b = ((colors.get(0)) & 0xff) / 255.f;
			// posIndex counts floats, three per vertex, so it compares directly with breaks and
			// colorStarts, which were recorded as vertices.size(). Both lists rise in order and
			// are consumed in order, switching vector and color at the vertex where each run
			// starts.
			for (posIndex = 0; posIndex < vertices.size(); posIndex += 3) {
				if (breakIndex < breaks.size()
						&& posIndex == breaks.get(breakIndex)) {
					breakIndex++;
					posOffset += 3;
				}
				if (colorIndex < colorStarts.size()
						&& posIndex == colorStarts.get(colorIndex)) {
					colorIndex++;

					r = ((colors.get(colorIndex) >> 16) & 0xff) / 255.f;
					g = ((colors.get(colorIndex) >> 8) & 0xff) / 255.f;
					b = ((colors.get(colorIndex)) & 0xff) / 255.f;
				}

				writeVertex(buffer, posIndex);
				buffer.put(positions.get(posOffset));
				buffer.put(positions.get(posOffset + 1));
				buffer.put(positions.get(posOffset + 2));

				buffer.put(r);
				buffer.put(g);
				buffer.put(b);
			}
			// Null bounds, as in the buffered uploads, skip growing the scene bounds.
			if (bounds != null) {
				clampBounds(bounds);
			}
		}

		@Override
		public void setIndex(int index) {
			// A new color opens a run at the current float count; if no vertex was added since the
			// last change, the last entry is overwritten instead. Example: setIndex(red), six
			// vertices, setIndex(blue), setIndex(green) leaves colors [red, green] and colorStarts
			// [18].
			final int start = vertices.size();
			int ofs = colorStarts.isEmpty() ? 0 : colorStarts
					.get(colorStarts.size() - 1);
			if (start != ofs || colors.isEmpty()) {
				colors.add(index);
				if (start > 0) {
					colorStarts.add(start);
				}
			} else {
				colors.set((colors.size() - 1), index);
				if (start > 0) {
					colorStarts.set((colorStarts.size() - 1), start);
				}
			}
		}

		@Override
		protected boolean isSolid() {
			// Keeps the merged mesh out of the marking editor and out of wallNodes.
			return false;
		}
	}

	/**
	 * A mesh drawn in a single color, with a direction vector stored for each
	 * run of vertices.
	 */
	static abstract class VertexPart extends Mesh {
		/**
		 * One x,y,z vector per run of vertices. breaks holds the float index where each run after
		 * the first starts, mirroring colors and colorStarts in ColoredPart.
		 */
		protected org.apache.commons.collections.primitives.ArrayFloatList positions = new org.apache.commons.collections.primitives.ArrayFloatList();
		org.apache.commons.collections.primitives.ArrayIntList breaks = new org.apache.commons.collections.primitives.ArrayIntList();

		VertexPart(int layer, int kind) {
			super(layer, kind);
		}

		@Override
		public void addVertex(float x, float y, float z) {
			// Adds no geometry, since only addPoint does that; it sets the vector for the vertices
			// added next, opening a new run or overwriting the last vector when no vertex came
			// since. Example: a vector, six vertices, then another vector give two vectors and
			// breaks [18].
			final int start = vertices.size();

			int ofs = breaks.isEmpty() ? 0 : breaks.get(breaks.size() - 1);
			if (start != ofs || positions.isEmpty()) {
				positions.add(x);
				positions.add(y);
				positions.add(z);
				if (start > 0) {
					breaks.add(start);
				}
			}
			else {
				positions.set((positions.size() - 3), x);
				positions.set((positions.size() - 2), y);
				positions.set((positions.size() - 1), z);
				if (start > 0) {
					breaks.set((breaks.size() - 1), start);
				}
			}
		}

		@Override
		public void write(VertexBuffer buffer, float[] bounds) {
			// Color comes from the single packed index; for example, 0x336699 gives r 0.2, g 0.4
			// and b 0.6.
			float r = ((index >> 16) & 0xff) / 255.f;
			float g = ((index >> 8) & 0xff) / 255.f;
			float b = ((index) & 0xff) / 255.f;

			int posOffset = 0;
			int breakIndex = 0;
			int posIndex = 0;
			// Each vertex is written as its scaled position, the current run vector, then the
			// color, nine floats in all, matching the buffer sizing in buildBuffers.
			for (posIndex = 0; posIndex < vertices.size(); posIndex += 3) {
				if (breakIndex < breaks.size()
						&& posIndex == breaks.get(breakIndex)) {
					breakIndex++;
					posOffset += 3;
				}

				writeVertex(buffer, posIndex);
				buffer.put(positions.get(posOffset));
				buffer.put(positions.get(posOffset + 1));
				buffer.put(positions.get(posOffset + 2));

				buffer.put(r);
				buffer.put(g);
				buffer.put(b);
			}
			if (bounds != null) {
				clampBounds(bounds);
			}
		}

		@Override
		public void addVertex3(float[] point) {
			addVertex(point[0], point[1], point[2]);
		}
	}

	/**
	 * A colored mesh kept in its own vertex buffer object.
	 */
	public static class BufferedMesh extends ColoredPart {
		/**
		 * GL buffer name; zero means not yet created, since glGenBuffers never returns zero.
		 */
		private int bufferId;

		public BufferedMesh() {
		}

		public void upload() {
			// Data is written and uploaded only on the first call, so vertices added afterwards
			// are not sent; later calls just bind the existing buffer.
			if (bufferId == 0) {
				final int[] buffers = new int[1];
				GLES20.glGenBuffers(1, buffers, 0);
				bufferId = buffers[0];
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);

				final VertexBuffer buffer = allocBuffer(9 * vertexCount());
				write(buffer, null);
				buffer.setPosition(0);
				buffer.upload();
				buffer.setLimit(0);
			}
			else {
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
			}
		}

		public void draw() {
			// Draws from the buffer bound by upload and then unbinds it, so upload must come
			// before each draw.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount());
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		}
	}

	/**
	 * Base of all meshes of the scene: vertices, bounds, labels and outline.
	 */
	public static abstract class Mesh {
		/**
		 * Scratch vectors shared by every Mesh; the ray and outline methods overwrite them, so
		 * their contents last only until the next such call.
		 */
		final static float[] vecIn = new float[4];
		final static float[] vecOut = new float[4];
		private final int layer;
		private final int kind;

		/**
		 * Min and max pairs for x, y and z in unscaled units, starting inverted so the first point
		 * from addPoint sets both ends.
		 */
		protected final float[] bounds = new float[] { Float.MAX_VALUE,
				-Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE,
				Float.MAX_VALUE, -Float.MAX_VALUE };

		/**
		 * Packed 0xRRGGBB color written by VertexPart.
		 */
		protected int index;
		float centerX, centerY, centerZ;
		/**
		 * The value -Float.MAX_VALUE marks the bounding sphere as not yet computed by isInView.
		 */
		float radiusSq = -Float.MAX_VALUE;

		/**
		 * Buffer positions set by fillPart around this mesh's data.
		 */
		protected int startOffset;
		protected int endOffset;

		public boolean visible = true;

		/**
		 * Flat x,y,z floats, three per vertex and nine per triangle.
		 */
		protected final org.apache.commons.collections.primitives.ArrayFloatList vertices = new org.apache.commons.collections.primitives.ArrayFloatList();
		/**
		 * Vertex count at freeze, or -1 until freeze is called; translate requires it to be set.
		 */
		protected int frozenCount = -1;

		/**
		 * Label names paired with the float index from which each applies.
		 */
		final List<String> labels = new ArrayList<>();
		final org.apache.commons.collections.primitives.ArrayIntList labelStarts = new org.apache.commons.collections.primitives.ArrayIntList();

		/**
		 * Flat x,y,z points in scene space, with each path ended by Float.MAX_VALUE.
		 */
		public float[] outline;
		/**
		 * Set by setTint in subclasses and cleared by uploadIfDirty; both hold the mesh's lock.
		 */
		boolean dirty;

		protected Mesh(int layer, int kind) {
			this.layer = layer;
			this.kind = kind;
		}

		abstract protected boolean isSolid();

		public abstract void addVertex(float x, float y, float z);

		/**
		 * The only method here that adds geometry and grows the local bounds.
		 */
		public void addPoint(float[] vertex) {
			vertices.add(vertex[0]);
			vertices.add(vertex[1]);
			vertices.add(vertex[2]);
			if (vertex[0] < bounds[0]) {
				bounds[0] = vertex[0];
			}
			if (vertex[0] > bounds[1]) {
				bounds[1] = vertex[0];
			}
			if (vertex[1] < bounds[2]) {
				bounds[2] = vertex[1];
			}
			if (vertex[1] > bounds[3]) {
				bounds[3] = vertex[1];
			}
			if (vertex[2] < bounds[4]) {
				bounds[4] = vertex[2];
			}
			if (vertex[2] > bounds[5]) {
				bounds[5] = vertex[2];
			}
		}

		public void freeze() {
			// Stored as a vertex count rather than a float count, so translate multiplies it by
			// three.
			frozenCount = vertices.size() / 3;
		}

		public int getKind() {
			return kind;
		}

		/**
		 * Changes the color of this part to the given value
		 * 
		 * @param color
		 *            the new part color
		 */
		public void setTint(int color) {
		}

		protected void setIndex(int index) {
			this.index = index;
		}

		/**
		 * Sets the color of the vertices added from now on, as setIndex does.
		 */
		public void setColor(int color) {
			setIndex(color);
		}

		/**
		 * Sets the direction written with the vertices added from now on, as a first addVertex does.
		 */
		public void setNormal(float x, float y, float z) {
			addVertex(x, y, z);
		}

		public void setNormal(float[] normal) {
			addVertex3(normal);
		}

		public int getIndex() {
			return index;
		}

		public void addLabel(String label) {
			// A label with no vertex after it is replaced rather than kept, the same rule used for
			// colors and vectors.
			if (labels.isEmpty()
					|| labelStarts.get(labelStarts.size() - 1) != vertices.size()) {
				labels.add(label);
				labelStarts.add(vertices.size());
			}
			else {
				labels.set(labels.size() - 1, label);
			}
		}

		public abstract void addVertex3(float[] vertex);

		public float[] intersectRay(float[] ray, float[] numbers) {
			// Tests triangles in storage order and returns the first hit as a homogeneous point
			// with w 1, which is not necessarily the nearest; returns null when nothing is hit.
			for (int i = 0; i < vertices.size(); i += 9) {
				int r = Lighting.intersectTriangle(ray, numbers, vertices, i,
						vecOut, true);
				if (r == 1) {
					return new float[] {vecOut[0], vecOut[1], vecOut[2],
							1 };
				}
			}
			return null;
		}

		boolean isInView(float[] eye, float nx, float ny, float nz, float size) {
			// The center and squared radius of the bounding box are computed on the first call
			// only; vertices added afterwards do not change them.
			if (radiusSq == -Float.MAX_VALUE) {
				// bounds checking not initialized, find center and radius
				float dx;
				float dy;
				float dz;
				float radSq;

				float minX = Float.MAX_VALUE;
				float maxX = -Float.MAX_VALUE;
				float minY = Float.MAX_VALUE;
				float maxY = -Float.MAX_VALUE;
				float minZ = Float.MAX_VALUE;
				float maxZ = -Float.MAX_VALUE;
				for (int i = 0; i < vertices.size();) {
					final float x = vertices.get(i++);
					final float y = vertices.get(i++);
					final float z = vertices.get(i++);

					if (x < minX) {
						minX = x;
					}
					if (x > maxX) {
						maxX = x;
					}
					if (y < minY) {
						minY = y;
					}
					if (y > maxY) {
						maxY = y;
					}
					if (z < minZ) {
						minZ = z;
					}
					if (z > maxZ) {
						maxZ = z;
					}
				}
				centerX = (minX + maxX) / 2;
				centerY = (minY + maxY) / 2;
				centerZ = (minZ + maxZ) / 2;

				for (int i = 0; i < vertices.size();) {
					dx = vertices.get(i++) - centerX;
					dy = vertices.get(i++) - centerY;
					dz = vertices.get(i++) - centerZ;
					radSq = dx * dx + dy * dy + dz * dz;
					if (radSq > radiusSq) {
						radiusSq = radSq;
					}
				}
			}

			// cross product: line connecting eye and center of bounds, and
			// view direction
			final double cx = (double) (centerY - eye[1]) * nz
					- (double) (centerZ - eye[2]) * ny;
			final double cy = (double) (centerZ - eye[2]) * nx
					- (double) (centerX - eye[0]) * nz;
			final double cz = (double) (centerX - eye[0]) * ny
					- (double) (centerY - eye[1]) * nx;

			// check that line <-> bounds center distance
			if ((cx * cx + cy * cy + cz * cz) / size < radiusSq) {
				return true;
			}
			return false;
		}

		public void translate(float x, float y, float z) {
			// Needs a prior freeze. Vertices from the frozen count onward are copied, shifted and
			// appended, while the originals stay in place.
			if (frozenCount == -1) {
				throw new IllegalStateException();
			}
			// The end is captured first so the appended copies are not copied again. Example:
			// freeze at 10 vertices, add 6, then translate to get 22 vertices.
			final int vertexCount = vertices.size();

			int i;
			final float[] vertex = new float[3];
			for (i = frozenCount * 3; i < vertexCount;) {
				vertex[0] = vertices.get(i++) + x;
				vertex[1] = vertices.get(i++) + y;
				vertex[2] = vertices.get(i++) + z;
				addPoint(vertex);
			}
		}

		public abstract void write(VertexBuffer buffer, float[] bounds);

		protected void writeVertex(VertexBuffer buffer, int posIndex) {
			// Scales by 0.01, the same factor clampBounds applies to the bounds.
			buffer.put(vertices.get(posIndex) * 0.01F);
			buffer.put(vertices.get(posIndex + 1) * 0.01F);
			buffer.put(vertices.get(posIndex + 2) * 0.01F);
		}

		protected void clampBounds(float[] bounds) {
			// Grows the given scene bounds to include this mesh's scaled bounds; it never shrinks
			// them.
			if (this.bounds[0] * 0.01F < bounds[0]) {
				bounds[0] = this.bounds[0] * 0.01F;
			}
			if (this.bounds[1] * 0.01F > bounds[1]) {
				bounds[1] = this.bounds[1] * 0.01F;
			}
			if (this.bounds[2] * 0.01F < bounds[2]) {
				bounds[2] = this.bounds[2] * 0.01F;
			}
			if (this.bounds[3] * 0.01F > bounds[3]) {
				bounds[3] = this.bounds[3] * 0.01F;
			}
			if (this.bounds[4] * 0.01F < bounds[4]) {
				bounds[4] = this.bounds[4] * 0.01F;
			}
			if (this.bounds[5] * 0.01F > bounds[5]) {
				bounds[5] = this.bounds[5] * 0.01F;
			}
		}

		void uploadIfDirty(int bufferId) {
			// Locking the mesh against setTint keeps a tint change from being lost between writing
			// the data and clearing dirty.
			synchronized (this) {
				if (!dirty) {
					return;
				}
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);

				final VertexBuffer buffer = allocBuffer(9 * vertexCount());
				write(buffer, null);
				buffer.setPosition(0);
				// Places the rewritten data at the startOffset recorded by fillPart, in the buffer
				// named by bufferId.
				buffer.uploadSub(startOffset);
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				dirty = false;
			}
		}

		double intersectDist(float[] ray, float[] numbers) {
			// Returns the squared distance from the ray start to the first triangle hit in storage
			// order, or Double.MAX_VALUE when nothing is hit.
			for (int i = 0; i < vertices.size(); i += 9) {
				int r = Lighting.intersectTriangle(ray, numbers, vertices, i,
						vecOut, false);
				if (r == 1) {
					final double dx = vecOut[0] - ray[0];
					final double dy = vecOut[1] - ray[1];
					final double dz = vecOut[2] - ray[2];
					return dx * dx + dy * dy + dz * dz;
				}
			}
			return Double.MAX_VALUE;
		}

		void appendOutline(de.lighti.clipper.Path path, float[] mat, float z) {
			if (path == null) {
				return;
			}
			final double[] point = new double[2];
			// Room for the old outline, three floats per path point and one end marker.
			float[] buffer = new float[
					(outline == null ? 0 : outline.length) + path.size() * 3 + 1];
			int offset = 0;
			if (outline != null) {
				System.arraycopy(outline, 0, buffer, 0, outline.length);
				offset = outline.length;
			}
			for (de.lighti.clipper.Point.LongPoint pt : path) {
				PolygonUtil.pointToArray(pt, point);

				vecIn[0] = (float) point[0];
				vecIn[1] = (float) point[1];
				vecIn[2] = z;
				vecIn[3] = 1;

				// mat maps the plan point, lifted to height z, into scene space.
				android.opengl.Matrix.multiplyMV(vecOut, 0, mat, 0, vecIn, 0);

				buffer[offset++] = vecOut[0];
				buffer[offset++] = vecOut[1];
				buffer[offset++] = vecOut[2];
			}
			// marks the end of a path in the list
			buffer[offset++] = Float.MAX_VALUE;
			outline = buffer;
		}

		void appendOutlinePath(de.lighti.clipper.PolyTree path, float[] mat, float z) {
			if (path == null) {
				return;
			}
			final double[] point = new double[2];

			org.apache.commons.collections.primitives.ArrayFloatList buffer = new org.apache.commons.collections.primitives.ArrayFloatList(
					(outline == null ? 0 : outline.length) + 16);
			if (outline != null) {
				for (int i = 0; i < outline.length; i++) {
					buffer.add(outline[i]);
				}
			}

			// Each polygon of the tree becomes its own path, ended by its own marker.
			for (de.lighti.clipper.PolyNode child : path.getAllPolys()) {
				for (de.lighti.clipper.Point.LongPoint pt : child.getPolygon()) {
					PolygonUtil.pointToArray(pt, point);

					vecIn[0] = (float) point[0];
					vecIn[1] = (float) point[1];
					vecIn[2] = z;
					vecIn[3] = 1;

					android.opengl.Matrix.multiplyMV(vecOut, 0, mat, 0, vecIn, 0);

					buffer.add(vecOut[0]);
					buffer.add(vecOut[1]);
					buffer.add(vecOut[2]);
				}
				// marks the end of a path in the list
				buffer.add(Float.MAX_VALUE);
			}
			outline = buffer.toArray();
		}

		void transformOutline(float[] out, float[] mat) {
			// transform every point of the given outline, skipping the path
			// end markers, then append it to this outline
			for (int i = 0; i < out.length; i++) {
				vecIn[0] = out[i];
				// A marker stays in place, and the loop's own increment moves on to the next
				// point.
				if (vecIn[0] == Float.MAX_VALUE) {
					continue;
				}
				vecIn[1] = out[++i];
				vecIn[2] = out[++i];
				vecIn[3] = 1;

				android.opengl.Matrix.multiplyMV(vecOut, 0, mat, 0, vecIn, 0);

				// Writes back into the caller's array, which is then copied in or, when this mesh
				// has no outline yet, kept by reference.
				out[i - 2] = vecOut[0];
				out[i - 1] = vecOut[1];
				out[i] = vecOut[2];
			}
			if (this.outline != null) {
				float[] oldOutline = outline;
				this.outline = new float[outline.length + out.length];
				System.arraycopy(oldOutline, 0, this.outline, 0,
						oldOutline.length);
				System.arraycopy(out, 0, this.outline, oldOutline.length,
						out.length);
			}
			else {
				this.outline = out;
			}
		}

		public int getLayer() {
			return layer;
		}

		int vertexCount() {
			// Float count divided by three.
			return vertices.size() / 3;
		}
	}

	/**
	 * A part of a room that can carry fill markings.
	 */
	public static abstract class RoomPart extends VertexPart {
		/**
		 * Fill marking meshes built by addHoles and redrawn as overlays on later calls.
		 */
		private java.util.List<Mesh> children;

		RoomPart(int layer, int kind) {
			super(layer, kind);
		}

		protected abstract Level getLevel();

		protected abstract Boundable getElement();

		public abstract float[] getTransform();

		protected abstract boolean isFlipped();

		protected float getOffset() {
			return isFlipped() ? -1 : 1;
		}

		public boolean isVisible() {
			return true;
		}

		/**
		 * Kept for clipping in buildArea; null until one of the appendOutline methods has run.
		 */
		private de.lighti.clipper.Paths outlinePath;

		@Override
		void appendOutline(de.lighti.clipper.Path path, float[] mat, float z) {
			super.appendOutline(path, mat, z);

			// Holds only the latest path, while outline accumulates every appended path.
			outlinePath = new de.lighti.clipper.Paths();
			outlinePath.add(path);
		}

		@Override
		void appendOutlinePath(de.lighti.clipper.PolyTree path, float[] mat, float z) {
			super.appendOutlinePath(path, mat, z);

			outlinePath = Marking
					.collectPoints(path, new de.lighti.clipper.Paths());
		}

		public FillMarking buildArea(boolean add, int color,
				de.lighti.clipper.Path areaPath, Renderer renderer) {
			FillMarking undo = null;
			// Returns null with nothing changed when there is no area or no outline, and also when
			// the markings end up equal to the copy taken before.
			if (areaPath != null && outlinePath != null) {
				Boundable element = getElement();

				java.util.List<Marking> pieces = element.collectPieces(true);
				// Copy of this kind's markings taken before clipping; it is used both to detect a
				// change and as the undo state.
				final java.util.List<Marking> before = Marking.copyBySubId(
						pieces, getKind());

				boolean sameColor = false;
				final de.lighti.clipper.Clipper clipper = new de.lighti.clipper.DefaultClipper();
				for (Marking fillMarking : pieces) {
					if (fillMarking.subId != getKind()) {
						continue;
					}

					sameColor |= fillMarking.color == color;
					// Adding with a marking's own color unions the area into it; removing, or
					// adding a different color, subtracts the area from it.
					fillMarking.clipTo(areaPath, clipper,
							fillMarking.color == color && add
									? de.lighti.clipper.Clipper.ClipType.UNION
									: de.lighti.clipper.Clipper.ClipType.DIFFERENCE,
							outlinePath);
				}

				// With no existing marking of this color, the new marking is the part's outline
				// intersected with the area.
				if (!sameColor && add) {
					// The clipper was passed to clipTo above, so it is cleared before this new
					// operation.
					clipper.clear();
					clipper.addPaths(outlinePath, de.lighti.clipper.Clipper.PolyType.SUBJECT, true);
					clipper.addPath(areaPath, de.lighti.clipper.Clipper.PolyType.CLIP, true);

					final de.lighti.clipper.Paths sol = new de.lighti.clipper.Paths();
					clipper.execute(de.lighti.clipper.Clipper.ClipType.INTERSECTION, sol,
							de.lighti.clipper.Clipper.PolyFillType.NON_ZERO,
							de.lighti.clipper.Clipper.PolyFillType.NON_ZERO);
					pieces.add(
							new Marking(sol, color, clipper,
									getElement(), getKind()));
				}

				// Rebuilds the marking meshes from the updated pieces before the comparison.
				addHoles(pieces, renderer);
				if (!Marking.equalMarkings(before, pieces)) {
					undo = new FillMarking(this, element, getKind(), before);
				}
			}
			return undo;
		}

		/**
		 * Same as addHoles.
		 */
		public void addMarkings(java.util.List<Marking> pieces, Renderer renderer) {
			addHoles(pieces, renderer);
		}

		public void addHoles(java.util.List<Marking> pieces,
				Renderer renderer) {
			// Existing children are drawn as overlays first, even when pieces is null.
			Level level = getLevel();
			if (children != null) {
				for (Mesh childMesh : children) {
					renderer.drawItemOverlay(level, childMesh);
				}
			}

			if (pieces == null) {
				return;
			}
			Lighting lighting = new Lighting();
			for (Marking fillMarking : pieces) {
				if (fillMarking.subId != getKind()) {
					continue;
				}

				// The transform and origin are computed again for each marking of this kind;
				// markings of other kinds are skipped.
				final float[] mat = getTransform();
				de.lighti.clipper.PolyTree path = fillMarking.getPath();

				final Mesh mesh = new BufferedMesh();
				mesh.setIndex(fillMarking.color);

				float[] p = lighting.transformOrigin(mat);

				if (isFlipped()) {
					// The first addVertex sets the run vector to the transformed origin, negated
					// for flipped parts.
					mesh.addVertex(-p[0], -p[1], -p[2]);
				}
				else {
					mesh.addVertex(p[0], p[1], p[2]);
				}
				// Only meshes that buildPart reports as built are drawn and kept as children.
				if (MeshBuilder.buildPart(mesh, null, path, 0.0,
						mat, isFlipped(), lighting, getOffset())) {
					renderer.drawItem(level, mesh);
					if (children == null) {
						children = new java.util.ArrayList<>();
					}
					children.add(mesh);
				}
			}
		}
	}

	/**
	 * A floor part.
	 */
	static class FloorPart extends RoomPart {
		private final Room room;

		FloorPart(Room room) {
			// Layer is the room id, and kind 0 is also the room slot that setTint writes.
			super(room.getId(), 0);
			this.room = room;
			addLabel("floor room" + room.getId());
		}

		@Override
		public void setTint(int color) {
			// Stores the color on the room and in the index under the lock that uploadIfDirty
			// takes, then marks the mesh for re-upload.
			synchronized (this) {
				room.put(0, color);
				setIndex(color);
				this.dirty = true;
			}
		}

		@Override
		protected boolean isSolid() {
			return true;
		}

		@Override
		public float[] getTransform() {
			float[] t = new float[16];
			android.opengl.Matrix.setIdentityM(t, 0);
			// Rotation applies first, then the lift: a plan point (x, y, 0) maps to (x, elevation,
			// y).
			android.opengl.Matrix.translateM(t, 0, 0, (float) room
					.getPlan().getElevation(), 0);

			// rotate about the x axis so the room lies flat
			android.opengl.Matrix.rotateM(t, 0, 90, 1, 0, 0);
			return t;
		}

		@Override
		protected Level getLevel() {
			return room.getPlan();
		}

		@Override
		protected Boundable getElement() {
			return room;
		}

		@Override
		protected boolean isFlipped() {
			return true;
		}
	}

	/**
	 * A ceiling part.
	 */
	static class CeilingPart extends VertexPart {
		private final Room room;

		CeilingPart(Room room) {
			// Kind 1 matches the room slot that setTint writes.
			super(room.getId(), 1);
			this.room = room;
			addLabel("ceiling room" + room.getId());
		}

		@Override
		public void setTint(int color) {
			synchronized (this) {
				room.put(1, color);
				setIndex(color);
				this.dirty = true;
			}
		}

		@Override
		protected boolean isSolid() {
			return true;
		}
	}

	/**
	 * A wall part.
	 */
	public static class WallPart extends RoomPart {
		private final Wall2 wallSrc;
		private float[] matrix;

		WallPart(Wall2 wallSrc) {
			super(wallSrc.getId(), 0);
			this.wallSrc = wallSrc;
			// Starts with the color already stored on the wall in slot 0.
			setIndex(wallSrc.get(0));
			addLabel("wall" + wallSrc.getId() + " room"
					+ wallSrc.getFloor().getId());
		}

		@Override
		public void setTint(int color) {
			synchronized (this) {
				wallSrc.put(0, color);
				setIndex(color);
				this.dirty = true;
			}
		}

		@Override
		protected boolean isSolid() {
			return true;
		}

		/**
		 * The frame the wall was built in; getTransform returns it once set.
		 */
		void setMatrix(float[] matrix) {
			this.matrix = matrix;
		}

		@Override
		public float[] getTransform() {
			// A matrix from setMatrix takes precedence; otherwise a new one is built from the
			// wall's end points on each call.
			if (matrix != null) {
				return matrix;
			}
			return Lighting.edgeTransform(wallSrc.getX1(), wallSrc.getY1(),
					wallSrc.getX2(), wallSrc.getY2(), new float[16],
					wallSrc.getFloor().getPlan().getElevation());
		}

		@Override
		protected Level getLevel() {
			return wallSrc.getFloor().getPlan();
		}

		@Override
		protected Boundable getElement() {
			return wallSrc;
		}

		@Override
		protected boolean isFlipped() {
			return false;
		}
	}

	public static class ExteriorWallPart extends VertexPart {
		private final Wall2 exterior;

		ExteriorWallPart(Wall2 exterior, int side) {
			// The side serves as kind and as the slot that setTint writes on the wall.
			super(exterior.getId(), side);
			this.exterior = exterior;
			addLabel("wall" + exterior.getId() + ' ' + "exterior");
		}

		Wall2 getWall() {
			return exterior;
		}

		@Override
		public void setTint(int color) {
			synchronized (this) {
				exterior.put(getKind(), color);
				setIndex(color);
				this.dirty = true;
			}
		}

		@Override
		protected boolean isSolid() {
			return true;
		}
	}

	public static class LevelSection extends VertexPart {
		private final Level level;

		LevelSection(Level level, int side) {
			// The side serves as kind and as the slot that setTint writes on the level.
			super(level.getId(), side);
			this.level = level;
			addLabel("levelSection" + side + " level" + level.getId());
		}

		@Override
		public void setTint(int color) {
			synchronized (this) {
				level.put(getKind(), color);
				setIndex(color);
				this.dirty = true;
			}
		}

		@Override
		protected boolean isSolid() {
			return true;
		}
	}

	public static class FloorOpeningPart extends VertexPart {
		private final Shape opening;

		FloorOpeningPart(Shape opening, int side) {
			// The side serves as kind and as the slot that setTint writes on the shape.
			super(opening.getId(), side);
			this.opening = opening;
			addLabel("flooropening");
		}

		@Override
		public void setTint(int color) {
			synchronized (this) {
				opening.put(getKind(), color);
				setIndex(color);
				this.dirty = true;
			}
		}

		@Override
		protected boolean isSolid() {
			return true;
		}
	}

	/**
	 * An interior wall part.
	 */
	public static class InteriorWallPart extends RoomPart {
		private final Wall wall;
		private final int side;

		InteriorWallPart(Wall wall, int side) {
			super(wall.getId(), side);
			this.wall = wall;
			this.side = side;
			setIndex(wall.get(side));
			addLabel("interiorWall" + wall.getId() + " room"
					+ wall.getOwner().getId());
		}

		@Override
		public void setTint(int color) {
			synchronized (this) {
				wall.put(side, color);
				setIndex(color);
				this.dirty = true;
			}
		}

		@Override
		protected boolean isSolid() {
			return true;
		}

		@Override
		public float[] getTransform() {
			// Both sides take their frame from the first edge.
			Wall.Edge edge = wall.edges[0];
			return Lighting.edgeTransform(edge.getX1(), edge.getY1(),
					edge.getX2(), edge.getY2(), new float[16],
					wall.getOwner().getPlan().getElevation());
		}

		@Override
		protected Level getLevel() {
			return wall.getOwner().getPlan();
		}

		@Override
		protected Boundable getElement() {
			return wall;
		}

		@Override
		protected boolean isFlipped() {
			return side == 2;
		}

		@Override
		public boolean isVisible() {
			// Only sides 0 and 2 report visible.
			return side == 0 || side == 2;
		}

		@Override
		protected float getOffset() {
			// Side 2 uses -1, matching its flipped build; any other side uses the thickness plus
			// one, so a thickness of 10 gives 11.
			return side == 2 ? -1f : (float) wall.getThickness() + 1.0F;
		}
	}
}
