package com.ml.planik.model;

import com.ml.planik.command.Preferences;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.filter.HitResult;

/**
 * Item whose numbered dimensions can be edited one by one, each with its own unit, value, lock
 * state and zero allowance, and its own renderer and edit tool.
 */
public interface Shape {

  public Renderer createView(Model model, Preferences prefs, int dim);

  public com.ml.planik.command.Tool getEditTool(Shape shape, int dim);

  /**
   * View built by createView; update takes the physical width before render draws the level.
   */
  public interface Renderer {

    OpeningView getOverlay();

    void update(double physicalWidth, Model model, Level level);

    void render(Level project);
  }

  public HitResult getStyle2();

  boolean isVisible();

  Model.Unit getDimensionUnit(int dim);

  public boolean allowsZero(int dim);

  public double getValueAt(int dim);

  public LockState getState(int dim);

  public void attachTo(Level level, Tool.ToolAction action);

  /** @return the number of editable dimensions */
  public int getDimensionCount();

  public int countItems();

  /** Same as {@link #getStyle2()}. */
  default HitResult getParentHit() {
    return getStyle2();
  }

  /**
   * Edit state of a single dimension, as returned by getState.
   */
  public static enum LockState {
    OK,
    LOCKED,
    LOCKED_OTHER
  }

  ;
}
