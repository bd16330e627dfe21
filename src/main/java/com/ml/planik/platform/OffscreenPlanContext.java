/*
 * Renders a plan view at a fixed width and height without showing it: a PlanView is built over the
 * model, and this object serves as its activity listener. The UI callbacks (invalidate, messages,
 * tool changes, color picker, screen-on, unit) are empty, so only the size queries, getCanvas and
 * refreshCanvas have any effect. refreshCanvas places one capture by the host camera between two
 * full model refreshes.
 */
package com.ml.planik.platform;

import com.ml.planik.Filter;
import com.ml.planik.command.PlanController;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Tool;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.Shape;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;

/**
 * Plan view context of a fixed size that is not shown on screen.
 */
public class OffscreenPlanContext implements Canvas2.ActivityListener {

  private final PlanView canvas;
  private final int width, height;
  /**
   * Camera that refreshCanvas attaches to the view and then asks to capture; width and height are
   * only reported back through getWidth and getHeight.
   */
  private final Camera host;

  public OffscreenPlanContext(Camera host, int width, int height, Model model, DisplayMode displayMode) {
    canvas = new PlanView(this, model, displayMode);
    canvas.cacheable = true;
    canvas.resetViewport();
    canvas.setPlan(model.findSelectedLevel(), false);
    this.host = host;
    this.width = width;
    this.height = height;
  }

  /**
   * Brings the current level's derived data up to date by resetting the level, marking every door
   * geometry dirty, invalidating every shape of the level and then recomputing every furniture
   * dimension.
   */
  public static void refreshModel(Model model) {
    final Level level = model.getCurrentLevel();
    level.reset();
    new Filter<Door>() {
      @Override
      public boolean matches(Door item) {
        item.getGeometry(model, level).impl.markDirty();
        return false;
      }
    }.applyTo(level.itemObserver);
    for (Shape shape : level.items.getAll()) {
      shape.invalidate();
    }
    // The furniture list may be null, in which case no dimension is recomputed.
    if (model.getFurnitureItems() != null) {
      for (Dimension item : model.getFurnitureItems()) {
        item.recomputeAll();
      }
    }
  }

  @Override
  public void invalidate() {

  }

  @Override
  public void showMessage(int messageId, boolean undoable, String... args) {

  }

  @Override
  public void onToolChanged(Tool tool, boolean locked) {

  }

  @Override
  public void refreshCanvas(boolean force) {
    // The model is refreshed before the capture so the host works on current geometry, and it is
    // refreshed again afterwards.
    refreshModel(canvas.model);
    canvas.setCamera(host);
    host.capture();
    refreshModel(canvas.model);
  }

  @Override
  public void showColorPicker(boolean visible, int[] items, int selIndex, PlanController callback) {

  }

  @Override
  public PlanView getCanvas() {
    return canvas;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public void setKeepScreenOn(boolean isActive) {}

  @Override
  public void setUnit(Model.Unit unit) {}
}
