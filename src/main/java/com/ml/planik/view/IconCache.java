/*
 * Renders small bitmaps for furniture shapes, line styles, text frame styles, door types, the
 * curve tool and the dimension tool, and keeps them in one LRU cache keyed by string. Each public
 * method binds a Renderer to a sample object, then renderItem measures it in model coordinates,
 * sizes a bitmap from the shared scale, maps the bounds onto it and paints. The public method then
 * stores the result. setScale must run before icons are drawn, because it sets the target size and
 * creates the text renderer. The placement room and the renderers are static and shared, so each
 * public method rebinds the renderer it uses before rendering.
 */
package com.ml.planik.view;

import android.util.LruCache;

import com.ml.planik.attach.strategy.Attachable;
import com.ml.planik.command.PlanController;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.IdentityScale;
import com.ml.planik.furniture.CurveShape;
import com.ml.planik.furniture.Line;
import com.ml.planik.furniture.Shape;
import com.ml.planik.furniture.WallOpening;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.model.Door;
import com.ml.planik.model.FillPattern;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PaintSource;
import com.ml.planik.model.Room;
import com.ml.planik.model.Tool;
import com.ml.planik.model.Wall;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.platform.Platform;

public final class IconCache {
    /**
     * Target icon size in pixels. The longer side of a measured icon gets this size, and
     * canvas-sized renderers get a square of 1.4 times it.
     */
    public static int scale;

    /**
     * Shared room into which every icon shape and the door wall are placed. Its markings are
     * cleared before each shape placement.
     */
    private static final Room origin = new Room(0, 0, 0, 0, null);

    private static final ItemRenderer itemRenderer = new ItemRenderer();
    /**
     * Created only by setScale and null until then, so fromTextStyle needs setScale to have run
     * first.
     */
    private static TextRenderer labelRenderer;
    /**
     * Sample label that is restyled for each text-style icon. setScale gives it its text and
     * handle position.
     */
    private static final StyledLabel sampleLabel = new StyledLabel(new Level.LabelHolder(), false, false, false);
    private static DoorRenderer doorRenderer = new DoorRenderer(origin);
    private static DimensionRenderer dimensionRenderer = new DimensionRenderer();
    private static ScreenRenderer screenRenderer = new ScreenRenderer();

