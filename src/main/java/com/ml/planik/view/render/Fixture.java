/*
 * Builds fixture geometry from a width, depth and height. Each constant's build adds closed arc
 * paths to the context's wall mesh and then has that mesh build itself under the matrix stack.
 * BIDET places its paths at first-argument offsets fh (which is -depth/2), 0, 2, depth/2 - 7 and
 * depth/2; for depth 60 these are -30, 0, 2, 23 and 30.
 */
package com.ml.planik.view.render;

public enum Fixture {
    BIDET("bidet") {
        @Override
        public void build(RenderContext ctx, MatrixStack stack, double width, double depth, double height) {
            // Makes the wall mesh the box whose spans any align call on this stack reads.
            stack.setFootprint(ctx.wallMesh);
            float grout = 4;
            double fh = -depth / 2;

            ctx.wallMesh.addPath(fh, 0, 10).connectTo(0, 0, null);
            WallMesh.WallPath top = ctx.wallMesh.addPath(fh, 10, 20);
            top.addArc(-10, -height / 2 + 10, 20, height - 10, grout, grout, 0, 0, 0.333);
            top.closeLoop();
            WallMesh.WallPath bottom = ctx.wallMesh.addPath(0, 20, 20);
            bottom.addArc(-9, -height / 2 + 10, 18, height - 11, grout, grout, 0, 0, 0.333);
            bottom.closeLoop();

            double fw = -width / 2;

            WallMesh.WallPath outerPath = ctx.wallMesh.addPath(depth / 2 - 7, 20, 20);
            outerPath.addArc(fw,
                    -height / 2, width, height,
                    15, 15, 0, 0, 0.25);
            outerPath.closeLoop();
            WallMesh.WallPath oteerPath = ctx.wallMesh.addPath(depth / 2, 20, 20);
            oteerPath.addArc(fw,
                    -height / 2, width, height,
                    15, 15, 0, 0, 0.25);
            oteerPath.closeLoop();
            WallMesh.WallPath outerGlazingPath = ctx.wallMesh.addPath(depth / 2, 20, 20);
            outerGlazingPath.addArc(fw + 1.5,
                    -height / 2 + 1.5, width - 3, height - 3,
                    14, 14, 0, 0, 0.25);
            outerGlazingPath.closeLoop();

            // It is inset 3 at each side but takes 13 off the height, so its top sits 10 below the
            // outer arc's top while its bottom stays 3 above; for height 80 it spans -37 to 30
            // against -40 to 40.
            WallMesh.WallPath oterPath = ctx.wallMesh.addPath(depth / 2, 20, 20);
            oterPath.addArc(fw + 3,
                    -height / 2 + 3, width - 6, height - 13,
                    11, 11, 0, 0, 0.25);
            oterPath.closeLoop();

            WallMesh.WallPath intakeTrap = ctx.wallMesh.addPath(2, 20, 20);
            intakeTrap.addArc(-7, -height / 2 + 12, 14, height - 25, 3, 3, 0, 0, 0.333);
            intakeTrap.closeLoop();
            WallMesh.WallPath intakeTrapGlassing = ctx.wallMesh.addPath(2, 20, 20);
            intakeTrapGlassing.addArc(-6, -height / 2 + 13, 12, height - 27, 2, 2, 0, 0, 0.333);
            intakeTrapGlassing.closeLoop();
            ctx.wallMesh.addPath(2, 0, 10).connectTo(0, 0, null);

            // duplicate copies the level below into the current one, so the stack must have been
            // pushed at least once beforehand.
            ctx.wallMesh.build(stack.duplicate());
        }
    },
    ;

    public final String label;

    Fixture(String label) {
        this.label = label;
    }

    public abstract void build(RenderContext ctx, MatrixStack stack, double width, double depth, double height);
}
