package com.ml.planik.model;

import com.ml.planik.dimension.Dimension;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.overlay.Overlay;

import java.util.List;

import org.apache.commons.collections.primitives.ArrayDoubleList;

/**
 * Tool that does nothing: attaching, beginning, dragging and setting properties leave all state
 * unchanged. It reports type 0, cannot be cancelled or merged, and gives 0 for every property and
 * NONE for every handle colour.
 */
public class NullElement implements Tool {

  @Override
  public void attachTo(Level project, ToolAction manipulator) {
    // no listeners
  }

  @Override
  public void begin(Model model, Level project, Viewport ctx, ArrayDoubleList c) {
    // no initialization
  }

  @Override
  public int getType() {
    return 0;
  }

  @Override
  public boolean isCancellable() {
    return false;
  }

  @Override
  public void dragTo(double x, double y) {
    // no changes
  }

  @Override
  public boolean isMergeableWith(Tool later) {
    return false;
  }

  @Override
  public Dimension[] getSelectedItems(Model model, Level project) {
    // Callers receive null here, not an empty array.
    return null;
  }

  @Override
  public OpeningView[] getPanels() {
    return null;
  }

  @Override
  public List<Overlay> listHandles(Model model, Level project, double zoom) {
    // Null rather than an empty list, so callers must check before iterating.
    return null;
  }

  @Override
  public int get(int handle) {
    return 0;
  }

  @Override
  public ColorPalette getHandle(int handle) {
    return ColorPalette.NONE;
  }

  @Override
  public void put(int property, int value) {
    // no changes
  }
}
