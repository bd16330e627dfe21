package com.ml.planik.platform;

import com.ml.planik.command.PlanController;

/**
 * The shared instance in Platform is cast to AndroidStrings by Platform.init.
 */
public interface Resources2 {

  /**
   * Formats a string resource.
   * 
   * @param resource format resource ID
   * @param args format-specific arguments
   * @return resulting formatted string
   */
  String format(int resource, Object... args);

  void applyTo(PlanController adapter);

  default void updateFor(PlanController adapter) {
    applyTo(adapter);
  }

  default void syncState(PlanController adapter) {
    applyTo(adapter);
  }

  default String getString(int resource, Object... args) {
    return format(resource, args);
  }

  /** Lets the user choose the background image of the plan. */
  void chooseBackground(PlanController adapter);

}
