/*
 * Builds the 3D geometry for door and window openings in walls, using the render context's shared
 * cuboid and polygon renderer as reusable drawing primitives. drawDoor is the entry point. It
 * reads the door's geometry and stores the context, the door and the depths tc and td in fields.
 * It then draws the sill, the reveal sides and the door body, and hands the prepared transform and
 * this renderer to the geometry implementation's drawFrame. prepare, drawWindow, drawFrame and
 * drawHandle read those stored fields, so they depend on drawDoor having run for the current door.
 * Every piece reconfigures the one cuboid, so the order of setter calls before each render decides
 * what gets drawn.
 */
package com.ml.planik.view.render;

import android.opengl.Matrix;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.furniture.SpringBase;
import com.ml.planik.view.render.SceneBuilder.Mesh;

public class WallRenderer {

    /**
     * Geometry of the door being drawn, set by drawDoor; drawFrame reads its width, its part and
     * the wall it hits.
     */
    private Door.Shape shape;

    /**
     * Scratch matrices reused for each piece. The model matrix holds the piece's translation, and
     * the mvp matrix holds the view-projection times that model before it is loaded into
     * transform.
     */
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    /**
     * Set at the start of drawDoor and read by prepare, drawWindow, drawFrame and drawHandle.
     */
    private RenderContext context;
    private MatrixStack transform = new MatrixStack();
    private Door door;

    /**
     * Border widths subtracted in prepare to find the space inside a window border; the back
     * border is wider than the other three.
     */
    public final double borderLeft = 12.0;
    public final double borderRight = 12.0;
    private final double borderFront = 12.0;
    private final double borderBack = 30.0;

    /**
     * Draws a flat two-colour panel through the polygon renderer, sized sizeX by sizeZ. The
     * offsets are applied to a duplicate of transform, so the shared transform is left unchanged.
     */
    private void drawBox(double sizeX, double sizeZ, double offsetX, double offsetY) {
        context.polygonRenderer.setWidth(sizeX);
        context.polygonRenderer.setDepth(sizeZ);
        context.polygonRenderer.setColorAt(0xeeeeff, 0);
        context.polygonRenderer.setColorAt(0xccccff, 1);
        context.polygonRenderer.build(transform.duplicate().translate(offsetX, offsetY, 0));
    }

    /**
     * Returns 33 points of a unit half arc as x,y pairs. Point i uses the angle pi*(i+1)/34, which
     * skips 0 and pi. x = (1 - cos)/2 runs inside 0..1 and y = sin peaks at 1; for i = 16 the
     * angle is pi/2, giving (0.5, 1).
     */
    public static double[] arcPoints() {
        int quarterPoints = 16;
        double arcRadians = Math.PI;
        // only the upper half arc is calculated, without its end points
        double[] points = new double[(quarterPoints * 2 + 1) * 2];
        int index = 0;
        for (int i = 0; i < quarterPoints * 2 + 1; i++) {
            double x, y;
            double angle = arcRadians * (i + 1d) / (quarterPoints * 2 + 2);
            x = (1d - Math.cos(angle)) / 2d;
            y = Math.sin(angle);
            points[index++] = x;
            points[index++] = y;
        }
        return points;
    }

    /**
     * Space inside the window border, computed by prepare and read by drawWindow; zero or negative
     * means there is no room for an inner panel.
     */
    private double availableWidth, availableHeight;

    // smaller and larger depth of the wall opening
    private double tc, td;

    /**
     * Resets the cuboid to the size of the window border and computes the space
     * left inside the border.
     */
    public void prepare(double sizeX, double sizeY, double sizeZ, int borderTextureScale) {
        context.cuboid.reset();
        context.cuboid.fillColor(door.frameColor);
        context.cuboid.setSizeX(sizeX);
        context.cuboid.setSizeY(sizeY);
        context.cuboid.setSizeZ(sizeZ);

        // Example: spans of 100 by 80 give 100 - 12 - 12 = 76 wide and 80 - 12 - 30 = 38 high.
        availableWidth = context.cuboid.getSpanX() - borderLeft - borderRight;
        availableHeight = context.cuboid.getSpanY() - borderFront - borderBack;

        // Same test that drawWindow applies, so the side visibility set here matches what
        // drawWindow will draw.
        if (borderTextureScale != 0 && availableWidth > 0 && availableHeight > 0) {
            context.cuboid.setSideVisibility(false, true, true);
        }
    }