    /**
     * Capacity is counted in kilobytes: one sixteenth of the maximum heap, so a 64 MB heap gives
     * 4096 KB. The least recently used icons are evicted first, so a lookup can miss and an icon
     * may need rebuilding.
     */
    private static LruCache<String, Canvas2.Bitmap2> iconCache =
        new LruCache<String, Canvas2.Bitmap2>((int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
            @Override
            protected int sizeOf(final String key, final Canvas2.Bitmap2 bitmap) {
                // Estimates each bitmap at 4 bytes per pixel, in kilobytes. A 128x128 icon counts
                // as 64, while integer division makes a 10x10 bitmap count as 0.
                return bitmap.getWidth() * bitmap.getHeight() * 4 / 1024;
            }
        };

    /**
     * Built lazily under the fixed key "curve". Later calls return the cached bitmap until it is
     * evicted.
     */
    public static Canvas2.Bitmap2 curveIcon() {
        Canvas2.Bitmap2 bitmap = iconCache.get("curve");
        if (bitmap == null) {
            origin.getMarkings().clear();
            bitmap = renderItem(itemRenderer.bind(new CurveShape(0, origin)), Platform.canvas);
            iconCache.put("curve", bitmap);
        }
        return bitmap;
    }

    /**
     * Uses the style's own key string, in the same cache as every other icon.
     */
    public static Canvas2.Bitmap2 fromTextStyle(final StyledLabel.FrameStyle style) {
        final String key = style.key;
        Canvas2.Bitmap2 bitmap = iconCache.get(key);
        if (bitmap == null) {
            sampleLabel.setStyle(style);
            bitmap = renderItem(labelRenderer.bindText(sampleLabel), Platform.canvas);
            iconCache.put(key, bitmap);
        }
        return bitmap;
    }

    public static Canvas2.Bitmap2 shapeStyleIcon(final Line.Style style) {
        // The "lss" and "lst" prefixes keep shape-style and text-style icons with equal ids apart.
        final String key = "lss" + style.id;
        Canvas2.Bitmap2 bitmap = iconCache.get(key);
        if (bitmap == null) {
            origin.getMarkings().clear();
            bitmap = renderItem(itemRenderer.bind(new Line(0, origin, 5, style)), Platform.canvas);
            iconCache.put(key, bitmap);
        }
        return bitmap;
    }

    public static Canvas2.Bitmap2 textShapeIcon(final Line.Entry style) {
        final String key = "lst" + style.id;
        Canvas2.Bitmap2 bitmap = iconCache.get(key);
        if (bitmap == null) {
            origin.getMarkings().clear();
            bitmap = renderItem(itemRenderer.bind(new Line(0, origin, style)), Platform.canvas);
            iconCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Renders unconditionally and replaces any entry under key. Callers can try cached(key) first
     * to avoid the work.
     */
    public static Canvas2.Bitmap2 renderFromFactory(final Shape.FurnitureType type, final Attachable attachable, final Canvas2 canvas, final String key) {
        origin.getMarkings().clear();
        // Places the furniture at the shared room's origin with no parse string. An optional
        // attachable is then attached to the new item before it is measured.
        final Shape item = type.place(0, origin, null, 0, 0);
        if (attachable != null) {
            attachable.attachTo(item);
        }
        final Canvas2.Bitmap2 bitmap = renderItem(itemRenderer.bind(item), canvas);
        iconCache.put(key, bitmap);
        return bitmap;
    }

    /**
     * Keyed by the enum constant's name.
     */
    public static Canvas2.Bitmap2 iconFor(final Door.Type type) {
        final String key = type.name();
        Canvas2.Bitmap2 bitmap = iconCache.get(key);
        if (bitmap == null) {
            bitmap = renderItem(doorRenderer.configure(type), Platform.canvas);
            iconCache.put(key, bitmap);
        }
        return bitmap;
    }

    private static Canvas2.Bitmap2 renderItem(final Renderer renderer, final Canvas2 canvas) {
        final BoundingBox bounds = new BoundingBox();
        // A null canvas makes TextRenderer create its own canvas to measure text.
        renderer.measure(null, bounds);
        // Adds a margin based on one fifth of the larger dimension, for example 20 for a 100x40
        // box, so the drawing does not touch the bitmap edge.
        bounds.expand(Math.max(bounds.getWidth(), bounds.getHeight()) / 5);
        int width, height;
        // With scale 100, a canvas-sized renderer gets a 140x140 bitmap. Otherwise the longer side
        // of the bounds gets scale pixels and the other side follows the aspect ratio, so a ratio
        // of 2 gives 100x50 and a ratio of 0.5 gives 50x100.
        if (renderer.usesCanvasSize()) {
            width = height = (int) (scale * 1.4);
        } else if (bounds.getWidth() > bounds.getHeight()) {
            width = scale;
            height = (int) (width / bounds.inflateIfDegenerate().getAspectRatio());
        } else {
            height = scale;
            width = (int) (height * bounds.inflateIfDegenerate().getAspectRatio());
        }
        final DisplayMode screen = new DisplayMode.FullScreenMode();
        final Viewport vp = new Viewport(screen, width, height, bounds);
        final Canvas2.Bitmap2 bitmap = canvas.createBitmap(width, height);
        final Canvas2 view = bitmap.getCanvas();
        // Without a drawable canvas, the blank bitmap is returned unpainted.
        if (view == null) {
            return bitmap;
        }
        view.setScale(1.0);
        view.setAntiAlias(true);
        // Maps model coordinates into the bitmap: shift to the viewport origin, scale, then shift
        // by the negated base point. Canvas-sized renderers skip this and draw in pixel space.
        if (!renderer.usesCanvasSize()) {
            view.translate(vp.originX, vp.originY);
            view.scale(vp.scale);
            view.translate(-vp.baseX, -vp.baseY);
        }
        view.setStroke(1, true);
        renderer.paint(view, screen, vp);
        return bitmap;
    }

    public static Canvas2.Bitmap2 cached(final String key) {
        return iconCache.get(key);
    }

    /**
     * Same flow as renderFromFactory, but the shape comes from the PARSED type built from the
     * given parse string.
     */
    public static Canvas2.Bitmap2 renderParsed(final String parse, final Attachable attachable, final Canvas2 canvas, final String key) {
        origin.getMarkings().clear();
        final Shape item = Shape.FurnitureType.PARSED.place(0, origin, parse, 0, 0);
        if (attachable != null) {
            attachable.attachTo(item);
        }
        final Canvas2.Bitmap2 bitmap = renderItem(itemRenderer.bind(item), canvas);
        iconCache.put(key, bitmap);
        return bitmap;
    }

    /**
     * For scale 128, the label text height is 16 and the sample handle sits at (32, -32).
     */
    public static void setScale(final int scaled) {
        scale = scaled;
        labelRenderer = new TextRenderer(scaled / 8);
        sampleLabel.setTextOnly("Abc");
        sampleLabel.handle.dragTo(scaled / 4, -scaled / 4);
    }

    /**
     * Built lazily under the fixed key "dim".
     */
    public static Canvas2.Bitmap2 dimensionIcon() {
        Canvas2.Bitmap2 bitmap = iconCache.get("dim");
        if (bitmap == null) {
            bitmap = renderItem(dimensionRenderer, Platform.canvas);
            iconCache.put("dim", bitmap);
        }
        return bitmap;
    }

    /**
     * Listener that ignores every event and reports a square size equal to the bitmap that
     * canvas-sized renderers get. It offers no plan view.
     */
    private static class BlankCanvasHost implements Canvas2.ActivityListener {
        @Override
        public void showMessage(final int messageId, final boolean repeat, final String... args) {
        }

        @Override
        public void onToolChanged(final Tool selectedTool, final boolean controlDown) {
        }

        @Override
        public void invalidate() {
        }

        @Override
        public void refreshCanvas(final boolean focused) {
        }

        @Override
        public void showColorPicker(final boolean isUndo, final int[] categories, final int version, final PlanController view) {
        }

        @Override
        public void setUnit(final Model.Unit unit) {
        }

        @Override
        public int getWidth() {
            return (int) (scale * 1.4);
        }

        @Override
        public int getHeight() {
            return (int) (scale * 1.4);
        }

        @Override
        public PlanView getCanvas() {
            return null;
        }

        @Override
        public void setKeepScreenOn(final boolean keepScreenOn) {
        }
    }

    /**
     * measure fills bounds in model coordinates and may receive a null canvas. paint draws with
     * the transform that renderItem set up. usesCanvasSize selects a square bitmap and skips that
     * transform.
     */
    private interface Renderer {
        void measure(Canvas2 view, BoundingBox bounds);

        void paint(Canvas2 canvas, DisplayMode mode, Viewport vp);

        boolean usesCanvasSize();
    }

    private static class TextRenderer implements Renderer {
        private final int padding;
        private StyledLabel text;

        public TextRenderer(final int padding) {
            this.padding = padding;
        }

        /**
         * Rebinding also resets the label's height to the padding given at construction.
         */
        private TextRenderer bindText(final StyledLabel shape) {
            this.text = shape;
            text.setHeight(this.padding);
            return this;
        }

        @Override
        public void measure(final Canvas2 view, final BoundingBox bounds) {
            Canvas2 canvas = view == null ? Platform.createCanvas(padding) : view;
            final double[] size = text.getBounds(canvas);
            final int sh = text.getHalfSize();
            // Transparent frames get no vertical border; the horizontal extent always adds the
            // half size. For text 60x20 with half size 16, bounds reach ±46 by ±26, or ±46 by ±10
            // when transparent.
            final int border = text.getStyle() == StyledLabel.FrameStyle.TRANSPARENT ? 0 : sh;
            final double sx = size[0] / 2 + sh;
            final double sy = size[1] / 2 + border;
            bounds.includePoint(-sx, -sy);
            bounds.includePoint(sx, sy);
            // Styles with a handle get it moved above and right of the text by 1.5 text heights.
            // The handle point is then included in the bounds.
            if (text.getStyle().hasHandle) {
                text.handle.dragTo(size[0] / 2, -size[1] * 1.5);
                bounds.includePoint(text.handle.getX(), text.handle.getY());
            }
        }

        @Override
        public void paint(final Canvas2 canvas, final DisplayMode mode, final Viewport vp) {
            text.drawLabel(canvas, mode, true, null, null);
        }

        @Override
        public boolean usesCanvasSize() {
            return false;
        }
    }

    private static class ItemRenderer implements Renderer {
        private Shape item;

        /**
         * Positions the shape so that it spans (0,0) to (width, height), which matches measure.
         * Shapes that accept hatching get the cross pattern, and those with a positive type are
         * also put at the origin first.
         */
        private ItemRenderer bind(final Shape shape) {
            this.item = shape;
            shape.dragTo(shape.getWidth() / 2, shape.getHeight() / 2);
            final boolean fillable = shape.getHatchTypes() != null;
            if (fillable && shape.getType() > 0) {
                shape.put(0, 0);
            }
            if (fillable) {
                shape.setHatch(FillPattern.CROSS);
            }

            return this;
        }

        @Override
        public void measure(final Canvas2 canvas, final BoundingBox bounds) {
            bounds.includePoint(0, 0);
            bounds.includePoint(item.getWidth(), item.getHeight());
            item.includeInBounds(bounds);
        }

        @Override
        public void paint(final Canvas2 canvas, final DisplayMode mode, final Viewport vp) {
            item.paint(canvas, mode, vp);
            // Items that are paint sources also get their painter's path drawn over the item.
            if (item instanceof PaintSource) {
                // dark grey
                canvas.setColor(-12303292);
                canvas.drawPath(((PaintSource) item).createPainter(canvas).path);
            }
        }

        @Override
        public boolean usesCanvasSize() {
            return false;
        }
    }

    /**
     * Paints a whole plan view through the blank host. It draws in pixel space on the square
     * bitmap and takes its extent from the view box.
     */
    private static class ScreenRenderer implements Renderer {
        private final Canvas2.ActivityListener canvas = new BlankCanvasHost();
        private Model unit;
        private BoundingBox view;

        @Override
        public void measure(final Canvas2 canvas, final BoundingBox bounds) {
            bounds.includeBox(view);
        }

        @Override
        public void paint(final Canvas2 canvas, final DisplayMode mode, final Viewport vp) {
            // The fixed-size mode uses one tenth of the larger side of the view box.
            final DisplayMode.FixedSizeMode fixedMode = new DisplayMode.FixedSizeMode(Math.max(view.getWidth(), view.getHeight()) / 10);
            final PlanView planView = new PlanView(this.canvas, unit, fixedMode);
            planView.setLabelsEnabled(false);
            final com.ml.planik.view.draw.PlanView drawView = new com.ml.planik.view.draw.PlanView(planView, unit, fixedMode);
            final PlanController controller = new PlanController(null, unit, this.canvas, null, null);
            // The drawing layer and the controller must be attached before paint, since the plan
            // view paints through them.
            planView.addLayer(drawView);
            planView.setModel(controller);
            planView.paint(canvas);
        }

        @Override
        public boolean usesCanvasSize() {
            return true;
        }
    }

    /**
     * Draws a door type in a vertical wall stub: the wall is 25 thick, runs along y, and covers x
     * from -12 to 12 around the opening.
     */
    private static class DoorRenderer implements Renderer {
        private static final Model unit = new Model(0);
        private Wall wall;
        private Door door;
        private Door.Type type;
        private double size;

        public DoorRenderer(final Room room) {
            wall = new Wall(0, room, 0, 0, 0, 250, 12, 0);
            wall.setThickness(25);
        }

        private DoorRenderer configure(final Door.Type type) {
            // Garage doors use a 250-unit opening and all other types use 100.
            switch (type) {
                case GARAGE_DOOR:
                    size = 250;
                    break;
                default:
                    size = 100;
                    break;
            }
            this.type = type;
            // Clears the wall's item index before the new door is created on the same wall.
            wall.getItemIndex().clear();
            door = new Door(0, type, wall, size, 0, type.defaultTop, type.defaultTop - type.defaultHeight, 0);
            // Every type except the garage door is mirrored on the second axis.
            door.setMirror(false, type != Door.Type.GARAGE_DOOR);
            return this;
        }

        @Override
        public void measure(final Canvas2 canvas, final BoundingBox bounds) {
            // Covers the wall strip over the opening's length and then each type's swing or
            // overhang. Types not listed, such as pockets and windows, keep just the strip.
            bounds.includePoint(-12, -0);
            bounds.includePoint(12, size + 0);
            switch (type) {
                case GARAGE_DOOR:
                    bounds.includePoint(-type.defaultTop, 0);
                    break;
                case ROLLER_DOOR:
                    bounds.includePoint(50, 0);
                    break;
                case DOOR:
                    bounds.includePoint(-size, 0);
                    break;
                case DOUBLE_DOOR:
                    bounds.includePoint(-size / 2, 0);
                    break;
                case SLIDING_HUNG_DOOR:
                    bounds.includePoint(-24, size * 2);
                    break;
                case FOLDING_DOOR:
                case DOUBLE_FOLDING_DOOR:
                    bounds.includePoint(-size / 5, 0);
                    break;
            }
        }

        @Override
        public void paint(final Canvas2 canvas, final DisplayMode mode, final Viewport vp) {
            // A sliding hung door lengthens the lower wall stub by the opening size; with size 100
            // the stub runs from 100 to 225.
            final double offset = type == Door.Type.SLIDING_HUNG_DOOR ? size : 0;
            final double t = 25;
            final double pocket = offset + t;
            canvas.setColor(PlanView.ColorRole.WALLFILL.color);
            // Pocket types leave a gap of cap size centred in a stub, with a strip of pocketOffset
            // width on each side. POCKET splits only the lower stub, while DOUBLE_POCKET splits
            // both.
            if (type == Door.Type.POCKET) {
                final double pocketCap = WallOpening.computeCapSize(t);
                final double pocketOffset = (t - pocketCap) / 2;
                canvas.drawRect(-12, -t, t, t, true);
                canvas.drawRect(-12, size, pocketOffset, pocket, true);
                canvas.drawRect(-12 + pocketOffset + pocketCap, size, pocketOffset, pocket, true);
            } else if (type == Door.Type.DOUBLE_POCKET) {
                final double pocketCap = WallOpening.computeCapSize(t);
                final double pocketOffset = (t - pocketCap) / 2;
                canvas.drawRect(-12, -t, pocketOffset, t, true);
                canvas.drawRect(-12, size, pocketOffset, pocket, true);
                canvas.drawRect(-12 + pocketOffset + pocketCap, -t, pocketOffset, t, true);
                canvas.drawRect(-12 + pocketOffset + pocketCap, size, pocketOffset, pocket, true);
            } else {
                canvas.drawRect(-12, -t, t, t, true);
                canvas.drawRect(-12, size, t, pocket, true);
            }
            if (type == Door.Type.WINDOW) {
                canvas.setColor(PlanView.ColorRole.WINDOWFILL.color);
                canvas.drawRect(-12, 0, t, size, true);
            }

            // Draws wall faces with colour 0 and width 2 beside the opening, then jamb lines
            // across it. Pocket types draw each split jamb as a notch around the gap instead of a
            // straight line.
            canvas.setColor(0);
            canvas.setStroke(2, true);
            canvas.drawLine(-12, -t, -12, 0);
            canvas.drawLine(12, 0, 12, -t);
            canvas.drawLine(-12, size + pocket, -12, size);
            canvas.drawLine(12, size, 12, size + pocket);

            if (type == Door.Type.POCKET) {
                canvas.drawLine(-12, 0, 12, 0);
                final double pocketCap = WallOpening.computeCapSize(t);
                final double pocketOffset = (t - pocketCap) / 2;
                canvas.drawLine(-12, size, -12 + pocketOffset, size);
                canvas.drawLine(-12 + pocketOffset, size, -12 + pocketOffset, size + pocket);
                canvas.drawLine(12 - pocketOffset, size, 12 - pocketOffset, size + pocket);
                canvas.drawLine(12 - pocketOffset, size, 12, size);
            } else if (type == Door.Type.DOUBLE_POCKET) {
                final double pocketCap = WallOpening.computeCapSize(t);
                final double pocketOffset = (t - pocketCap) / 2;
                canvas.drawLine(-12, size, -12 + pocketOffset, size);
                canvas.drawLine(-12 + pocketOffset, size, -12 + pocketOffset, size + pocket);
                canvas.drawLine(12 - pocketOffset, size, 12 - pocketOffset, size + pocket);
                canvas.drawLine(12 - pocketOffset, size, 12, size);
                canvas.drawLine(-12, 0, -12 + pocketOffset, 0);
                canvas.drawLine(-12 + pocketOffset, 0, -12 + pocketOffset, -t);
                canvas.drawLine(12 - pocketOffset, 0, 12 - pocketOffset, -t);
                canvas.drawLine(12 - pocketOffset, 0, 12, 0);
            } else {
                canvas.drawLine(-12, 0, 12, 0);
                canvas.drawLine(-12, size, 12, size);
            }
            // The door's own geometry is drawn last at width 1, over the wall.
            canvas.setStroke(1, false);
            door.getGeometry(unit, null).getRenderer(canvas).draw(canvas, mode);
        }

        @Override
        public boolean usesCanvasSize() {
            return false;
        }
    }

    private static class DimensionRenderer implements Renderer {
        /**
         * A 200-unit horizontal dimension at the origin with identity scale. The constructor moves
         * anchor A to (0, -40) through a pointer call.
         */
        private final Dimension dimension = new Dimension(0, 0, 0, 200.0, 0, null, null, IdentityScale.INSTANCE, Dimension.Kind.DIMENSION, 25);

        public DimensionRenderer() {
            dimension.anchorA.onPointer(null, 0, -40);
        }

        @Override
        public void measure(final Canvas2 canvas, final BoundingBox bounds) {
            // A fixed box from x -10 to 210 and y 10 to -80 covers the span and the offset at -40
            // with some margin.
            bounds.includePoint(-10, 10);
            bounds.includePoint(210, -80);
        }

        @Override
        public void paint(final Canvas2 canvas, final DisplayMode mode, final Viewport vp) {
            dimension.drawDimensions(canvas, mode, null, ((Model.Unit)null).CM, true, null);
        }

        @Override
        public boolean usesCanvasSize() {
            return false;
        }
    }
}
