/*
 * Builds a flat two-leaf variant on WallOpening. isValid returns false and createTemplate returns
 * null. buildGuides draws two four-point outlines of half-height L, the first at third arguments
 * 0.75 to 1.25 and the second at -0.25 to 0.25, each followed by buildHandles. drawFrame renders
 * two half-width leaves that slide a quarter of the width apart when the door is open.
 */
package com.ml.planik.furniture;

import de.lighti.clipper.Path;
import com.ml.planik.model.Door;
import com.ml.planik.model.Position;
import com.ml.planik.model.Vector;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallRenderer;

public class SpringFlat extends WallOpening {

  /** Scratch anchors of the symbol. */
  final Anchor anchorA = new Anchor();
  public SpringFlat(Door level, Door.Shape view) {
    super(level, view);
  }

  @Override
  protected Anchor createTemplate() {
    return null;
  }

  @Override
  public boolean isValid() {
    return false;
  }

  @Override
  public void drawEdges(Path list, Vector dirZ, Vector dirX, double[] begin, double[] end, Position temp) {
    // Both sides of the band get half of getLength.
    final double hw = getLength() / 2;
    drawEdgesAt(list, dirZ, dirX, begin, end, temp, hw, hw);
  }

  @Override
  protected void buildGuides() {
    final double L = computeCapSize(getSpan()) * 0.4;

    addPoint(anchorAt(anchorA, 0, 0, 0.75, L, 0, 0));
    addJoint(anchorAt(anchorA, 0, 0, 1.25, L, 0, 0));
    addJoint(anchorAt(anchorA, 0, 0, 1.25, -L, 0, 0));
    addJoint(anchorAt(anchorA, 0, 0, 0.75, -L, 0, 0));

    buildHandles();

    addPoint(anchorAt(anchorA, 0, 0, -0.25, L, 0, 0));
    addJoint(anchorAt(anchorA, 0, 0, 0.25, L, 0, 0));
    addJoint(anchorAt(anchorA, 0, 0, 0.25, -L, 0, 0));
    addJoint(anchorAt(anchorA, 0, 0, -0.25, -L, 0, 0));

    buildHandles();
  }

  @Override
  public void drawFrame(RenderContext renderer2, MatrixStack matrix, WallRenderer face) {
    matrix.push();
    matrix.setFootprint(renderer2.baseStack);
    // Each leaf is half the width by the opening height less 1; for example, width 90 gives 45.
    face.prepare(width / 2, (level.getTop() - level.getBottom()) - 1, 5, level.leafStyle);
    renderer2.baseStack.render(
        matrix.duplicate()
            .alignRight(level.closed ? -0.5 : -1.0 * width / 4)
            .alignBack(0.5));
    face.drawWindow(level.leafStyle);

    face.drawHandle(renderer2, matrix, 5, true, true);
    matrix.pop();

    face.prepare(width / 2, (level.getTop() - level.getBottom()) - 1, 5, level.leafStyle);
    // The second leaf mirrors the first, aligned from the left with the same offsets.
    renderer2.baseStack.render(
        matrix.duplicate()
            .alignLeft(level.closed ? -0.5 : 1.0 * -width / 4)
            .alignBack(0.5));
    face.drawWindow(level.leafStyle);

    face.drawHandle(renderer2, matrix, 5, true, false);
  }

}
