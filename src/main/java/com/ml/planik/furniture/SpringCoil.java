/*
 * Builds a spring-door symbol made of two mirrored slanted patterns and renders it with four
 * leaves. createTemplate puts the first apex 0.2 of the inner width (width - 10) along, and one
 * step (inner width / 7) past BORDER. buildGuides joins that apex on the first side and mirrors
 * the pattern on the far side through anchorC. The order of the anchorAt and add calls matters,
 * because anchorB and anchorC are refilled and then joined again later. drawFrame sizes each leaf
 * itself from the door's colour and heights, and turns the leaves by ±45 and ∓90 degrees when the
 * door is open.
 */
package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Door;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallRenderer;

public class SpringCoil extends SpringBase {

  /** Scratch anchors of the symbol. */
  final Anchor anchorC = new Anchor();

  public SpringCoil(Door level, Door.Shape view) {
    super(level, view);
  }

  @Override
  public double computeTop() {
    return 50;
  }

  @Override
  public double computeForce(double height, double offset) {
    return getBottom() == 0 ? Math.min(getSpan(), 5) : 0;
  }

  @Override
  protected Anchor createTemplate() {
    final double BORDER = depth > 10 ? 5 : depth/2;
    // Example: width 80 with depth 20 gives step 10, with the apex at 5 + 14 = 19 and 5 + 10 = 15.
    final double step = (width - 10) / 7;
    return anchorAt(shape, 5 + (width - 10) * 0.2, 0, 0, BORDER + step, 0, 0);
  }

  @Override
  protected void buildGuides() {
    // Same width rule as SpringBase: under 10 the symbol is invalid and no guides are added.
    valid = width >= 10;
    if (!valid) return;

    final double BORDER = depth > 10 ? 5 : depth/2;

    addPoint(anchorAt(anchorA, 0, 0, 0, -BORDER, 0, 0));
    addJoint(anchorAt(anchorA, 5, 0, 0, -BORDER, 0, 0));
    addJoint(anchorAt(anchorB, 5, 0, 0, +BORDER, 0, 0));
    addJoint(anchorAt(anchorA, 0, 0, 0, +BORDER, 0, 0));

    final double step = (width - 10) / 7;
    // (dy, dx) is an offset of length 3 built from the apex diagonal. For example, width 80 gives
    // a diagonal of about 17.2, leg about 5.74, dx about 2.44 and dy about 1.74.
    final double leg = GeometryUtils.length(0.2 * (width - 10), step) / 3.0;
    final double dx = 0.2 * (width - 10) / leg;
    final double dy = step / leg;

    // anchorB still holds (5, +BORDER) from the cap above, so the second path starts and ends on
    // that point.
    addPoint(anchorB);

    Anchor temp = createTemplate();
    addJoint(temp);

    addJoint(anchorAt(anchorA, 5 + (width - 10) * 0.4, 0, 0, +BORDER, 0, 0));
    addJoint(anchorAt(anchorA, 5 + (width - 10) * 0.4 + dy, 0, 0, +BORDER + dx, 0, 0));
    addJoint(anchorAt(anchorA, 5 + (width - 10) * 0.2 + dy, 0, 0, step + BORDER + dx, 0, 0));
    addJoint(shape);
    addJoint(anchorAt(anchorA, 5 + (width - 10) * 0.2 - dy, 0, 0, step + BORDER + dx, 0, 0));
    addJoint(anchorAt(anchorA, 5 - dy, 0, 0, +BORDER + dx, 0, 0));
    addJoint(anchorB);

    // The far side repeats the cap and the pattern with negated offsets and a third argument of 1,
    // so the two sides mirror each other.
    addPoint(anchorAt(anchorA, 0, 0, 1, -BORDER, 0, 0));
    addJoint(anchorAt(anchorA, -5, 0, 1, -BORDER, 0, 0));
    addJoint(anchorAt(anchorB, -5, 0, 1, BORDER, 0, 0));
    addJoint(anchorAt(anchorA, 0, 0, 1, BORDER, 0, 0));

    addPoint(anchorB);

    addJoint(anchorAt(anchorC, -5 - (width - 10) * 0.2, 0, 1, BORDER + step, 0, 0));
    addJoint(anchorAt(anchorA, -5 - (width - 10) * 0.4, 0, 1, +BORDER, 0, 0));
    addJoint(anchorAt(anchorA, -5 - (width - 10) * 0.4 - dy, 0, 1, +BORDER + dx, 0, 0));
    addJoint(anchorAt(anchorA, -5 - (width - 10) * 0.2 - dy, 0, 1, step + BORDER + dx, 0, 0));
    addJoint(anchorC);
    addJoint(anchorAt(anchorA, -5 - (width - 10) * 0.2 + dy, 0, 1, step + BORDER + dx, 0, 0));
    addJoint(anchorAt(anchorA, -5 + dy, 0, 1, +BORDER + dx, 0, 0));
    addJoint(anchorB);
  }

