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
    return getBottom() == 0 ? Math.min(getMarginY(), 5) : 0;
  }

  @Override
  protected Anchor createTemplate() {
    final double BORDER = marginY > 10 ? 5 : marginY/2;
    // Each leaf covers half the width. Width 80 and depth 12 give 40 - 10 + 5 = 35.
    return setSidePoints(shape, 5, 0, 0, marginX / 2 - 10 + BORDER, 0, 0);
  }

  @Override
  public void drawFrame(RenderContext renderer2, MatrixStack matrix, WallRenderer face) {
    face.drawFrame(false, this, 5, false, false, false);

    // Two leaves share the width minus the frames and a 1.5-unit gap, so width 90 gives 39.25
    // each.
    face.prepare((marginX - 5 - 5 - 1.5) / 2, (level.getTop() - level.getBottom()) - 5 - 1, 5, level.leafStyle);

    renderer2.baseStack.render(
        matrix.duplicate()
            .alignLeft(5.5)
            .rotateY(level.closed ? 0 : 90,
                renderer2.baseStack.getSpanX() / 2, 2.5)
            .alignBack(0.5));
    face.drawWindow(level.leafStyle);

    face.drawHandle(renderer2, matrix, 5, false, false);

    matrix.pop();

    face.prepare((marginX - 5 - 5 - 1.5) / 2, (level.getTop() - level.getBottom()) - 5 - 1, 5, level.leafStyle);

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
    valid = marginX >= 10;
    if (!valid) return;

    final double BORDER = marginY > 10 ? 5 : marginY/2;

    createTemplate();
    view.outline.setPoints(shape.toPoints());

    lineSymbolTo(setSidePoints(pointA, 0, 0, 0, -BORDER, 0, 0));
    lineSymbolTo(setSidePoints(pointA, 5, 0, 0, -BORDER, 0, 0));
    lineSymbolTo(shape);
    // The middle joints meet at the half-way position 0.5, where the two leaves split.
    addJoint(
        setSidePoints(pointA, 0, 0, 0.5, marginX / 2 - 10 + BORDER, 0, 0),
        setSidePoints(pointB, 0, 0, 0.5, BORDER, 0, 0));

    addJoint(
        setSidePoints(pointA, 0, 0, 0.5, marginX / 2 - 10 + BORDER, 0, 0),
        setSidePoints(pointB, -5, 0, 1, marginX / 2 - 10 + BORDER, 0, 0));

    lineSymbolTo(setSidePoints(pointA, -5, 0, 1, -BORDER, 0, 0));

    lineSymbolTo(setSidePoints(pointA, 0, 0, 1, -BORDER, 0, 0));

    setEmptySymbol(
        setSidePoints(pointA, 0, 0, 0, BORDER, 0, 0),
        setSidePoints(pointB, 0, 0, 1, BORDER, 0, 0));

    setEmptySymbol(
        setSidePoints(pointA, 10, 0, 0, BORDER, 0, 0),
        setSidePoints(pointB, 10, 0, 0, (marginX / 2 - 10 + BORDER) * 0.9977, 0, 0));
    // This mirrors the segment above from the far end, at position 1 with -10.
    setEmptySymbol(
        setSidePoints(pointA, -10, 0, 1, BORDER, 0, 0),
        setSidePoints(pointB, -10, 0, 1, (marginX / 2 - 10 + BORDER) * 0.9977, 0, 0));

  }


}
