/*
 * Draws the model's levels with OpenGL ES 2.0, keeping one RenderState per level id, and uses each
 * state's showLabels flag as its visibility. Level geometry is built by SceneBuilder2 tasks on a
 * single background thread. Each frame, draw uploads finished sections into their GL buffers once
 * and then draws every uploaded section. The expected order is: construct, then init on the GL
 * thread, then draw each frame, then release. Visibility also drives picking, near/far
 * computation, point containment and the id string. The listener hears busy/idle changes, build
 * errors and every GL error.
 */
package com.ml.planik.view.render;

import android.opengl.GLES20;

import com.ml.planik.GeometryUtils;
import com.ml.planik.platform.Platform;
import com.ml.planik.marking.MarkingEditor;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.render.SceneBuilder.BufferedMesh;
import com.ml.planik.view.render.SceneBuilder.Mesh;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Renders a walls scene.
 * 
 */
public final class SceneRenderer {
	final static FlatRenderer renderCallback = null;
	public interface RenderListener {
		void onGlError(int error, String where);
		void onStateChanged(boolean busy, boolean outOfMemory, String message);
	}

	final Platform.Renderer updater;
	private final Model model;
	private final MarkingEditor textures;
	/**
	 * Keyed by level id; the executor thread writes into these states while the GL thread reads
	 * them.
	 */
	private final Map<Integer, RenderState> sections;
	private final RenderListener errorListener;
	/**
	 * Unbounded queue, so build requests never block and run in submission order.
	 */
	private final BlockingQueue<Runnable> pending = new LinkedBlockingQueue<Runnable>();
	private final ThreadPoolExecutor executor;
	public final LineRenderer overlay = new LineRenderer();

	/**
	 * Shader attribute and uniform locations, filled by init; program stays 0 until init runs, and
	 * afterExecute checks for that.
	 */
	private int aPosition;
	private int aColor;
	private int uMvp;
	private int aNormal;
	private int uLightPos;
	private int uMv;
	private int program;

