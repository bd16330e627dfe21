package com.ml.planik.view.dxf;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Project;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;

/**
 * An image stretched over a box of the plan, turned about the box centre: a background or texture
 * image loaded from its uri, or a bitmap that was rendered into the project's bitmap cache under a
 * key (a heat map). DXF export leaves images out.
 */
public final class ImageItem implements Drawable {
    private final String key;
    private final double cx, cy, width, height, angle;
    private final float alpha;
    private final boolean cached;

    /**
     * @param key    the image uri, or the cache key when cached
     * @param angle  turn in radians
     * @param cached the bitmap is looked up in the project's cache instead of being loaded
     */
    public ImageItem(String key, double cx, double cy, double width, double height, double angle, float alpha, boolean cached) {
        this.key = key;
        this.cx = cx;
        this.cy = cy;
        this.width = width;
        this.height = height;
        this.angle = angle;
        this.alpha = alpha;
        this.cached = cached;
    }

    @Override
    public void draw(Canvas2 canvas, DisplayMode displayMode) {
        final Canvas2.Bitmap2 bitmap = cached ? Project.getCachedBitmap(key) : Project.loadBitmap(key, canvas);
        if (bitmap == null) {
            return;
        }
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(angle);
        canvas.setAlpha(alpha);
        canvas.drawBitmap(bitmap, -width / 2, -height / 2, width, height, true);
        canvas.restore();
    }

    @Override
    public boolean export(DxfWriter writer, Model.Unit unit, Level level) {
        return true;
    }
}
