/*
 * Builds a spring-door variant with two leaves that meet at the middle of the opening.
 * createTemplate and buildGuides use half-width spans, width / 2 - 10 + BORDER, with anchors at a
 * third argument of 0.5 for the centre. drawFrame prepares two equal leaves, one on each side,
 * that turn 90 and -90 degrees when the door is open.
 */
package com.ml.planik.furniture;

import com.ml.planik.model.Door;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallRenderer;

public class SpringDouble extends SpringBase {

  public SpringDouble(Door level, Door.Shape view) {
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
    // Example: width 100 with depth 20 places shape at 5 and 45.
    return anchorAt(shape, 5, 0, 0, width / 2 - 10 + BORDER, 0, 0);
  }

  @Override
  public void drawFrame(RenderContext renderer2, MatrixStack matrix, WallRenderer face) {
    face.drawFrame(false, this, 5, false, false, false);

    // Each leaf gets half of the width less 11.5; for example, width 90 gives 39.25.
    face.prepare((width - 5 - 5 - 1.5) / 2, (level.getTop() - level.getBottom()) - 5 - 1, 5, level.leafStyle);

    renderer2.baseStack.render(
        matrix.duplicate()
            .alignLeft(5.5)
            .rotateY(level.closed ? 0 : 90,
                renderer2.baseStack.getSpanX() / 2, 2.5)
            .alignBack(0.5));
    face.drawWindow(level.leafStyle);

    face.drawHandle(renderer2, matrix, 5, false, false);

    matrix.pop();

    face.prepare((width - 5 - 5 - 1.5) / 2, (level.getTop() - level.getBottom()) - 5 - 1, 5, level.leafStyle);

    renderer2.baseStack.render(
        matrix.duplicate().alignRight(5.5)
            .rotateY(level.closed ? 0 : -90,
                - renderer2.baseStack.getSpanX() / 2, 2.5)
            .alignBack(0.5));
    face.drawWindow(level.leafStyle);

    face.drawHandle(renderer2, matrix, 5, false, true);
  }

  @Override
  protected void buildGuides() {
    // Under a width of 10 the symbol is invalid and no guides are added.
    valid = width >= 10;
    if (!valid) return;

    final double BORDER = depth > 10 ? 5 : depth/2;

    createTemplate();

    addPoint(anchorAt(anchorA, 0, 0, 0, -BORDER, 0, 0));
    addJoint(anchorAt(anchorA, 5, 0, 0, -BORDER, 0, 0));
    addJoint(shape);
    addJoint(
        anchorAt(anchorA, 0, 0, 0.5, width / 2 - 10 + BORDER, 0, 0),
        anchorAt(anchorB, 0, 0, 0.5, BORDER, 0, 0));

    addJoint(
        anchorAt(anchorA, 0, 0, 0.5, width / 2 - 10 + BORDER, 0, 0),
        anchorAt(anchorB, -5, 0, 1, width / 2 - 10 + BORDER, 0, 0));

    addJoint(anchorAt(anchorA, -5, 0, 1, -BORDER, 0, 0));

    addJoint(anchorAt(anchorA, 0, 0, 1, -BORDER, 0, 0));

    addSegment(
        anchorAt(anchorA, 0, 0, 0, BORDER, 0, 0),
        anchorAt(anchorB, 0, 0, 1, BORDER, 0, 0));

    // Example: width 100 with depth 20 ends the first side's segment at 45 * 0.9977, which is
    // about 44.90; the mirrored segment uses the far side.
    addSegment(
        anchorAt(anchorA, 10, 0, 0, BORDER, 0, 0),
        anchorAt(anchorB, 10, 0, 0, (width / 2 - 10 + BORDER) * 0.9977, 0, 0));
    addSegment(
        anchorAt(anchorA, -10, 0, 1, BORDER, 0, 0),
        anchorAt(anchorB, -10, 0, 1, (width / 2 - 10 + BORDER) * 0.9977, 0, 0));

  }


}