    public void drawWindow(int borderTextureScale) {
        // Spans are read before drawing starts, because the cuboid's X and Y sizes are overwritten
        // below.
        double borderSizeX = context.cuboid.getSpanX();
        double borderSizeY = context.cuboid.getSpanY();
        transform.setFootprint(context.cuboid);
        transform.pushBox(context.cuboid);

        if (borderTextureScale != 0 && availableWidth > 0 && availableHeight > 0) {
            // Only scale 1 draws pieces; other nonzero scales leave the cuboid as prepare
            // configured it.
            if (borderTextureScale == 1) {
                // Offsets centre the panel in the inner space relative to the cuboid's centre.
                // With the 100 by 80 example, x = 12 + 38 - 50 = 0 and y = 30 + 19 - 40 = 9.
                drawBox(availableWidth, availableHeight,
                        borderLeft + availableWidth/2 - borderSizeX/2,
                        borderBack + availableHeight/2 - borderSizeY/2);
                // The left and right bars take the full height, while the front and back bars span
                // only the width between them, so the corners are covered once.
                context.cuboid.setSideVisibility(true, false, false);
                context.cuboid.setSizeX(borderLeft);
                context.cuboid.render(transform.duplicate().alignLeft(0));
                context.cuboid.setSizeX(borderRight);
                context.cuboid.render(transform.duplicate().alignRight(0));
                context.cuboid.setSizeX(availableWidth);
                context.cuboid.setSizeY(borderFront);
                context.cuboid.render(transform.duplicate().alignFront(0));
                context.cuboid.setSizeY(borderBack);
                context.cuboid.render(transform.duplicate().alignBack(0));
                // The last piece fills the inner space, placed past the front and left borders.
                context.cuboid.setSideVisibility(false, true, true);
                context.cuboid.setEnabled(true);
                context.cuboid.setSizeY(availableHeight);
                context.cuboid.render(transform.duplicate()
                        .alignFront(borderFront).alignLeft(borderLeft));
            }
        }
    }

