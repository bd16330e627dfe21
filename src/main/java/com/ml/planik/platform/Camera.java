package com.ml.planik.platform;

import com.ml.planik.model.Model;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.draw.PlanCamera;

/**
 * A camera that takes a picture of the plan view it is set on, e.g. for an offscreen export.
 */
public abstract class Camera extends PlanCamera {

  /** The camera is bound to its plan view when it is set on it. */
  protected Camera(Model model, DisplayMode mode) {
    super(null, model, mode);
  }

  /** Takes the picture; the plan view's model is current when this is called. */
  public abstract void capture();
}
