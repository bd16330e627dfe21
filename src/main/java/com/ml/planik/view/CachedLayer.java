/*
 * Caches a layer's outline. The subclass fills a path once, and that path is kept until the layer
 * is invalidated. A renderer is created on the first request and redrawn from the path whenever it
 * reports that it isn't valid for the given canvas. Invalidation drops both the renderer and the
 * path, then notifies the listener.
 */
package com.ml.planik.view;

import com.ml.planik.PolygonUtil;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.dxf.Renderer;
import de.lighti.clipper.Path;

/**
 * A plan view layer which can be cached
 */
public abstract class CachedLayer {

	/**
	 * Listens to invalidations
	 */
	public static interface Listener {
		void onInvalidated();
	}

	private Renderer cachedView;
	private Listener listener;

	protected abstract void buildPath(Path target);

	private final Path renderBuffer = new Path();
	private boolean dirty = true;
	private final Canvas2.DrawLayer drawLayer;

	public CachedLayer(Canvas2.DrawLayer drawLayer) {
		this.drawLayer = drawLayer;
	}

	public Renderer getRenderer(Canvas2 cp) {
		if (cachedView == null) {
			cachedView = new Renderer(cp, 0, false, drawLayer);
		}
		if (!cachedView.isValidFor(cp)) {
			PolygonUtil.drawPolygon(cachedView, getRenderBuffer());
		}
		return cachedView;
	}
	
	public void invalidate() {
		// Dropping the renderer makes the next getRenderer create a fresh one, so nothing drawn
		// from the old path is reused.
		cachedView = null;
		dirty = true;
		if (listener != null) {
			listener.onInvalidated();
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public Path getRenderBuffer() {
		if (dirty) {
			// The buffer object is reused, so it is cleared first to keep output from an earlier
			// build from remaining.
			renderBuffer.clear();
			buildPath(renderBuffer);
			dirty = false;
		}
		return renderBuffer;
	}

	/** Same as {@link #invalidate()}. */
	public void clear() {
		invalidate();
	}

	/** Same as {@link #invalidate()}. */
	public void refresh() {
		invalidate();
	}

	/** Same as {@link #invalidate()}. */
	public void markDirty() {
		invalidate();
	}

	/** Same as {@link #getRenderBuffer()}. */
	public Path toPath() {
		return getRenderBuffer();
	}
}