	public SceneRenderer(final Model model, RenderListener errorListener, Platform.Renderer maker, MarkingEditor markingEditor, String visibleFloorId) {
		this.model = model;
		this.updater = maker;
		this.errorListener = errorListener;
		textures = markingEditor;
		Set<Integer> initial = new HashSet<Integer>();
		// A comma-separated id list such as "3,5" gives the set {3, 5}; a blank value shows only
		// the current level; a non-numeric part makes Integer.valueOf throw.
		if (GeometryUtils.isBlank(visibleFloorId)) {
			initial.add(model.getCurrentLevel().getId());
		} else {
			for (String numStr : visibleFloorId.split(",")) {
				initial.add(Integer.valueOf(numStr));
			}
		}
		this.sections = buildSections(model, initial);
		// A single worker thread means only one section is built at a time.
		this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, pending) {
			@Override
			protected void beforeExecute(Thread t, Runnable r) {
				errorListener.onStateChanged(true, false, null);
			};
			
			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				// Only once the GL program exists does a finished build call the platform
				// renderer's clear.
				if (SceneRenderer.this.program != 0) {
					maker.clear();
				}
				// More builds are still queued, so the idle state is reported only after the last
				// one.
				if (!pending.isEmpty()) {
					return;
				}
				String message = null;
				boolean outOfMemory = false;
				// The first section with an error trace or an out-of-memory flag is reported;
				// HashMap order decides which one wins when several have failed.
				for (RenderState state : sections.values()) {
					message = state.errorTrace;
					outOfMemory = state.outOfMemory;
					if (message != null || outOfMemory) {
						break;
					}
				}
				errorListener.onStateChanged(false, outOfMemory, message);
			}
		};
	}
	
	public static Map<Integer, RenderState> buildSections(final Model model, Set<Integer> visible) {
		Map<Integer, RenderState> sections = new HashMap<Integer, RenderState>();
		for (Level l : model.getLevels()) {
			// One state per level, whether it is visible or not, so a level can be shown later
			// without rebuilding this map.
			sections.put(l.getId(), new RenderState(visible.contains(l.getId()), l));
		}
		boolean labeled = false;
		for (RenderState section : sections.values()) {
			if (section.showLabels) {
				labeled = true;
				break;
			}
		}
		// At least one level is always shown; with nothing selected, the current level is made
		// visible.
		if (!labeled) {
			sections.get(model.getCurrentLevel().getId()).showLabels = true;
		}
		Level parent = null;
		// Each level links to the one before it in model order, together with that level's ceiling
		// thickness; the first level gets null and 0.
		for (Level child : model.getLevels()) {
			RenderState section = sections.get(child.getId());
			section.linkParent(parent == null ? null : sections.get(parent.getId()), parent == null ? 0 : parent.getCeilingThickness());
			parent = child;
		}
		return sections;
	}
	
	private void uploadSection(int levelId) {
		// Runs after any builds already queued.
		executor.execute(new SceneBuilder2(model, model.findLevel(levelId), sections.get(levelId), textures, true, null));
	}

	public Mesh pick(final float[] camera, final float[] pos) {
		Mesh hitWall = null;
		final float dX = pos[0] - camera[0];
		final float dY = pos[1] - camera[1];
		final float dZ = pos[2] - camera[2];
		// dS is the squared length of the ray direction from camera to pos.
		final float dS = dX * dX + dY * dY + dZ * dZ;
		double distance = Double.MAX_VALUE;
		for (RenderState section : sections.values()) {
			// Only visible sections whose build has finished take part in picking.
			if (section.showLabels && section.finished) {
				for (Mesh wallNode : section.wallNodes) {
					if (wallNode.isInView(camera, dX, dY, dZ, dS)) {
						final double intersectDist = wallNode.intersectDist(camera, pos);
						// Strict less-than keeps the first wall found on ties; the result is null
						// when no wall is hit.
						if (intersectDist < distance) {
							distance = intersectDist;
							hitWall = wallNode;
						}
					}
				}
			}
		}
		return hitWall;
	}

	public void init() {
		// Must run on the GL thread. One buffer name is generated per level and handed out to
		// sections in map iteration order.
		int[] allocatedBuffers = new int[model.getLevelCount()];
		GLES20.glGenBuffers(model.getLevelCount(), allocatedBuffers, 0);
		this.program = ShaderProgram.createDefaultProgram(this);
		GLES20.glUseProgram(program);
		aPosition = GLES20.glGetAttribLocation(program, "a_Position");
		aColor = GLES20.glGetAttribLocation(program, "a_Color");
		aNormal = GLES20.glGetAttribLocation(program, "a_Normal");
		uMvp = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		uMv = GLES20.glGetUniformLocation(program, "u_MVMatrix");
		uLightPos = GLES20.glGetUniformLocation(program, "u_LightPos");
		GLES20.glUniform3f(uLightPos, 0, 0, 0);
		int bufferId = 0;
		for (Entry<Integer, RenderState> parts : sections.entrySet()) {
			final RenderState part = parts.getValue();
			part.reset(allocatedBuffers[bufferId++]);
			// start loading the data straight away
			if (parts.getValue().showLabels) {
				// Visible sections start building at once; hidden ones are built when
				// setSectionVisible first shows them.
				uploadSection(parts.getKey());
			}
		}
		if (renderCallback != null) {
			renderCallback.initGl(this);
		}
		overlay.initGl(this);
	}

	public void setSectionVisible(int sectionId, boolean visible) {
		RenderState toHide = sections.get(sectionId);
		toHide.showLabels = visible;
		// Showing a section that was never built queues its build; any other call on a finished
		// section calls updater.clear().
		if (visible && !toHide.built) {
			uploadSection(sectionId);
		} else if (toHide.finished) {
			updater.clear();
		}
	}

	public void addPickable(final Level selected, final Mesh coordinates) {
		// Locked on the same list that draw iterates, so nodes can be added from another thread.
		// draw casts every node to BufferedMesh.
		synchronized (sections.get(selected.getId()).floorNodes) {
			sections.get(selected.getId()).floorNodes.add(coordinates);
		}
	}

	void checkGlError(final String where) {
		// GL can hold several error flags at once, so this drains them all and reports each one.
		for (;;) {
			final int result = GLES20.glGetError();
			if (result == GLES20.GL_NO_ERROR) {
				break;
			}
			errorListener.onGlError(result, where);
		}
	}

	void checkGlErrorAt(final String where, final int pos) {
		for (;;) {
			final int result = GLES20.glGetError();
			if (result == GLES20.GL_NO_ERROR) {
				break;
			}
			// The position is appended to the tag, so "b.d#10" at 3 is reported as "b.d#10,3".
			errorListener.onGlError(result, where + "," + Integer.toString(pos));
		}
	}

	public void computeBounds(float[] out, final float cX, final float cY, final float cZ, final float[] vector) {
		// determine bounding planes
		float tMinX = Float.MAX_VALUE, tMaxX = -Float.MAX_VALUE, tMinY = Float.MAX_VALUE, tMaxY = -Float.MAX_VALUE, tMinZ = Float.MAX_VALUE, tMaxZ = -Float.MAX_VALUE;
		// Unions the axis-aligned boxes of visible sections; bounds is laid out as minX, maxX,
		// minY, maxY, minZ, maxZ.
		for (RenderState section : sections.values()) {
			if (section.showLabels) {
				if (section.bounds[0] < tMinX)
					tMinX = section.bounds[0];
				if (section.bounds[1] > tMaxX)
					tMaxX = section.bounds[1];
				if (section.bounds[2] < tMinY)
					tMinY = section.bounds[2];
				if (section.bounds[3] > tMaxY)
					tMaxY = section.bounds[3];
				if (section.bounds[4] < tMinZ)
					tMinZ = section.bounds[4];
				if (section.bounds[5] > tMaxZ)
					tMaxZ = section.bounds[5];
			}
		}

		// Projects the eight box corners onto `vector` relative to (cX, cY, cZ); out ends up
		// holding the nearest and farthest distances along it.
		out[0] = Float.MAX_VALUE;
		out[1] = -Float.MAX_VALUE;
		expandBounds(tMinX, tMinY, tMinZ, out, cX, cY, cZ, vector);
		expandBounds(tMaxX, tMinY, tMinZ, out, cX, cY, cZ, vector);
		expandBounds(tMaxX, tMaxY, tMinZ, out, cX, cY, cZ, vector);
		expandBounds(tMinX, tMaxY, tMinZ, out, cX, cY, cZ, vector);
		expandBounds(tMinX, tMinY, tMaxZ, out, cX, cY, cZ, vector);
		expandBounds(tMaxX, tMinY, tMaxZ, out, cX, cY, cZ, vector);
		expandBounds(tMaxX, tMaxY, tMaxZ, out, cX, cY, cZ, vector);
		expandBounds(tMinX, tMaxY, tMaxZ, out, cX, cY, cZ, vector);
		// tMinX still at its start value means no section was visible, so fixed defaults of 0.1
		// and 40 replace the projection.
		if (tMinX == Float.MAX_VALUE) {
			// no visible sections
			out[0] = 0.1f;
			out[1] = 40;
		} else {
			// Adjust distance by a small margin
			out[1] *= 1.05;
			// Far gets a 5% margin, near is clamped to [0.1, 1], and far stays at least 1 and at
			// least near + 1; corners at -3..20 give near 0.1 and far 21.
			if (out[0] < 0.1)
				out[0] = 0.1f;
			if (out[0] > 1)
				out[0] = 1f;
			if (out[1] < 1)
				out[1] = 1;
			if (out[1] <= out[0] + 1)
				out[1] = out[0] + 1;
		}
	}

	private static void expandBounds(float fX, float fY, float fZ, float[] out, float cX, float cY, float cZ,
			float[] vector) {
		// Dot product of the corner offset with `vector`, which widens out[0] and out[1] as
		// needed.
		float newPosition = (fX - cX) * vector[0] + (fY - cY) * vector[1] + (fZ - cZ) * vector[2];
		if (newPosition < out[0]) {
			out[0] = newPosition;
		}
		if (newPosition > out[1]) {
			out[1] = newPosition;
		}
	}

	public boolean containsPoint(float fX, float fY, float fZ) {
		for (RenderState section : sections.values()) {
			if (section.showLabels && section.contains(fX, fY, fZ)) {
				return true;
			}
		}
		return false;
	}

	public boolean isSectionVisible(int sectionId) {
		return sections.get(sectionId).showLabels;
	}

	public void release() {
		// Interrupts any build in progress; cancelled tells the section states to stop.
		this.executor.shutdownNow();
		final org.apache.commons.collections.primitives.ArrayIntList allModes = new org.apache.commons.collections.primitives.ArrayIntList(sections.size());
		for (RenderState section : sections.values()) {
			section.cancelled = true;
			// Only sections that draw has already uploaded own a buffer, held in drawMode, so only
			// those are deleted; this must run on the GL thread.
			if (section.finished && section.busy) {
				allModes.add(section.drawMode);
			}
			section.busy = false;
			section.finished = false;
		}
		GLES20.glDeleteBuffers(allModes.size(), allModes.toArray(), 0);
	}

	public void removePickable(Level selected, Mesh coordinates) {
		synchronized (sections.get(selected.getId()).floorNodes) {
			sections.get(selected.getId()).floorNodes.remove(coordinates);
		}
	}

	public boolean draw(float[] mvpMatrix, float[] mvMatrix) {
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glUseProgram(program);
		GLES20.glUniformMatrix4fv(uMvp, 1, false, mvpMatrix, 0);
		GLES20.glUniformMatrix4fv(uMv, 1, false, mvMatrix, 0);
		boolean renderingComplete = true;
		for (RenderState section : sections.values()) {
			if (section.showLabels) {
				if (section.finished && !section.busy) {
					// The first frame after a build finishes uploads the section's data into its
					// buffer once, then marks the section busy (uploaded) so it is not uploaded
					// again.
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, section.drawMode);
					checkGlError("b.d#10");
					section.texture.upload();
					checkGlError("b.d#11");
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
					section.busy = true;
					section.texture.setLimit(0);
				}
				if (section.finished) {
					// Wall meshes changed since the build rewrite their part of the section
					// buffer.
					for (Mesh mesh : section.wallNodes) {
						mesh.uploadIfDirty(section.drawMode);
					}
				}
				checkGlError("b.d#13");
				if (section.busy) {
					GLES20.glDisable(GLES20.GL_BLEND);
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, section.drawMode);
					GLES20.glEnableVertexAttribArray(aPosition);
					// Interleaved layout of 9 floats (36 bytes) per vertex: position at byte 0,
					// normal at 12, colour at 24.
					GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 36, 0);
					GLES20.glEnableVertexAttribArray(aNormal);
					GLES20.glVertexAttribPointer(aNormal, 3, GLES20.GL_FLOAT, false, 36, 12);
					GLES20.glEnableVertexAttribArray(aColor);
					GLES20.glVertexAttribPointer(aColor, 3, GLES20.GL_FLOAT, false, 36, 24);
					checkGlError("b.d#14");
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, section.currentIndex());
					checkGlError("b.d#16");
					// multiplicative blend pass over the range between indexA and indexC
					if (section.indexC != section.indexA) {
						// GL_ZERO with GL_SRC_COLOR multiplies the framebuffer by the fragment
						// colour; depth writes are off so this layer hides nothing behind it.
						GLES20.glDepthMask(false);
						GLES20.glEnable(GLES20.GL_BLEND);
						GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);
						GLES20.glDrawArrays(GLES20.GL_TRIANGLES, section.indexA, section.indexC - section.indexA);
						GLES20.glDepthMask(true);
					}
					GLES20.glDisable(GLES20.GL_BLEND);
					// Same lock as addPickable and removePickable, because other threads change
					// this list.
					synchronized (section.floorNodes) {
						for (Mesh node : section.floorNodes) {
							// Each floor node is drawn from its own buffer, so the attribute
							// pointers are set again after its upload.
							BufferedMesh sceneNode = (BufferedMesh) node;
							sceneNode.upload();
							// draw non-cached
							GLES20.glEnableVertexAttribArray(aPosition);
							GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 36, 0);
							GLES20.glEnableVertexAttribArray(aNormal);
							GLES20.glVertexAttribPointer(aNormal, 3, GLES20.GL_FLOAT, false, 36, 12);
							GLES20.glEnableVertexAttribArray(aColor);
							GLES20.glVertexAttribPointer(aColor, 3, GLES20.GL_FLOAT, false, 36, 24);
							sceneNode.draw();
						}
					}
					GLES20.glDisableVertexAttribArray(aPosition);
					GLES20.glDisableVertexAttribArray(aNormal);
					GLES20.glDisableVertexAttribArray(aColor);
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
					checkGlError("b.d#18");
				} else {
					// A visible section that is not yet uploaded makes draw return false, so the
					// caller knows to draw again.
					renderingComplete = false;
				}
			}
		}
		if (renderCallback != null)
			renderCallback.draw(mvpMatrix, this);
		// The overlay is drawn over everything using multiplicative blending, with depth testing
		// and culling off; depth writes and culling are restored afterwards.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(false);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		overlay.draw(mvpMatrix, this);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glDepthMask(true);

		return renderingComplete;
	}

	public String visibleSectionIds() {
		final StringBuilder builder = new StringBuilder();
		// Produces the same format the constructor parses, such as "3,5", in map iteration order;
		// the result is empty when no section is visible.
		for (Entry<Integer, RenderState> level : sections.entrySet()) {
			if (level.getValue().showLabels) {
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append(level.getKey().toString());
			}
		}
		return builder.toString();
	}
}
