/*
 * Palette entry that either places single dimensions or generates them, chosen once by the
 * generated flag.
 */
package com.ml.planik.view.symbol;

import com.baas.tg302.R;
import com.ml.planik.command.CreateDimensionsCommand;
import com.ml.planik.command.DimensionAction;
import com.ml.planik.command.PlanController;
import com.ml.planik.view.IconCache;

public class DimensionTool extends SymbolItem {
  private final boolean generated;

  DimensionTool(boolean generated) {
      super("userDims", R.string.plan_userDimsHidden);
      this.generated = generated;
  }

  @Override
  public void apply(ItemBuilder builder) {
      builder.addFlag(generated ? "dim_generate" : "dim", true);
      builder.addShape(IconCache.dimensionIcon());
  }
  @Override
  public boolean onSelect(PlanController controller) {
      // Selecting installs the generating command or the command package's DimensionTool, written
      // fully qualified because this class shares its name.
      controller.setTool(generated ?
              new CreateDimensionsCommand() :
              new com.ml.planik.command.DimensionTool());
      return true;
  }
  @Override
  public boolean onTouch(PlanController controller, double x, double y) {
      // The generating variant returns false on touch and leaves the tool unchanged; the other
      // starts a DimensionAction at the point.
      if (generated) {
          return false;
      }
      controller.setTool(new DimensionAction(x, y));
      return true;
  }
}
