/*
 * Keeps a piece of plan furniture whose outline is set by draggable handles, stored in coords2 as
 * x,y pairs in local units. updateShape rebuilds the bounds from those pairs and sets width and
 * height; after a drag it also moves the position so the untouched handles keep their plan places.
 * getHandlePosition and toLocal convert between local and plan coordinates using the plan offset,
 * position, angle and mirroring. findAt and listHandles expose the handles for hit testing and
 * markers, and the inner Handle class is the tool that moves one handle per pointer event. These
 * conversions share one static two-element buffer, so each result must be read before the next
 * conversion.
 */
package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.command.FurniturePlaceTool;
import com.ml.planik.command.MoveFurnitureAction;
import com.ml.planik.attach.Snapper;
import com.ml.planik.model.Figure;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Tool;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.ElementFilter;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.overlay.MarkerOverlay;
import com.ml.planik.view.overlay.Overlay;
import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ResizableFurniture extends Shape
{
    /**
     * Shared result buffer for getHandlePosition and toLocal, and a temporary in updateShape; it
     * is static, so a returned array is overwritten by the next such call on any instance.
     */
    private static final double[] scratch2 = new double[2];
    /**
     * For editable pieces, the box around the handles; otherwise a DefaultBounds tied to the
     * shape's own width and height.
     */
    private final BoundingBox bounds;
    /**
     * Handle r lives at indexes 2r and 2r+1.
     */
    protected final Values coords2 = new Values();
    /**
     * Optional copy of coords2 divided by width and height; while it is empty, setHandle,
     * removeHandle and mirrorHandles leave it alone.
     */
    final ArrayDoubleList baseCoords = new ArrayDoubleList();

    /**
     * isEditable is called during construction, before subclass fields are initialised, so its
     * answer must not depend on them.
     */
    protected ResizableFurniture(int type)
    {
        super(type);
        bounds = isEditable() ? new BoundingBox() : new DefaultBounds();
    }
    /**
     * Copies colours, handle coordinates, depth, bottom and angle from source onto a new piece in
     * target, sizing the colour array from source.getType(), then rebuilds the bounds without
     * moving the position.
     */
    protected ResizableFurniture(int type, ResizableFurniture source, Figure target)
    {
        this(type, target, source.getType());
        for (int i = 0; i < source.getType(); i++)
        {
            colors[i] = source.colors[i];
        }
        coords2.addAll(source.coords2);
        setDepth(source.getDepth());
        setBottom(source.getBottom());
        setAngle(source.getAngle());
        updateShape(false);
    }
    /**
     * Shared set-up: registers the piece with the plan through addPoint and allocates one colour
     * slot per count, leaving colors null for zero so getType reports 0.
     */
    private ResizableFurniture(int type, Figure plan, int count)
    {
        super(type);
        this.bounds = isEditable() ? new BoundingBox() : new DefaultBounds();
        this.plan = plan;
        this.colors = count == 0 ? null : new int[count];
        plan.addPoint(this);
        updateConnectors();
    }
    /**
     * Reads a saved piece. A top or bottom below 0.0001 from files older than model version 101
     * (top) or 102 (bottom) is replaced by computeTop or computeBottom; each lock flag is set only
     * by the exact string "1".
     */
    protected ResizableFurniture(int type, Figure plan, int count, Map<String, String> attributes)
    {
        this(type, plan, count);
        parseCoords(attributes.get("coords"), this.coords2);
        this.posX = GeometryUtils.parseDoubleOrZero(attributes.get("x"));
        this.posY = GeometryUtils.parseDoubleOrZero(attributes.get("y"));
        double value = GeometryUtils.parseDoubleOrZero(attributes.get("top"));
        this.setDepth(value < 0.0001 && Model.version < 101 ? this.computeTop() : value);
        value = GeometryUtils.parseDoubleOrZero(attributes.get("bottom"));
        this.setBottom(value < 0.0001 && Model.version < 102 ? this.computeBottom() : value);
        this.setAngle(GeometryUtils.parseDoubleOrZero(attributes.get("angle")));
        this.setLockMove("1".equals(attributes.get("lockMove")));
        this.setLockSize("1".equals(attributes.get("lockSize")));
        this.setLockRotate("1".equals(attributes.get("lockRotate")));
        updateShape(false);
    }
    /**
     * Coordinates are taken as x,y pairs; updateShape(true) shifts the position by the change in
     * bounds centre, rotated by the angle of 0 set just before.
     */
    protected ResizableFurniture(int type, Figure plan, int count, double ... coordinates)
    {
        this(type, plan, count);
        for (double value : coordinates)
        {
            this.coords2.add(value);
        }
        this.setAngle(0);
        this.updateShape(true);
    }

    /**
     * Appends to the given list and returns that same list; blank input adds nothing. The limit -1
     * keeps trailing empty fields, so "1,2," yields three entries, the last one parsed by
     * parseDoubleOrZero.
     */
    public static ArrayDoubleList parseCoords(String coordinates, ArrayDoubleList renderer)
    {
        if (!GeometryUtils.isBlank(coordinates))
        {
            String[] parts = coordinates.split(",", -1);
            for (String string : parts)
            {
                renderer.add(GeometryUtils.parseDoubleOrZero(string));
            }
        }
        return renderer;
    }

    /**
     * Returns 0 instead of dividing by zero, so handles of a zero-width or zero-height outline map
     * to fraction 0.
     */
    private static double safeDivide(double a, double b)
    {
        return b != 0 ? a / b : 0;
    }

    private void updateShape(boolean fromHandleMove)
    {
        if (!isEditable())
        {
            return;
        }

        // The old centre has to be read before reset so the centre's movement can be measured.
        double oldX = bounds.getCenterX();
        double oldY = bounds.getCenterY();
        bounds.reset();
        for (int i = 0; i < coords2.size(); i += 2)
        {
            bounds.includePoint(coords2.get(i), coords2.get(i + 1));
        }
        this.setWidth(bounds.getWidth());
        this.setHeight(bounds.getHeight());

        // Example at angle 0 with handles at local x 0 and 100: dragging the right one to 120
        // moves the centre from 50 to 60, posX grows by 10, and the left handle stays at posX − 50
        // in plan coordinates.
        if (fromHandleMove)
        {
            // adjust position after resizing
            scratch2[0] = bounds.getCenterX() - oldX;
            scratch2[1] = bounds.getCenterY() - oldY;
            // The shift is rotated into plan orientation because posX and posY are plan
            // coordinates while the bounds are local.
            GeometryUtils.rotateAround(scratch2, 0, 0, getAngle());
            this.posX += scratch2[0];
            this.posY += scratch2[1];
        }
        invalidate();
        updateGeometry();
    }

    /** @return true if width or height exceeds three times the given length */
    private boolean isTooLarge(double half)
    {
        return getWidth() > 3 * half || getHeight() > 3 * half;
    }

    /**
     * False here, which lets the connector checks in findAt and listHandles pass; subclasses can
     * override it.
     */
    @Override public boolean hasConnectors() {
        return false;
    }

    @Override
    public int getMaxValue()
    {
        return 30000;
    }

    public int getHandleCount()
    {
        return coords2.size() / 2;
    }

    protected abstract boolean isEditable();

    public com.ml.planik.a.shape.Shape getHandleCursor(int index)
    {
        return com.ml.planik.a.shape.Unbounded.UNBOUNDED;
    }

    /** Places the anchor at the local point x, y; as {@link #translateBounds}. */
    protected Anchor setPosition(Anchor anchor, double x, double y)
    {
        return translateBounds(anchor, x, y);
    }

    /**
     * For DefaultBounds the minimum is 0, so dx and dy pass through unchanged.
     */
    protected Anchor translateBounds(Anchor anchor, double dx, double dy)
    {
        return transformAnchor(anchor,
                dx - bounds.getMinX(), 0, 0,
                dy - bounds.getMinY(), 0, 0);
    }

    /**
     * The handle's offset from the bounds' minimum divided by the bounds' size goes in the third
     * and sixth arguments, with z first and fourth. Example: handle x 75, minX 25, width 100 gives
     * 0.5.
     */
    protected Anchor transformHandle(Anchor anchor, int index, double z)
    {
        int off = index * 2;
        return transformAnchor(anchor,
            z, 0, safeDivide(coords2.get(off) - bounds.getMinX(), bounds.getWidth()),
            z, 0, safeDivide(coords2.get(off + 1) - bounds.getMinY(), bounds.getHeight())
        );
    }

    /**
     * As transformHandle, except depth replaces z in the fourth argument.
     */
    protected Anchor transformHandleTo(Anchor anchor, int index, double z, double depth)
    {
        int off = index * 2;
        return transformAnchor(anchor,
            z, 0, safeDivide(coords2.get(off) - bounds.getMinX(), bounds.getWidth()),
            depth, 0, safeDivide(coords2.get(off + 1) - bounds.getMinY(), bounds.getHeight())
        );
    }
    /**
     * Returns the first handle within maxSquaredDistance in storage order, not the nearest. PRESS
     * attaches MoveFurnitureAction when createPainter allows it and FurniturePlaceTool otherwise;
     * MOVE reports the hit with no tool; other actions never hit.
     */
    @Override
    public HitResult findAt(HitResult.PointerAction action, double x, double y, double maxSquaredDistance, ElementFilter filter, double maxSegmentLength)
    {
        if (hasConnectors() && !isTooLarge(maxSegmentLength))
        {
            return null;
        }
        if (!filter.accepts(HitResult.HitType.FURNITURE_HANDLE))
        {
            return null;
        }
        if (!isEditable() && isLocked())
        {
            return null;
        }
        int length = coords2.size();
        // i + 1 < length skips an unpaired trailing value.
        for (int i = 0; i + 1 < length; i += 2)
        {
            // Find the actual position of the handle
            int r = i / 2;
            // The result is the shared buffer, so it is used at once, before the next iteration
            // overwrites it.
            double[] handle = getHandlePosition(r);
            double handleDst = GeometryUtils.squaredLength(
                x - handle[0], y - handle[1]);
            if (handleDst < maxSquaredDistance)
            {
                Handle result = new Handle(r);
                switch (action)
                {
                case PRESS:
                    return new HitResult(handleDst, HitResult.HitType.FURNITURE_HANDLE, result, createPainter(result) ? new MoveFurnitureAction(result, this) : new FurniturePlaceTool(this, x, y, false));
                case MOVE:
                    return new HitResult(handleDst, HitResult.HitType.FURNITURE_HANDLE, result);
                default:
                    break; // nothing
                }
            }
        }
        return null;
    }

    /**
     * Default true selects MoveFurnitureAction on press; returning false switches findAt to
     * FurniturePlaceTool.
     */
    public boolean createPainter(Handle result)
    {
        return true;
    }

    /**
     * Editable pieces start from an empty list, others from the superclass list; one marker per
     * handle is added under the same connector and lock conditions that findAt uses.
     */
    @Override
    public List<Overlay> listHandles(Model model, Level savedLevel, double maxSegmentLength)
    {
        List<Overlay> items;
        if (isEditable())
        {
            items = new ArrayList<>();
        }
        else
        {
            items = super.listHandles(model, savedLevel, maxSegmentLength);
        }
        if (hasConnectors() && !isTooLarge(maxSegmentLength))
        {
            return items;
        }
        if (!isEditable() && isLocked())
        {
            return items;
        }
        for (int r = 0; r < coords2.size() / 2; r++)
        {
            double[] handle = getHandlePosition(r);
            items.add(new MarkerOverlay(handle[0], handle[1]));
        }
        return items;
    }
    /**
     * Removing at the same offset twice drops x then y, because the first removal shifts y into
     * that slot. The position is not adjusted, so if the centre changes the remaining handles move
     * on the plan.
     */
    public void removeHandle(int index)
    {
        int off = index * 2;
        coords2.removeElementAt(off);
        coords2.removeElementAt(off);
        if (!baseCoords.isEmpty())
        {
            baseCoords.removeElementAt(off);
            baseCoords.removeElementAt(off);
        }
        updateShape(false);
    }
    /**
     * Unless baseCoords.isEmpty() holds, the pair is also stored scaled by the base size. For example,
     * px = 50 with baseWidth 200 stores 0.25.
     */
    protected void setHandle(int index, double px, double py)
    {
        int off = index * 2;
        coords2.set(off, px);
        coords2.set(off + 1, py);
        // onPointer calls this before updateShape, so width and height here are the sizes from
        // before the drag.
        if (!baseCoords.isEmpty())
        {
            baseCoords.set(off, px / width);
            baseCoords.set(off + 1, py / height);
        }
    }

    /**
     * Mirrors the handles across the vertical line through the centre of their plan-space box:
     * each plan x becomes twiceX minus x, and toLocal maps it back. Example: plan handles at x 10
     * and 30 give twiceX 40, so they swap to 30 and 10. The bounds are not rebuilt here.
     */
    void mirrorHandles()
    {
        // This local box shadows the field and holds plan coordinates, unlike the field.
        BoundingBox bounds = new BoundingBox();
        for (int i = coords2.size() / 2 - 1; i >= 0; i--)
        {
            bounds.includeArray(getHandlePosition(i));
        }
        double twiceX = bounds.getCenterX() * 2;
        // r and off walk backwards together, with off always equal to 2r.
        for (int r = coords2.size() / 2 - 1, off = coords2.size() - 2; r >= 0; r--, off -= 2)
        {
            double[] handle = getHandlePosition(r);
            // Both arguments are read from the shared buffer before toLocal overwrites it.
            double[] local = toLocal(twiceX - handle[0], handle[1]);
            coords2.set(off, local[0]);
            coords2.set(off + 1, local[1]);
            if (!baseCoords.isEmpty())
            {
                baseCoords.set(off, local[0] / width);
            }
            if (!baseCoords.isEmpty())
            {
                baseCoords.set(off + 1, local[1] / height);
            }
        }
    }

    public abstract Snapper createEditAction(Model model, Level savedLevel, Handle handle);

    /**
     * Appends each handle's plan position as an x,y pair.
     */
    void copyHandlesTo(ArrayDoubleList renderer)
    {
        for (int i = 0; i < coords2.size() / 2; i++)
        {
            double[] handle = getHandlePosition(i);
            renderer.add(handle[0]);
            renderer.add(handle[1]);
        }
    }

    /**
     * Editable pieces write empty width and height; their size comes from coords, which
     * updateShape turns into width and height when the piece is loaded.
     */
    @Override
    public void saveAttributes(Map<String, String> attributes)
    {
        super.saveAttributes(attributes);
        attributes.put("coords", GeometryUtils.joinNumbers(this.coords2.toArray(), true));
        if (isEditable()) {
            attributes.put("width", "");
            attributes.put("height", "");
        }
    }
    public OpeningView[] drawOverlay(ResizableFurniture.Handle handle)
    {
        return null;
    }

    /**
     * Undoes the plan offset, position and angle that getHandlePosition applies, re-adds the
     * bounds centre, and mirrors across the width when isMirrorX holds. The result is the shared
     * buffer.
     */
    double[] toLocal(double x, double y)
    {
        scratch2[0] = x - plan.getOffsetX() - posX;
        scratch2[1] = y - plan.getOffsetY() - posY;
        GeometryUtils.rotateAround(scratch2, 0, 0, -getAngle());
        scratch2[0] += bounds.getCenterX();
        scratch2[1] += bounds.getCenterY();
        if (isMirrorX())
        {
            scratch2[0] = bounds.getWidth() - scratch2[0];
        }
        return scratch2;
    }
    /**
     * The colour count doubles as the type, which the copy constructor uses to size the new colour
     * array.
     */
    @Override
    public int getType()
    {
        return colors == null ? 0 : colors.length;
    }
    /**
     * Subtracts the bounds centre, rotates by the angle, then adds plan offset and position.
     * Example: bounds 0..100 by 0..50, handle (100, 50), angle 0, position (200, 300), offset 0:
     * (50, 25) becomes (250, 325). The result is the shared buffer.
     */
    public double[] getHandlePosition(int index)
    {
        int off = index * 2;
        double width2 = bounds.getWidth() / 2;
        double height2 = bounds.getHeight() / 2;
        scratch2[0] = ((isMirrorX() ? bounds.getWidth() - coords2.get(off) : coords2.get(off)) - bounds.getMinX()) - width2;
        scratch2[1] = coords2.get(off + 1) - bounds.getMinY() - height2;
        GeometryUtils.rotateAround(scratch2, 0, 0, getAngle());
        scratch2[0] += plan.getOffsetX() + posX;
        scratch2[1] += plan.getOffsetY() + posY;
        return scratch2;
    }

    public Handle newHandle(int index)
    {
        return new Handle(index);
    }

    /**
     * Tool that drags one handle, chosen by its pair index; the index is fixed, so removing an
     * earlier handle leaves it on the next pair.
     */
    public final class Handle implements Snapper.Corner, Tool.TypedTool<Void>
    {
        public final int index;

        private Handle(int index)
        {
            this.index = index;
        }

        @Override
        public List<Overlay> listHandles(Model model, Level level, double maxSquaredDistance)
        {
            return new ArrayList<>(1);
        }

        /**
         * This form always throws; drags go through dragTo(Void, x, y) or onPointer.
         */
        @Override
        public void dragTo(double x, double y)
        {
            throw new IllegalStateException();
        }

        /**
         * Seeds out with the handle's current plan position.
         */
        @Override
        public void begin(Model model, Level level, Viewport viewport, ArrayDoubleList out)
        {
            double[] handle = ResizableFurniture.this.getHandlePosition(index);
            out.add(handle[0]);
            out.add(handle[1]);
        }

        @Override
        public void attachTo(Level level, Tool.ToolAction editActivityListener)
        {
        }

        @Override
        public boolean isCancellable() {
            return false;
        }

        /**
         * Converts the plan pointer to local units, stores it, then updateShape(true) shifts the
         * position so the other handles keep their plan places.
         */
        @Override
        public void onPointer(Void input, double x, double y)
        {
            double[] local = toLocal(x, y);
            setHandle(index, local[0], local[1]);
            invalidate();
            updateShape(true);
        }


        /** Same as {@link #onPointer}. */
        public void dragTo(Void input, double x, double y)
        {
            onPointer(input, x, y);
        }

        /**
         * Merges only with the tool that is this handle's own furniture.
         */
        @Override
        public boolean isMergeableWith(Tool currentTool)
        {
            return ResizableFurniture.this == currentTool;
        }

        @Override
        public OpeningView[] getPanels()
        {
            return null;
        }

        @Override
        public Dimension[] getSelectedItems(Model model, Level level)
        {
            return null;
        }

        @Override
        public void put(int i, int value)
        {
        }

        @Override
        public int get(int viewType)
        {
            return 0;
        }

        @Override
        public int getKind()
        {
            return 12;
        }

        @Override
        public double getX()
        {
            return getPosition()[0];
        }

        @Override
        public double getY()
        {
            return getPosition()[1];
        }

        /**
         * @return the current position of this handle
         */
        public double[] getPosition()
        {
            return ResizableFurniture.this.getHandlePosition(index);
        }

        /** @return a vertical and a horizontal segment through this handle */
        @Override
        public Snapper.Segment[] getSegments()
        {
            double[] pos = getPosition();
            Snapper.createSegment(pos[0], pos[1], 0, 1, false, 0);
            return new Snapper.Segment[] {
                Snapper.createSegment(pos[0], pos[1], 00, 1, false, 00),
                Snapper.createSegment(pos[0], pos[1], 1, 00, false, 00)
            };
        }

        @Override
        public ColorPalette getHandle(int level)
        {
            return ColorPalette.NONE;
        }

        /**
         * Shifts all coordinates by the minimum of the bounds.
         */
        public void normalizeOffsets()
        {
            // The ++i in the body makes each iteration handle one x,y pair. The minimum stays
            // fixed until updateShape runs, so every pair shifts by the same amount; the new
            // minimum becomes 0, and plan positions stay the same because getHandlePosition
            // measures from the minimum.
            for (int i = 0; i < coords2.size(); i++)
            {
                coords2.set(i, coords2.get(i) - bounds.getMinX());
                coords2.set(++i, coords2.get(i) - bounds.getMinY());
            }
            updateShape(false);
        }

        @Override
        public int getType()
        {
            return 0;
        }
    }

    /**
     * Bounds for non-editable pieces: the origin is 0 and the size comes from the shape's width
     * and height, so the centre is half of each.
     */
    private class DefaultBounds extends BoundingBox
    {
        @Override
        public double getMinX()
        {
            return 0;
        }
        @Override
        public double getMinY()
        {
            return 0;
        }
        @Override
        public double getCenterX()
        {
            return width / 2;
        }
        @Override
        public double getCenterY()
        {
            return height / 2;
        }
        @Override
        public double getWidth()
        {
            return width;
        }
        @Override
        public double getHeight()
        {
            return height;
        }
   }

    /** The handle coordinates; getValueAt reads one value, as get does. */
    protected static final class Values extends ArrayDoubleList
    {
        public double getValueAt(int index)
        {
            return get(index);
        }
    }

    /** Places the anchor at the local point x, y; as {@link #translateBounds}. */
    protected Anchor pointAt(Anchor anchor, double x, double y)
    {
        return translateBounds(anchor, x, y);
    }

    /** Recomputes the size and bounds from the handles. */
    protected void refreshHandles()
    {
        updateShape(false);
    }
}
