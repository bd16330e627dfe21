/*
 * Draws the Canvas2 drawing calls on an android.graphics Canvas. Paint settings (color, alpha,
 * width, dash, fill brush, scale) live in a State that save and restore keep, and just before each
 * draw stroke(), fill() or bitmapPaint() rebuild one shared android Paint from it. save, restore
 * and clear also move the target canvas's own save stack. draw(Canvas) swaps in a new target for
 * each frame and counts frames. Bitmaps made here wrap android Bitmaps, and a mutable one can give
 * its own nested canvas. Tinted hatch brushes are cached in a map shared by all instances.
 */
package com.ml.planik.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.ml.planik.platform.Canvas2;
import com.ml.planik.platform.PaintStateCanvas;
import com.ml.planik.view.EdgeSegment;

import java.io.InputStream;

/**
 * {@link Canvas2} over an android.graphics Canvas. The target canvas may be given later through
 * {@link #draw(Canvas)}; without one the drawing calls do nothing, and the instance still makes
 * paths, bitmaps and text layouts.
 */
public class BitmapCanvas extends PaintStateCanvas<BitmapCanvas.State> {

    /** Paint state that save and restore keep. */
    static final class State extends PaintStateCanvas.State {
        /**
         * Product of all scale() factors; setScale divides by it to reach an absolute scale, and
         * stroke() uses it for widths given in screen units.
         */
        double scale = 1;
        /**
         * Shader of the current fill, or null for a plain color; brushScale sizes its tile.
         */
        BitmapShader brush;
        double brushScale = 1;
    }

    private static final class AndroidPath implements Path2 {
        final Path path = new Path();

        @Override
        public void moveTo(double x, double y) {
            path.moveTo((float) x, (float) y);
        }

        @Override
        public void lineTo(double x, double y) {
            path.lineTo((float) x, (float) y);
        }

        @Override
        public void close() {
            path.close();
        }

        @Override
        public void reset() {
            path.reset();
        }
    }

    /**
     * Not static, because getCanvas needs the outer canvas's context and fontSize.
     */
    private final class AndroidBitmap implements Bitmap2 {
        final Bitmap bitmap;
        private BitmapCanvas canvas;

        AndroidBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public int getWidth() {
            return bitmap.getWidth();
        }

        @Override
        public int getHeight() {
            return bitmap.getHeight();
        }

        @Override
        public Canvas2 getCanvas() {
            // Made once and reused; an immutable bitmap gets no canvas, and null is returned.
            if (canvas == null && bitmap.isMutable()) {
                canvas = new BitmapCanvas(new android.graphics.Paint(), new Canvas(bitmap), context, fontSize);
            }
            return canvas;
        }

        @Override
        public int[] getPixels() {
            // ARGB ints row by row with a row stride of the width, width × height values in all.
            final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return pixels;
        }

