package com.ml.planik.view.render;

import android.opengl.Matrix;

/**
 * Hold a stack of model matrices. This is useful for rendering hierarchical objects.
 */
public final class MatrixStack {

    /**
     * Five levels only, so depth runs 0 to 4 and a push past that fails on the next access.
     */
    private final float[][] matrices = new float[5][16];
    private final float[][] sizes = new float[5][3];
    private boolean mirroredX;
    private boolean mirroredZ;
    public int depth = 0;
    public double originX, originY;

    /**
     * Level 0 gets a copy of initial and takes its size from originX, originY and originZ. The
     * originX and originY fields come from ox and oy instead.
     */
    public void reset(float[] initial, double originX, double originY, double originZ, double ox, double oy) {
        depth = 0;
        System.arraycopy(initial, 0, matrices[depth], 0, initial.length);
        sizes[depth][0] = (float) originX;
        sizes[depth][1] = (float) originY;
        sizes[depth][2] = (float) originZ;
        // The mirror flags are shared by all levels. pop does not restore them; only reset clears
        // them.
        mirroredX = mirroredZ = false;
        this.originX = ox;
        this.originY = oy;
    }

    public float[] currentMatrix() {
        return matrices[depth];
    }

    /**
     * push copies nothing, so the new level keeps stale values until duplicate is called.
     */
    public void push() {
        depth++;
    }

    public void pop() {
        depth--;
    }

    /**
     * Copies matrix and size from the level below, so it needs depth of at least 1.
     */
    public MatrixStack duplicate() {
        System.arraycopy(matrices[depth - 1], 0, matrices[depth], 0, matrices[depth].length);
        System.arraycopy(sizes[depth - 1], 0, sizes[depth], 0, sizes[depth].length);
        return this;
    }

    /**
     * translateM and rotateM post-multiply, so later calls act first in the object's own
     * coordinates.
     */
    public MatrixStack translate(double x, double y, double z) {
        Matrix.translateM(matrices[depth], 0, (float) x, (float) y, (float) z);
        return this;
    }

    public MatrixStack rotate(double a, double x, double y, double z) {
        Matrix.rotateM(matrices[depth], 0, (float) a, (float) x, (float) y, (float) z);
        return this;
    }

    /**
     * Rotates around an axis parallel to the the unit X vector through point (0, -y, -z).
     */
    public MatrixStack rotateX(double angle, double y, double z) {
        Matrix.translateM(matrices[depth], 0, 0, (float) -y, (float) -z);
        Matrix.rotateM(matrices[depth], 0, (float) angle, 1, 0, 0);
        Matrix.translateM(matrices[depth], 0, 0, (float) y, (float) z);
        return this;
    }

    /**
     * Rotates around an axis parallel to the the unit Y vector through point (-x, 0, -z).
     */
    public MatrixStack rotateY(double angle, double x, double z) {
        Matrix.translateM(matrices[depth], 0, (float) -x, 0, (float) -z);
        Matrix.rotateM(matrices[depth], 0, (float) angle, 0, 1, 0);
        Matrix.translateM(matrices[depth], 0, (float) x, 0, (float) z);
        return this;
    }

    /**
     * Rotates around an axis parallel to the the unit Z vector through point (-x, -y, 0).
     */
    public MatrixStack rotateZ(double angle, double x, double y) {
        Matrix.translateM(matrices[depth], 0, (float) -x, (float) -y, 0);
        Matrix.rotateM(matrices[depth], 0, (float) angle, 0, 0, 1);
        Matrix.translateM(matrices[depth], 0, (float) x, (float) y, 0);
        return this;
    }

    public float[] transformPoint(double x, double y, double z, Lighting lighting) {
        return lighting.transform(matrices[depth], x, y, z);
    }

    /**
     * Records the box spans at the current level and moves up. A following duplicate gives the new
     * level these sizes.
     */
    public void pushBox(RenderContext.DrawState box) {
        sizes[depth][0] = (float) box.getSpanX();
        sizes[depth][1] = (float) box.getSpanY();
        sizes[depth][2] = (float) box.getSpanZ();
        depth++;
    }

    public RenderContext.DrawState footprint;

    /**
     * Must be set before any align call, since those read the footprint's spans.
     */
    public void setFootprint(RenderContext.DrawState footprint) {
        this.footprint = footprint;
    }

    /**
     * Moves the footprint along y so its edge sits offset inside the matching box edge. Box 60,
     * footprint 40, offset 5 gives 30 - 20 - 5 = 5.
     */
    public MatrixStack alignFront(double offset) {
        Matrix.translateM(matrices[depth], 0, 0, sizes[depth][1] / 2 - (float) footprint.getSpanY() / 2 - (float) offset, 0);
        return this;
    }

