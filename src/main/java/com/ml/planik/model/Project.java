package com.ml.planik.model;

import android.support.v4.util.LruCache;

import com.ml.planik.HeatmapRenderer;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.platform.Canvas2.Bitmap2;
import com.ml.planik.platform.Platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * One project.
 */
public final class Project extends XmlElement {
    /**
     * Bitmap 2 cache.
     */
    private static LruCache<String, Bitmap2> bitmapCache = new LruCache<String, Bitmap2>(maxCacheSize()) {

        // Counts entries in kilobytes at 4 bytes per pixel, so a 512x512 bitmap counts 1024. This
        // must stay in the same unit as maxCacheSize.
        @Override
        protected int sizeOf(String key, Bitmap2 value) {
            return (value.getWidth() * value.getHeight() * 4) / 1024;
        }
    };

    /**
     * Heat map.
     */
    public static HeatmapRenderer template;

    /**
     * Getting bitmap.
     *
     * @param key    The key
     * @param width  The target width
     * @param height The target height
     * @return The bitmap2
     */
    public static Bitmap2 getBitmap(final String key, final int width, final int height) {
        Bitmap2 bitmap = bitmapCache.get(key);
        //Если кэшированный bitmap не тех размеров,то удаление
        if (bitmap != null && (width != bitmap.getWidth() || height != bitmap.getHeight())) {
            bitmapCache.remove(key);
            bitmap = null;
        }
        if (bitmap == null) {
            // A size mismatch replaces the entry, so asking for one key with alternating sizes
            // creates a new bitmap each time.
            bitmapCache.put(key, bitmap = Platform.canvas.createBitmap(width, height));
        }
        return bitmap;
    }

    /**
     * Getting bitmap.
     *
     * @param uri1 The key
     * @return The bitmap 2
     */
    public static Bitmap2 loadBitmap(final String uri1, Canvas2 vertexBuffer) {
        Bitmap2 b = bitmapCache.get(uri1);
        if (b == null) {
            b = vertexBuffer.loadBitmap(uri1);
            // An image that cannot be read is not cached: the cache takes no null values.
            if (b != null) {
                bitmapCache.put(uri1, b);
            }
        }
        return b;
    }

    /**
     * @return the bitmap cached under the key, or null when there is none
     */
    public static Bitmap2 getCachedBitmap(final String key) {
        return bitmapCache.get(key);
    }

    /**
     * Remove broken entries.
     */
    public static void trimCache() {
        // Iterates over a copy of the keys, so removing entries inside the loop does not disturb
        // it. Each get also marks the entry as recently used.
        for (final String key : bitmapCache.snapshot().keySet()) {
            final Bitmap2 textureBitmap = bitmapCache.get(key);
            if (textureBitmap != null && (textureBitmap.getWidth() <= 0 || textureBitmap.getHeight() <= 0)) {
                bitmapCache.remove(key);
            }
        }

    }

    /**
     * Removes the cached bitmap for the key.
     */
    public static void hashString(final String uri2) {
        bitmapCache.remove(uri2);
    }


    /**
     * Getting maximum cache size.
     *
     * @return cache size
     */
    private static int maxCacheSize() {
        // A quarter of the maximum heap, in kilobytes to match sizeOf. A 256 MB heap gives 65536.
        return (int) (Runtime.getRuntime().maxMemory() / 1024 / 4);
    }

    /**
     * The model.
     */
    public Model model;

    protected Project() {
        super(0);
    }

    @Override
    public void collectAttributes(final Map<String, String> output) {
        output.put("name", "project");
    }

    @Override
    public void collectChildren(final Map<String, Collection<? extends XmlElement>> output) {
        final List<Model> projects = new ArrayList<Model>();
        // The single plan is written as a one-element list under "models".
        projects.add(model);
        output.put("models", projects);
    }
}