        @Override
        public void setPixels(int[] pixels) {
            // pixels must hold width × height values laid out as getPixels gives them.
            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    private static final class AndroidPaint implements Canvas2.Paint {
        final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        AndroidPaint() {
            // New paints stroke and are antialiased until changed.
            paint.setStyle(android.graphics.Paint.Style.STROKE);
        }

        @Override
        public void setColor(int color) {
            // A color with a zero alpha byte is drawn opaque.
            paint.setColor(opaque(color));
        }

        @Override
        public void setLineWidth(float width) {
            paint.setStrokeWidth(width);
        }
    }

    private static final class AndroidBrush implements Brush {
        final BitmapShader shader;

        AndroidBrush(BitmapShader shader) {
            this.shader = shader;
        }
    }

    private static final class AndroidLayout extends Layout {
        final Typeface typeface;

        AndroidLayout(String[] lines, float size, float width, Typeface typeface) {
            super(lines, size, width);
            this.typeface = typeface;
        }
    }

    /**
     * Reused by every draw; each paint helper reset()s it, so a Paint they return is valid only
     * until the next helper call.
     */
    private final android.graphics.Paint paint;
    /**
     * Null until a target is given; drawing calls check it and return.
     */
    private Canvas canvas;
    private final Context context;
    private final String fontSize;
    /**
     * Display density, or 1 with no context.
     */
    private final float density;
    /**
     * Built from this instance's identity hash code.
     */
    private final String key;
    /**
     * Raised by each draw(Canvas), and returned by getFrame.
     */
    private int frame;
    private boolean antiAlias;
    private Typeface typeface = Typeface.DEFAULT;
    private float textSize = 12;

    /** @param fontSize the "fontsize" setting, see {@link PaintStateCanvas#PaintStateCanvas(String)} */
    public BitmapCanvas(android.graphics.Paint paint, Canvas canvas, Context context, String fontSize) {
        super(fontSize);
        this.paint = paint;
        this.canvas = canvas;
        this.context = context;
        this.fontSize = fontSize;
        // The extent constructor passes a null context: density stays 1, createBrush returns null
        // and loadIcon gives a blank bitmap.
        this.density = context == null ? 1f : context.getResources().getDisplayMetrics().density;
        this.key = "bitmap" + System.identityHashCode(this);
        this.antiAlias = paint.isAntiAlias();
    }

    /** A canvas drawing into its own square bitmap of the given side. */
    public BitmapCanvas(int extent) {
        // Sides below 1 become 1, as Bitmap.createBitmap rejects sizes of zero or less; extent 0
        // gives a 1 × 1 bitmap.
        this(new android.graphics.Paint(), new Canvas(Bitmap.createBitmap(Math.max(1, extent), Math.max(1, extent), Bitmap.Config.ARGB_8888)),
                null, null);
    }

    /** Starts a new frame on the given canvas. */
    public void draw(Canvas target) {
        // Drawing calls from here on go to this target.
        canvas = target;
        // A fresh paint state; unlike clear(), the target's own saves stay.
        super.clear();
        frame++;
    }

    /** The android bitmap of a bitmap this class made. */
    public static Bitmap toBitmap(Bitmap2 bitmap) {
        // Works only for bitmaps made by this class; any other Bitmap2 fails the cast.
        return ((BitmapCanvas.AndroidBitmap) bitmap).bitmap;
    }

    static int opaque(int color) {
        // Example: 0x00ff0000 becomes 0xffff0000, while 0x80ff0000 stays as it is; transparency
        // otherwise comes from state.alpha.
        return (color & 0xff000000) == 0 ? color | 0xff000000 : color;
    }

    private android.graphics.Paint stroke() {
        paint.reset();
        paint.setAntiAlias(antiAlias);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        // Screen widths ignore zoom: with density 2, scale 4 and width 1 the stroke is 0.5 units,
        // which the scaled canvas draws 2 pixels wide.
        final float unit = state.screen ? (float) (density / state.scale) : 1f;
        paint.setStrokeWidth(state.width * unit);
        if (state.round) {
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        }
        if (state.dash != null && state.dash.length >= 2) {
            // DashPathEffect needs an even count of intervals, so an odd last entry is dropped: 3
            // entries give 2.
            final float[] intervals = new float[state.dash.length & ~1];
            for (int i = 0; i < intervals.length; i++) {
                intervals[i] = state.dash[i] * unit;
            }
            paint.setPathEffect(new DashPathEffect(intervals, 0));
        }
        color(paint);
        return paint;
    }

    private android.graphics.Paint fill() {
        paint.reset();
        paint.setAntiAlias(antiAlias);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        color(paint);
        if (state.brush != null) {
            // The matrix is set on the shared shader at every fill, so the brushScale of the
            // latest fill call wins.
            final Matrix m = new Matrix();
            m.setScale((float) state.brushScale, (float) state.brushScale);
            state.brush.setLocalMatrix(m);
            paint.setShader(state.brush);
        }
        return paint;
    }

    private void color(android.graphics.Paint p) {
        final int c = opaque(state.color);
        p.setColor(c);
        // The color's alpha is multiplied by state.alpha: opaque at 0.5 gives round(127.5) = 128.
        p.setAlpha(Math.round((c >>> 24) * state.alpha));
    }

    @Override
    protected State newState() {
        return new State();
    }

    @Override
    public void save() {
        // Both stacks are pushed together so that restore pops them in step.
        super.save();
        if (canvas != null) {
            canvas.save();
        }
    }

    @Override
    public void restore() {
        super.restore();
        // The canvas's base save level is never popped, even by a restore without a matching save.
        if (canvas != null && canvas.getSaveCount() > 1) {
            canvas.restore();
        }
    }

    @Override
    public void translate(double dx, double dy) {
        if (canvas != null) {
            canvas.translate((float) dx, (float) dy);
        }
    }

    @Override
    public void rotate(double angle) {
        if (canvas != null) {
            // Canvas2 angles are in radians, Canvas.rotate takes degrees.
            canvas.rotate((float) Math.toDegrees(angle));
        }
    }

    @Override
    public void scale(double factor) {
        // state.scale changes even with no target, so stroke widths and the pixel scale stay
        // right.
        state.scale *= factor;
        if (canvas != null) {
            canvas.scale((float) factor, (float) factor);
        }
    }

    @Override
    public double getDotsPerInch() {
        // one inch of the surface, at the 160 dots per inch of a density-independent pixel
        return 160 * density;
    }

    @Override
    public void setScale(double scale) {
        // Example: state.scale 2 and setScale(6) call scale(3), giving 6; state.scale must not be
        // 0.
        scale(scale / state.scale);
    }

    @Override
    public double getPixelScale() {
        // Example: density 2 and scale 4 give 320 × 2 / 4 = 160.
        return getDotsPerInch() * density / state.scale;
    }

    /**
     * Example: 25.4 mm at density 2 gives 320; any result that rounds below 1 becomes 1.
     */
    @Override
    public int toPixels(double mm) {
        // A density-independent pixel is 1/160 inch.
        return Math.max(1, (int) Math.round(mm / 25.4 * 160 * density));
    }

    @Override
    public int getWidth() {
        // Both sizes are 0 with no target.
        return canvas == null ? 0 : canvas.getWidth();
    }

    @Override
    public int getHeight() {
        return canvas == null ? 0 : canvas.getHeight();
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getFrame() {
        return frame;
    }

    @Override
    public void setLayer(int layer) {
        // A bitmap has no layers.
    }

    @Override
    public void clear() {
        super.clear();
        if (canvas != null) {
            // Unwinds every save on the target down to its base, including those made before it
            // was handed in.
            canvas.restoreToCount(1);
        }
    }

    @Override
    public void setAntiAlias(boolean antiAlias) {
        this.antiAlias = antiAlias;
    }

    @Override
    public void setFont(String family, boolean bold, float size) {
        // The size is multiplied by the inherited textScale; bold picks Typeface.BOLD.
        typeface = Typeface.create(family, bold ? Typeface.BOLD : Typeface.NORMAL);
        textSize = size * textScale;
    }

    /** Brushes by image file and color; decoding a hatch image on every draw would be slow. */
    private static final java.util.Map<String, Brush> brushes = new java.util.HashMap<>();

    @Override
    public Brush createBrush(String imageFile, int color) {
        if (context == null || imageFile == null) {
            return null;
        }
        // The key joins file and color, so one image in two colors makes two entries; a load that
        // gave null is stored too and isn't retried.
        final String brushKey = imageFile + "#" + color;
        if (!brushes.containsKey(brushKey)) {
            brushes.put(brushKey, loadBrush(imageFile, color));
        }
        return brushes.get(brushKey);
    }

    private Brush loadBrush(String imageFile, int color) {
        // Read from the app's assets; try-with-resources closes the stream.
        try (InputStream in = context.getAssets().open(imageFile)) {
            final Bitmap image = BitmapFactory.decodeStream(in);
            if (image == null) {
                return null;
            }
            // The hatch keeps its own transparency and takes the given color.
            final Bitmap tinted = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            final android.graphics.Paint p = new android.graphics.Paint();
            p.setColorFilter(new PorterDuffColorFilter(opaque(color), PorterDuff.Mode.SRC_IN));
            new Canvas(tinted).drawBitmap(image, 0, 0, p);
            // REPEAT tiles the image in both directions.
            return new AndroidBrush(new BitmapShader(tinted, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Override
    public void setFill(Brush brush, double scale) {
        // Accepts only brushes from createBrush; null goes back to a plain color fill.
        state.brush = brush == null ? null : ((AndroidBrush) brush).shader;
        state.brushScale = scale;
    }

    @Override
    public Canvas2.Paint newPaint() {
        return new AndroidPaint();
    }

    @Override
    public void drawLine(double x1, double y1, double x2, double y2) {
        if (canvas != null) {
            canvas.drawLine((float) x1, (float) y1, (float) x2, (float) y2, stroke());
        }
    }

    @Override
    public void drawLine(double x1, double y1, double x2, double y2, Canvas2.Paint paint) {
        if (canvas != null) {
            // The caller's paint is used as it is, without state alpha, dash or width.
            canvas.drawLine((float) x1, (float) y1, (float) x2, (float) y2, ((AndroidPaint) paint).paint);
        }
    }

    @Override
    public void drawRect(double x, double y, double width, double height, boolean filled) {
        if (canvas != null) {
            // Filled shapes use fill(), so the brush applies; outlines use stroke().
            canvas.drawRect((float) x, (float) y, (float) (x + width), (float) (y + height), filled ? fill() : stroke());
        }
    }

    @Override
    public void drawEllipse(double centerX, double centerY, double radiusX, double radiusY, boolean filled) {
        if (canvas != null) {
            canvas.drawOval(new RectF((float) (centerX - radiusX), (float) (centerY - radiusY),
                    (float) (centerX + radiusX), (float) (centerY + radiusY)), filled ? fill() : stroke());
        }
    }

    @Override
    public void drawArc(EdgeSegment segment, double radius) {
        if (canvas == null) {
            return;
        }
        // EdgeSegment angles grow counterclockwise on screen, android's clockwise.
        float start = (float) -segment.startAngle;
        float sweep = (float) sweep(segment);
        final RectF oval = new RectF((float) (segment.x - radius), (float) (segment.y - radius),
                (float) (segment.x + radius), (float) (segment.y + radius));
        // useCenter false draws only the arc, not a wedge to the center.
        canvas.drawArc(oval, start, sweep, false, stroke());
    }

    @Override
    public void drawGrid(int width, int height, double x, double y, double step, double originX, double originY) {
        // A step of zero or less would never move the lines on and the loops would not end.
        if (canvas == null || step <= 0) {
            return;
        }
        final android.graphics.Paint p = stroke();
        // Example: x 5, step 10, width 30 and originX 10 draw lines at 15 and 25; the line at 5
        // lies before originX and is skipped.
        for (double gx = x; gx < width; gx += step) {
            if (gx >= originX) {
                canvas.drawLine((float) gx, (float) originY, (float) gx, height, p);
            }
        }
        for (double gy = y; gy < height; gy += step) {
            if (gy >= originY) {
                canvas.drawLine((float) originX, (float) gy, width, (float) gy, p);
            }
        }
    }

    @Override
    public Path2 newPath() {
        return new AndroidPath();
    }

    @Override
    public void fillPath(Path2 path) {
        if (canvas != null) {
            final Path p = ((AndroidPath) path).path;
            // With the inherited clip flag on, EVEN_ODD lets inner subpaths cut holes; otherwise
            // WINDING fills them.
            p.setFillType(clip ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
            canvas.drawPath(p, fill());
        }
    }

    @Override
    public void drawPath(Path2 path) {
        if (canvas != null) {
            canvas.drawPath(((AndroidPath) path).path, stroke());
        }
    }

    @Override
    public void drawText(String text, boolean centered, double x, double y) {
        if (canvas == null || text == null) {
            return;
        }
        // Text uses the fill paint, so the brush and state alpha apply to it.
        final android.graphics.Paint p = fill();
        p.setTypeface(typeface);
        p.setTextSize(textSize);
        p.setTextAlign(centered ? android.graphics.Paint.Align.CENTER : android.graphics.Paint.Align.LEFT);
        canvas.drawText(text, (float) x, (float) y, p);
    }

    @Override
    public TextMetrics layoutText(String text, int size) {
        final String[] lines = lines(text);
        // A size of 0 or less falls back to 12; the measuring size is kept at least 0.1, and width
        // is that of the widest line.
        final float px = (size > 0 ? size : 12) * textScale;
        final android.graphics.Paint p = new android.graphics.Paint();
        p.setTypeface(typeface);
        p.setTextSize(Math.max(px, 0.1f));
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, p.measureText(line));
        }
        // The layout keeps the typeface of this moment, so a later setFont doesn't change text
        // already laid out.
        return new AndroidLayout(lines, px, width, typeface);
    }

    @Override
    public void drawText(TextMetrics text, int color, boolean preview) {
        final AndroidLayout layout = (AndroidLayout) text;
        if (canvas == null || layout == null || layout.lines.length == 0) {
            return;
        }
        paint.reset();
        paint.setAntiAlias(antiAlias);
        paint.setColor(opaque(color));
        // A preview halves the alpha: an opaque color at state alpha 1 gives 128.
        paint.setAlpha(Math.round((opaque(color) >>> 24) * state.alpha * (preview ? 0.5f : 1f)));
        paint.setTypeface(layout.typeface);
        paint.setTextSize(Math.max(layout.size, 0.1f));
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        // Centred on the origin; each baseline sits at the bottom of its line.
        float y = -layout.getHeight() / 2 + layout.size;
        for (String line : layout.lines) {
            canvas.drawText(line, 0, y, paint);
            // Baselines are 1.3 × the size apart: size 10 gives 13.
            y += layout.size * 1.3f;
        }
    }

    @Override
    public Bitmap2 createBitmap(int width, int height) {
        // Sides below 1 become 1.
        return new AndroidBitmap(Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888));
    }

    @Override
    public Bitmap2 loadBitmap(String uri) {
        // A null uri or a file that doesn't decode gives null.
        final Bitmap bitmap = uri == null ? null : BitmapFactory.decodeFile(BitmapUtils.getImagePath(uri));
        return bitmap == null ? null : new AndroidBitmap(bitmap);
    }

    @Override
    public Bitmap2 loadIcon(int resourceId, int size) {
        // size is in density-independent pixels: 24 at density 2 gives a 48 × 48 bitmap, left
        // blank when there is no context.
        final int px = Math.max(1, Math.round(size * density));
        final Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        if (context != null) {
            final Drawable drawable = context.getResources().getDrawable(resourceId, context.getTheme());
            drawable.setBounds(0, 0, px, px);
            drawable.draw(new Canvas(bitmap));
        }
        return new AndroidBitmap(bitmap);
    }

    private android.graphics.Paint bitmapPaint(boolean smooth) {
        paint.reset();
        paint.setFilterBitmap(smooth);
        // Only alpha and filtering are set; the bitmap keeps its own colors, and alpha 0.5 gives
        // 128.
        paint.setAlpha(Math.round(255 * state.alpha));
        return paint;
    }

    @Override
    public void drawBitmap(Bitmap2 bitmap, double x, double y) {
        if (canvas != null) {
            // Drawn at its own size, without filtering.
            canvas.drawBitmap(toBitmap(bitmap), (float) x, (float) y, bitmapPaint(false));
        }
    }

    @Override
    public void drawBitmap(Bitmap2 bitmap, double x, double y, double width, double height, boolean smooth) {
        if (canvas != null) {
            // A null source rect takes the whole bitmap, stretched to the target rect; smooth
            // turns on filtering.
            canvas.drawBitmap(toBitmap(bitmap), null,
                    new RectF((float) x, (float) y, (float) (x + width), (float) (y + height)), bitmapPaint(smooth));
        }
    }
}
