/*
 * Holds one piece of text with its size, layer, colour and position, and keeps a platform text
 * layout that is built lazily. The layout is thrown away whenever the text or size changes or, for
 * zoomed labels, when the global scale percent changes. Measuring and drawing go through
 * updateLayout, while tryMeasure and estimateBounds avoid layout work. An optional icon is shared
 * between labels of the same icon size through a static LRU cache, rendered once with a dark
 * outline and drawn left of the text.
 */
package com.ml.planik.view;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.dxf.Drawable;
import com.ml.planik.view.dxf.DxfWriter;

import java.io.IOException;

/**
 * Text laid out once per canvas and zoom, drawn centred on the origin; placed by setup, it is also
 * a drawable of a symbol.
 */
public class TextLabel implements Drawable {

    private static final class Icon {
        private final int size;
        Canvas2.Bitmap2 image;

        Icon(int size) {
            this.size = size;
        }

        /**
         * Keeps each pixel's alpha byte and swaps in the given RGB, leaving fully transparent
         * pixels at 0; with white, 0x80123456 becomes 0x80ffffff. The shared array is rewritten in
         * place.
         */
        private static void tintPixels(Canvas2.Bitmap2 bmp, int[] pixels, int color) {
            for (int i = 0; i < pixels.length; i++) {
                // replace RGB, keep transparency
                pixels[i] = (pixels[i] & 0xff000000) + ((pixels[i] & 0xff000000) == 0 ? 0 : color);
            }
            bmp.setPixels(pixels);
        }

        void render(Canvas2 source) {
            if (image != null) {
                return;
            }
            Canvas2.Bitmap2 tmp = source.loadIcon(size, 32);
            int[] pixels = tmp.getPixels();

            // Two extra pixels give room for the one-pixel outline on every side. If the bitmap
            // has no canvas, image is already set, so later calls return early.
            image = source.createBitmap(tmp.getWidth() + 2, tmp.getHeight() + 2);
            Canvas2 canvas = image.getCanvas();
            if (canvas == null) {
                return;
            }

            // outline: draw the dark icon shifted around the centre, then the light one on top
            tintPixels(tmp, pixels, 0x000000);
            canvas.drawBitmap(tmp, 1.0, 0.0);
            canvas.drawBitmap(tmp, 1.0, 2.0);
            canvas.drawBitmap(tmp, 0.0, 1.0);
            canvas.drawBitmap(tmp, 2.0, 1.0);
            canvas.drawBitmap(tmp, 0.0, 0.0);
            canvas.drawBitmap(tmp, 2.0, 0.0);
            canvas.drawBitmap(tmp, 2.0, 2.0);
            canvas.drawBitmap(tmp, 0.0, 2.0);
            tintPixels(tmp, pixels, 0xffffff);
            canvas.drawBitmap(tmp, 1.0, 1.0);
        }
    }

    private String text = "";
    private int size;

    private Canvas2.TextMetrics layout;

    /**
     * Keyed by icon size and shared by all labels, so each size is rendered once while it stays
     * cached.
     */
    private static final android.util.LruCache<Integer, Icon> iconCache =
            new android.util.LruCache<>(2048 * 2048);
    private Icon icon;

    private int scale = 100;

    private int layer = -1;

    public final boolean zoomed;

    private double x, y;

    /** Text color, or -1 for the color of the label's layer. */
    private int color = -1;

    public TextLabel(boolean zoomed) {
        this.zoomed = zoomed;
    }

    /** A label zoomed with the view, as symbols use it. */
    public TextLabel() {
        this(true);
    }

    private void updateLayout(Canvas2 canvas) {
        int needScale = zoomed ? ViewSettings.scalePercent : 100;
        // With size 15 and scalePercent 150 the layout size is 15 * 150 / 100 = 22, because
        // integer division drops the fraction. Blank text is laid out as null.
        if (layout == null || needScale != scale) {
            scale = needScale;
            layout = canvas.layoutText(
                    GeometryUtils.isBlank(text) ? null : text,
                    size * scale / 100);
        }
    }

    public float measureWidth(Canvas2 canvas) {
        updateLayout(canvas);
        return layout.getWidth();
    }

    public int getSize() {
        return size;
    }

