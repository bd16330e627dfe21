/*
 * Applies the same lazy caching to a set of paths. buildPaths fills a reused buffer only while it
 * is dirty. getRenderer draws that buffer into a renderer that is kept until invalidate discards
 * it and marks the buffer for rebuilding.
 */
package com.ml.planik.view;

import com.ml.planik.PolygonUtil;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.dxf.Renderer;
import de.lighti.clipper.Paths;

/**
 * 
 * A plan data object which can be cached
 * 
 */
public abstract class CachedRenderable {
	protected abstract void buildPaths(Paths target);

	private Renderer cachedView;
	private CachedLayer.Listener listener;
	private final Paths renderBuffer = new Paths();
	private boolean dirty = true;
	private final Canvas2.DrawLayer painterSource;

	public CachedRenderable(Canvas2.DrawLayer source) {
		this.painterSource = source;
	}

	public Renderer getRenderer(Canvas2 cp) {
		if (cachedView == null) {
			cachedView = new Renderer(cp, 0, false, painterSource);
		}
		if (!cachedView.isValidFor(cp)) {
			PolygonUtil.drawPaths(cachedView, getRenderBuffer());
		}
		return cachedView;
	}

	public void invalidate() {
		cachedView = null;
		dirty = true;
		if (listener != null) {
			listener.onInvalidated();
		}
	}

	public Paths getRenderBuffer() {
		if (dirty) {
			// Cleared first so paths from an earlier build don't stay in the reused buffer.
			renderBuffer.clear();
			buildPaths(renderBuffer);
			dirty = false;
		}
		return renderBuffer;
	}
}