    public MatrixStack alignBack(double offset) {
        Matrix.translateM(matrices[depth], 0, 0, -sizes[depth][1] / 2 + (float) footprint.getSpanY() / 2 + (float) offset, 0);
        return this;
    }

    public MatrixStack alignLeft(double offset) {
        Matrix.translateM(matrices[depth], 0, -sizes[depth][0] / 2 + (float) footprint.getSpanX() / 2 + (float) offset, 0, 0);
        return this;
    }

    public MatrixStack alignRight(double offset) {
        Matrix.translateM(matrices[depth], 0, sizes[depth][0] / 2 - (float) footprint.getSpanX() / 2 - (float) offset, 0, 0);
        return this;
    }

    public MatrixStack alignTop(double offset) {
        Matrix.translateM(matrices[depth], 0, 0, 0, sizes[depth][2] / 2 - (float) footprint.getSpanZ() / 2 - (float) offset);
        return this;
    }

    public MatrixStack alignBottom(double offset) {
        Matrix.translateM(matrices[depth], 0, 0, 0, -sizes[depth][2] / 2 + (float) footprint.getSpanZ() / 2 + (float) offset);
        return this;
    }

    /**
     * Applies the alignBack rule on y and the alignBottom rule on z, so right acts on z.
     */
    public MatrixStack alignCorner(double forward, double right) {
        Matrix.translateM(matrices[depth], 0, 0,
                -sizes[depth][1] / 2 + (float) footprint.getSpanY() / 2 + (float) forward,
                -sizes[depth][2] / 2 + (float) footprint.getSpanZ() / 2 + (float) right
        );
        return this;
    }

    public MatrixStack mirrorX() {
        Matrix.scaleM(matrices[depth], 0, -1, 1, 1);
        mirroredX = !mirroredX;
        return this;
    }

    /**
     * One mirror flips triangle winding and two restore it, hence XOR.
     */
    public boolean isMirrored() {
        return mirroredX ^ mirroredZ;
    }

    public MatrixStack mirrorZ() {
        Matrix.scaleM(matrices[depth], 0, 1, 1, -1);
        mirroredZ = !mirroredZ;
        return this;
    }

    // The names below are the ones the symbol classes use for the members above.

    public MatrixStack copy() {
        return duplicate();
    }

    /**
     * A library symbol's up and down run along y, its height, where alignFront and alignBack act;
     * its front and back along z, its depth, where alignTop and alignBottom act.
     */
    public MatrixStack stepUp(double offset) {
        return alignFront(offset);
    }

    public MatrixStack stepDown(double offset) {
        return alignBack(offset);
    }

    public MatrixStack stepLeft(double offset) {
        return alignLeft(offset);
    }

    public MatrixStack stepRight(double offset) {
        return alignRight(offset);
    }

    public MatrixStack stepFront(double offset) {
        return alignTop(offset);
    }

    public MatrixStack stepBack(double offset) {
        return alignBottom(offset);
    }

    public void saveState(RenderContext.DrawState box) {
        pushBox(box);
    }

    public void restoreState() {
        pop();
    }

    public void push(RenderContext.DrawState box) {
        pushBox(box);
    }

    /**
     * The box whose spans the align calls read, as setFootprint: a library symbol picks the box it
     * sizes and builds next.
     */
    public void setScale(RenderContext.DrawState box) {
        setFootprint(box);
    }

    /**
     * A symbol's part, offset in: from the floor up as alignBack, from the top down as alignFront,
     * from the front along z as alignTop (translateZFromBack is the back).
     */
    public MatrixStack translateX(double offset) {
        return alignBack(offset);
    }

    public MatrixStack translateY(double offset) {
        return alignFront(offset);
    }

    public MatrixStack translateZ(double offset) {
        return alignTop(offset);
    }

    /**
     * The box whose spans the align calls read, as setFootprint.
     */
    public void resetState(RenderContext.DrawState box) {
        setFootprint(box);
    }

    /**
     * Rotates about the upright axis, parallel to y through (x, z), as rotateY: a part turns in
     * its plan.
     */
    public MatrixStack rotateAboutCenter(double angle, double x, double z) {
        return rotateY(angle, x, z);
    }

    /**
     * Rotates about the axis parallel to x through (y, z), as rotateX: 90 stands a part along z
     * upright, its +z end down.
     */
    public MatrixStack rotate(double angle, double y, double z) {
        return rotateX(angle, y, z);
    }

    /**
     * Starts the current level over from the level below, as duplicate: a library symbol's part
     * starts where the shape stands (or on the box pushed before), with that level's sizes.
     */
    public void reset() {
        duplicate();
    }

    /**
     * Moves to the back along z, offset in, as alignBottom.
     */
    public MatrixStack translateZFromBack(double offset) {
        return alignBottom(offset);
    }
}