    public TextLabel setText(String text) {
        if (text == null) {
            text = "";
        }

        // Only a real change discards the layout, so setting the same text again keeps the cached
        // one.
        if (!text.equals(this.text)) {
            layout = null;
        }
        this.text = text;
        return this;
    }

    public void setSize(int textSize) {
        if (textSize != size) {
            layout = null;
        }
        this.size = textSize;
    }

    public void draw(Canvas2 canvas, DisplayMode displayMode, boolean preview) {
        if (GeometryUtils.isBlank(text)) {
            return;
        }

        updateLayout(canvas);
        // Any negative colour uses the layer colour from the display mode.
        canvas.drawText(layout, color >= 0 ? color : displayMode.getLayerColor(layer), preview);
    }

    /**
     * Places the text for drawing as a drawable; size (or height when size is 0) is the text size
     * in model units.
     */
    public void setup(String text, double x, double y, double height, double size, int color) {
        setText(text);
        // Any size not above zero falls back to height, and the result is rounded: size 0 with
        // height 12.4 gives 12.
        setSize((int) Math.round(size > 0 ? size : height));
        this.x = x;
        this.y = y;
        this.color = color;
    }

    @Override
    public void draw(Canvas2 canvas, DisplayMode displayMode) {
        // Undone by the opposite translate rather than a save/restore pair.
        canvas.translate(x, y);
        draw(canvas, displayMode, false);
        canvas.translate(-x, -y);
    }

    @Override
    public boolean export(DxfWriter writer, Model.Unit unit, Level level) throws IOException {
        if (!GeometryUtils.isBlank(text)) {
            // Uses the stored size without the zoom percent; true is returned whether or not text
            // was written.
            writer.layoutText(text, x, y, 0, size, true);
        }
        return true;
    }

    public void measure(Canvas2 canvas, double[] out) {
        updateLayout(canvas);
        out[0] = layout.getWidth();
        out[1] = layout.getHeight();
    }

    public void estimateBounds(double[] out) {
        int scale = zoomed ? ViewSettings.scalePercent : this.scale;
        // Approximates without a canvas: each line is one size high, gaps are 0.3 size, and width
        // is 0.7 size per character of the longest line. For size 20 at 100% and "ab\ncde", height
        // is 40 + 6 = 46 and width is 3 * 20 * 0.7 = 42.
        String[] lines = text.trim().split("\\r?\\n");
        int actualSize = this.size * scale / 100;
        out[0] = 0;
        out[1] = lines.length * actualSize + (lines.length - 1) * actualSize * 0.3;
        for (String line : lines) {
            double length = line.length() * actualSize * 0.7;
            if (length > out[0]) {
                out[0] = length;
            }
        }
    }

    public float measureHeight(Canvas2 canvas) {
        updateLayout(canvas);
        return layout.getHeight();
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Measure without computing layout.
     */
    public boolean tryMeasure(double[] out) {
        // Reports the last built layout without checking whether the zoom has changed since.
        if (layout == null) {
            return false;
        }
        out[0] = layout.getWidth();
        out[1] = layout.getHeight();
        return true;
    }

    public void invalidate() {
        layout = null;
    }

    /** Same as {@link #invalidate()}. */
    public void reset() {
        invalidate();
    }

    public void setIconSize(int iconSize) {
        if (iconSize <= 0) {
            this.icon = null;
        } else {
            icon = iconCache.get(iconSize);
            if (icon == null) {
                icon = new Icon(iconSize);
                iconCache.put(iconSize, icon);
            }
        }
    }

    public void drawIcon(Canvas2 canvas) {
        if (icon == null) {
            return;
        }
        updateLayout(canvas);
        // Nothing is drawn when the layout is under one unit high.
        if (layout.getHeight() < 1f) {
            return;
        }
        icon.render(canvas);
        // The icon is 85% of the text height, keeps its aspect ratio and ends 0.4 text heights
        // left of the centred text. With a 100 x 20 layout and a square image it is 17 wide at x =
        // -17 - 8 - 50 = -75.
        float iconHeight = layout.getHeight() * 0.85f;
        float iconWidth = icon.image.getWidth() * iconHeight / icon.image.getHeight();
        canvas.drawBitmap(
                icon.image,
                -iconWidth - layout.getHeight() * 0.4 - layout.getWidth() / 2,
                -iconHeight * 1.1,
                iconWidth, iconHeight, true);
    }
}