  @Override
  public void drawFrame(RenderContext renderer2, MatrixStack matrix, WallRenderer face) {
    face.drawFrame(false, this, 5, false, false, false);

    // Each leaf is a quarter of the width less 12.5; for example, width 90 gives 19.375.
    final double WINDOW = (width - 5 - 5 - 2.5) / 4;
    // The base stack is reset and resized for each pair, with the fill taken from the door's
    // colour.
    renderer2.baseStack.reset();
    ((RenderContext.DrawState) renderer2.baseStack).fillColor(level.color);
    renderer2.baseStack.setSizeX(WINDOW);
    renderer2.baseStack.setSizeY((level.getTop() - level.getBottom()) - 5 - 1);
    renderer2.baseStack.setSizeZ(5);

    renderer2.baseStack.render(
        matrix.duplicate()
            .alignLeft(5.5)
            .rotateY(level.closed ? 0 : 45,
                renderer2.baseStack.getSpanX() / 2, 2.5)
            .alignBack(0.5));
    // Each pushBox is balanced by a pop. The handle is drawn while both boxes of a pair are
    // pushed, and the second leaf of a pair turns -90 (or 90) when the door is open.
    matrix.pushBox(renderer2.baseStack);

    renderer2.baseStack.render(
        matrix.duplicate()
            .alignLeft(renderer2.baseStack.getSpanX() + 0.5)
            .rotateY(level.closed ? 0 : -90,
                renderer2.baseStack.getSpanX() / 2 + 0.25, -2.5));
    matrix.pushBox(renderer2.baseStack);
    face.drawHandle(renderer2, matrix, 5, true, false);
    matrix.pop();

    matrix.pop();

    renderer2.baseStack.reset();
    ((RenderContext.DrawState) renderer2.baseStack).fillColor(level.color);
    renderer2.baseStack.setSizeX(WINDOW);
    renderer2.baseStack.setSizeY((level.getTop() - level.getBottom()) - 5 - 1);
    renderer2.baseStack.setSizeZ(5);

    // The right pair mirrors the left one: it is aligned from the right and uses negated angles
    // and pivots.
    renderer2.baseStack.render(
        matrix.duplicate().alignRight(5.5)
            .rotateY(level.closed ? 0 : -45,
                - renderer2.baseStack.getSpanX() / 2, 2.5)
            .alignBack(0.5));

    matrix.pushBox(renderer2.baseStack);
    renderer2.baseStack.render(
        matrix.duplicate()
            .alignRight(renderer2.baseStack.getSpanX() + 0.5)
            .rotateY(level.closed ? 0 : 90,
                - renderer2.baseStack.getSpanX() / 2 - 0.25, -2.5));
    matrix.pushBox(renderer2.baseStack);
    face.drawHandle(renderer2, matrix, 5, true, true);
    matrix.pop();

    matrix.pop();
  }

}