    /**
     * Draws one opening: the optional floor sill, the reveal sides, and the door body whose frame
     * is delegated to the geometry implementation. When the geometry is empty it returns before
     * storing context or door.
     */
    public void drawDoor(RenderContext context, PlanPart planPart, Door door, Model model, Level level,
                         float[] vpMatrix, Mesh materialAccess, Mesh materialDelete,
                         Mesh materialSideHorizontal, Mesh materialSideVertical, Mesh materialSill) {
        shape = door.getGeometry(model, level);
        if (shape.isEmpty()) {
            return;
        }
        this.context = context;
        this.door = door;
        final int color = -1;
        // Distance from the part's start to an inner corner of the opening, used as the offset
        // along the wall for every piece.
        double distance = GeometryUtils.distance(planPart.getStartX(), planPart.getStartY(), shape.inner[2], shape.inner[3]);
        context.cuboid.reset();
        context.cuboid.setEnabled(true);
        context.cuboid.setSizeX(shape.impl.getWidth());
        context.cuboid.setSizeY(door.getTop() - door.getBottom());
        // distC and distD are the wall depths at the two ends of the opening, measured between
        // matching outer and inner corners. They differ when the wall faces are not parallel.
        double distC = GeometryUtils.length(shape.outer[2] - shape.inner[2], shape.outer[3] - shape.inner[3]);
        double distD = GeometryUtils.length(shape.outer[0] - shape.inner[0], shape.outer[1] - shape.inner[1]);
        double left = shape.impl.computeForce(distC, distD);
        // Example: distC 20 and distD 25 give tc 20 and td 25.
        tc = Math.min(distC, distD);
        td = Math.max(distC, distD);
        context.cuboid.fillColor(color);
        // Openings at floor level that are not pocket doors get a floor face drawn in the sill
        // material.
        boolean bCaseWindow = GeometryUtils.isNearZero(door.getBottom()) && !door.getDoorType().isPocket;
        if (bCaseWindow) {
            // door insets
            context.cuboid.setFaceVisibility(false, false, false, true, false, false);
            context.cuboid.setTarget(materialSill);
            context.cuboid.setSizeZ(tc);
            // Corners 4 and 6 move by tc - distC, and corners 5 and 7 by tc - distD, which slants
            // the back face to follow the wall. With 20 and 25, the shifts are 0 and -5.
            context.cuboid.setCorner(0, 0, tc - distC, 4);
            context.cuboid.setCorner(0, 0, tc - distC, 6);
            context.cuboid.setCorner(0, 0, tc - distD, 5);
            context.cuboid.setCorner(0, 0, tc - distD, 7);
            Matrix.setIdentityM(modelMatrix, 0);
            // Centres the piece at the middle of the opening along the wall and at half its
            // height, and puts it halfway into depth tc.
            Matrix.translateM(modelMatrix, 0, (float) (shape.impl.getWidth() / 2 + distance),
                    (float) (door.getTop() + door.getBottom()) / 2,
                    -(float) tc / 2);
            Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, modelMatrix, 0);
            transform.reset(mvpMatrix, shape.impl.getWidth(), door.getTop() - door.getBottom(), tc, level.getHeight(), level.getElevation());
            context.cuboid.render(transform);
        }
        // Reveal sides are drawn only when the deeper end is larger than the value returned by
        // computeForce.
        if (td > left) {
            if (door.arch) {
                // draw arc
                context.cuboid.setFaceVisibility(false, false, true, !bCaseWindow, false, false);
                float h = (float) (door.getTop() - door.getBottom());
                // wGap is the arch's share of the opening height, and hGap is the straight part
                // below it. A height of 200 with an arch height of 50 gives 0.25 and 0.75.
                float wGap = (float) door.getArchHeight(shape.impl.getWidth()) / h;
                float hGap = 1 - wGap;
                double[] wPoints = arcPoints();

                // Four floats per profile point: the 33 arc points plus the two base ends, plus
                // two more at height hGap when the arch does not fill the whole height.
                float[] points = new float[(wPoints.length / 2 + (hGap > 0 ? 4 : 2)) * 4];
                int index = 0;
                points[index++] = 0;
                points[index++] = 0;
                points[index++] = 0;
                points[index++] = 0;
                if (hGap > 0) {
                    points[index++] = 0;
                    points[index++] = hGap;
                    points[index++] = 0;
                    points[index++] = -1;
                }
                for (int i = 0; i < wPoints.length; ) {
                    points[index++] = (float) wPoints[i++];
                    // Arc heights are scaled into hGap..1, so the crest of the arch reaches the
                    // top of the opening.
                    points[index++] = (float) wPoints[i++] * wGap + hGap;
                    points[index++] = 2;
                    points[index++] = -2;
                }
                if (hGap > 0) {
                    points[index++] = 1;
                    points[index++] = hGap;
                    points[index++] = 1;
                    points[index++] = 0;
                }
                points[index++] = 1;
                points[index++] = 0;
                points[index++] = 0;
                points[index++] = 0;
                context.cuboid.setFaceData(4, points);
            } else {
                boolean bLeft, bStartEnd, bRight;
                // For a hole in a Wall, faces are dropped within 0.001 of the wall's top, start or
                // end. The wall's top is its own height, or the level height when the wall's
                // height is 0.
                if (door.getDoorType() == Door.Type.HOLE && planPart instanceof Wall) {
                    Wall wall = (Wall) planPart;
                    final double top = wall.getHeight() == 0.0d? level.getHeight() : wall.getHeight();
                    final double l = 0.001d;
                    bLeft = !(door.getTop() >= top - l);
                    bStartEnd = !(door.getOffset() < l);
                    bRight = !(door.getRight() > wall.getLength() - l);

                } else {
                    bLeft = true;
                    bStartEnd = true;
                    bRight = true;
                }
                // adjust duplicate top/bottom walls
                if (bStartEnd) { // door at start of wall
                    // Neighbour test: the previous item's right edge lies within 0.01 of this
                    // offset, and its top and bottom enclose this door's.
                    Door startDoor = planPart.getItemIndex().previousItem(door);
                    if (startDoor != null
                            && Math.abs(startDoor.getRight() - door.getOffset()) < 0.01
                            && door.getTop() <= startDoor.getTop()
                            && door.getBottom() >= startDoor.getBottom()) {
                        // duplicated start wall side : no drawing
                        bStartEnd = false;
                    }
                }
                if (bRight) {
                    // Same test mirrored against the next item's offset.
                    Door endDoor = planPart.getItemIndex().nextItem(door);
                    if (endDoor != null
                            && Math.abs(door.getRight() - endDoor.getOffset()) < 0.01
                            && door.getTop() <= endDoor.getTop()
                            && door.getBottom() >= endDoor.getBottom()) {
                        // duplicated end wall side : no drawing
                        bRight = false;
                    }
                }

                context.cuboid.setFaceVisibility(false, false,
                        bLeft, !bCaseWindow, bStartEnd, bRight);
            }
            // side wall of corner left
            context.cuboid.setTarget(door.wallColor == 2? materialSideVertical : materialSideHorizontal);
            // Zeroed corners make this side a plain box, undoing the slant left from the sill.
            context.cuboid.setCorner(0, 0, 0, 4);
            context.cuboid.setCorner(0, 0, 0, 6);
            context.cuboid.setCorner(0, 0, 0, 5);
            context.cuboid.setCorner(0, 0, 0, 7);
            // The depth is half of what tc leaves after subtracting left. The piece is rendered
            // only when that is positive, and it starts at Z 0.
            context.cuboid.setSizeZ((tc - left) / 2);
            if (context.cuboid.getSpanZ() > 0) {
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.translateM(modelMatrix, 0, (float) (shape.impl.getWidth() / 2 + distance),
                        (float) (door.getTop() + door.getBottom()) / 2,
                        - (float) context.cuboid.getSpanZ() / 2);
                Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, modelMatrix, 0);
                transform.reset(mvpMatrix, shape.impl.getWidth(), door.getTop() - door.getBottom(), context.cuboid.getSpanZ(), level.getHeight(), level.getElevation());
                context.cuboid.render(transform);
            }

            // side wall of corner right
            context.cuboid.setTarget(door.wallColor == 1? materialSideHorizontal : materialSideVertical);
            // Slanted like the sill; a Z of -tc + span/2 puts the piece against the back of depth
            // tc.
            context.cuboid.setCorner(0, 0, tc - distC, 4);
            context.cuboid.setCorner(0, 0, tc - distC, 6);
            context.cuboid.setCorner(0, 0, tc - distD, 5);
            context.cuboid.setCorner(0, 0, tc - distD, 7);
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, (float) (shape.impl.getWidth() / 2 + distance),
                    (float) (door.getTop() + door.getBottom()) / 2,
                    - (float) tc + (float) context.cuboid.getSpanZ() / 2);
            Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, modelMatrix, 0);
            transform.reset(mvpMatrix, shape.impl.getWidth(), door.getTop() - door.getBottom(), tc, level.getHeight(), level.getElevation());
            context.cuboid.render(transform);
        }

        // door
        materialAccess.addLabel("door" + door.getId());
        materialDelete.addLabel("door" + door.getId());
        context.cuboid.setTarget(materialAccess);
        // The body reuses the sill's depth and slant, so it fills the full opening depth.
        context.cuboid.setSizeZ(tc);
        context.cuboid.setCorner(0, 0, tc - distC, 4);
        context.cuboid.setCorner(0, 0, tc - distC, 6);
        context.cuboid.setCorner(0, 0, tc - distD, 5);
        context.cuboid.setCorner(0, 0, tc - distD, 7);
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, (float) (distance + shape.impl.getWidth() / 2),
                (float) (door.getTop() + door.getBottom()) / 2,
                -(float) tc / 2);
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, modelMatrix, 0);
        transform.reset(mvpMatrix, shape.impl.getWidth(), door.getTop() - door.getBottom(), tc, level.getHeight(), level.getElevation());
        // Mirroring is applied after reset, so it affects only the transform handed to drawFrame.
        if (shape.impl.isMirrorX()) {
            transform.mirrorX();
        }
        if (shape.impl.isMirrorZ()) {
            transform.mirrorZ();
        }
        // This renderer is passed along; shape, context, door, tc and td stay set during the call.
        shape.impl.drawFrame(context, transform, this);
    }

    /**
     * Draws a 5 by 20 plate, 1 deeper than tc, inset 4 from the left when wallSide and from the
     * right otherwise. When delete is set it stops after the plate; otherwise it adds a spindle
     * and two levers. The colour comes from the door field, so drawDoor must have run first.
     */
    public void drawHandle(RenderContext cuboidHolder, MatrixStack transform,
                           double tc, boolean delete, boolean wallSide) {
        cuboidHolder.cuboid.reset();
        cuboidHolder.cuboid.fillColor(door.handleColor);
        cuboidHolder.cuboid.setSizeX(5);
        cuboidHolder.cuboid.setSizeY(20);
        cuboidHolder.cuboid.setSizeZ(tc + 1.);
        if (wallSide) {
            cuboidHolder.cuboid.render(transform.duplicate().alignLeft(4));
        } else {
            cuboidHolder.cuboid.render(transform.duplicate().alignRight(4));
        }
        if (delete) {
            return;
        }

        int width = 6;
        cuboidHolder.cuboid.setSizeX(1);
        cuboidHolder.cuboid.setSizeY(1);
        // The spindle is tc + 6 deep, 3 past each side of depth tc, and raised 5.
        cuboidHolder.cuboid.setSizeZ(tc + 3 + 3);
        cuboidHolder.cuboid.setFlag(false, 0);
        cuboidHolder.cuboid.setFlag(false, 1);
        if (wallSide) {
            cuboidHolder.cuboid
                    .render(transform.duplicate().alignLeft(width).translate(0, 5, 0));
        } else {
            cuboidHolder.cuboid.render(
                    transform.duplicate().alignRight(width).translate(0, 5, 0));
        }

        // Two levers are placed 6 either side of the centre in Z, on the spindle's line.
        cuboidHolder.cuboid.setSizeX(10);
        cuboidHolder.cuboid.setSizeZ(2);
        cuboidHolder.cuboid.setSizeY(1);
        cuboidHolder.cuboid.setFlag(true, 0);
        cuboidHolder.cuboid.setFlag(true, 1);
        if (wallSide) {
            cuboidHolder.cuboid
                    .render(transform.duplicate().alignLeft(width).translate(0, 5, 6));
            cuboidHolder.cuboid
                    .render(transform.duplicate().alignLeft(width).translate(0, 5, -6));
        } else {
            cuboidHolder.cuboid
                    .render(transform.duplicate().alignRight(width).translate(0, 5, 6));
            cuboidHolder.cuboid
                    .render(transform.duplicate().alignRight(width).translate(0, 5, -6));
        }
    }

    /**
     * Draws the frame: two jambs of width d, a head piece across the full width, and an optional
     * inner piece. It then adds optional inner sill, outer top strip and bottom panel pieces.
     * Depth is capped at 5.
     */
    public void drawFrame(boolean drawInside, SpringBase props, double d,
            boolean drawInviewSill, boolean drawTopWall, boolean drawBottom) {
        double thickness = Math.min(5, props.getThickness());
        transform.push();
        transform.setFootprint(context.cuboid);
        context.cuboid.reset();
        context.cuboid.fillColor(door.frameColor);
        // The jambs are d shorter than the opening, leaving room for the head piece aligned to the
        // front.
        context.cuboid.setSizeX(d);
        context.cuboid.setSizeY(door.getTop() - door.getBottom() - d);
        context.cuboid.setSizeZ(thickness);
        context.cuboid.setFlag(false, 2);
        context.cuboid.setFlag(false, 5);
        context.cuboid.setFlag(false, 4);
        context.cuboid.render(transform.duplicate().alignBack(0).alignLeft(0));
        context.cuboid.setFlag(true, 2);
        context.cuboid.setFlag(false, 3);
        context.cuboid.render(transform.duplicate().alignBack(0).alignRight(0));

        // The head spans the full width, covering the tops of both jambs.
        context.cuboid.setSizeX(shape.impl.getWidth());
        context.cuboid.setSizeY(d);
        context.cuboid.setFlag(false, 2);
        context.cuboid.setFlag(true, 5);
        context.cuboid.render(transform.duplicate().alignFront(0));

        if (drawInside) {
            // The inner piece fits between the jambs: the width minus d on each side.
            context.cuboid.setSizeX(shape.impl.getWidth() - d - d);
            context.cuboid.setFlag(false, 5);
            context.cuboid.setFlag(true, 4);
            context.cuboid.render(transform.duplicate().alignBack(0));
        }

        // inside window sill
        context.cuboid.setSizeX(shape.impl.getWidth() + 2 + 2);
        // A sill is needed when the door's part is a room edge wall and it hits a wall that is not
        // one.
        final boolean needSill = isExterior(shape.getPart()) &&
                shape.getHitWall() != null && !isExterior(shape.getHitWall());
        if (drawInviewSill) {
            final double h = 3;
            context.cuboid.setSizeY(h);
            // gap is half the depth not taken by the frame, floored at 0. With tc 20 and thickness
            // 5 it is 7.5; with td 25 and a sill, depth is 20 and the cuboid is 27.5 deep.
            double gap = (tc - thickness) / 2;
            if (gap < 0) {
                gap = 0;
            }
            double depth = 15;
            if (needSill) {
                depth = 15 + (td - tc);
            }
            context.cuboid.setSizeZ(gap + depth);
            context.cuboid.setFaceVisibility(!needSill, needSill, true, true, true, true);
            context.cuboid.fillColor(door.sillInColor);
            transform.duplicate().alignBack(-2); // XXX: how is this supposed to work?
            if (needSill)
                transform.alignTop(-depth);
            else
                transform.alignBottom(-depth);
            context.cuboid.render(transform);
        }
        // The strip is drawn when there is no hit wall, when a sill is needed, or when there is no
        // sill and the hit wall is exterior.
        if (drawTopWall &&
                (shape.getHitWall() == null
                        || (needSill && isExterior(shape.getPart()))
                        || (!needSill && isExterior(shape.getHitWall())))) {
            final double h = 0.5;
            context.cuboid.setSizeY(h);
            double gap = (tc - thickness) / 2;
            if (gap < 0) {
                gap = 0;
            }
            double depth;
            if (!needSill) {
                // Example: without a sill, tc 20 and td 25 give a depth of 9; with a sill the
                // depth is fixed at 4.
                depth = td - tc + 4;
            } else {
                depth = 4;
            }
            context.cuboid.setSizeZ(gap + depth);
            context.cuboid.setFaceVisibility(needSill, !needSill, true, true, true, true);
            context.cuboid.fillColor(door.sillOutColor);
            transform.duplicate().alignBack(0); // XXX: how is this supposed to work?
            if (needSill)
                transform.alignBottom(-depth);
            else
                transform.alignTop(-depth);

            // The strip is shifted 5 along X and gap/2 - 2 in Z, with both signs flipping with
            // needSill.
            context.cuboid.render(transform.translate(needSill ? 5d : -5d, 0d,
                    needSill ? -gap / 2 + 2 : gap / 2 - 2));
        }
        if (drawBottom) {
            // bottom
            drawBox(shape.impl.getWidth() - d - d, door.getTop() - door.getBottom() - d - d, 0, 0);
        }
    }

    /**
     * A room's edge wall separates the room from the outside; walls inside rooms do not.
     */
    private static boolean isExterior(PlanPart part) {
        return part instanceof Wall2;
    }
}
