/*
 * Palette entries for predefined room outlines. Each ShapeKind pairs an icon and a title resource
 * with a factory that builds a CutRoomCommand, and a touch installs that command as the current
 * tool.
 */
package com.ml.planik.view.symbol;

import com.baas.tg302.R;
import com.ml.planik.command.CutRoomCommand;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.Tool;

public class ShapeTool extends SymbolItem {
    private final ShapeKind shape;

    ShapeTool(ShapeKind shape) {
        super(null, 0);
        this.shape = shape;
    }

    @Override
    public void apply(ItemBuilder builder) {
        builder.addTitle(shape.labelRes);
        builder.addIcon(shape.iconRes);
    }
    @Override
    public boolean onTouch(PlanController controller, double x, double y) {
        // The factories ignore x and y, so the command is the same wherever the touch lands.
        controller.setTool(shape.create(x, y));
        return true;
    }

    public static enum ShapeKind {
        SQUARE(R.drawable.ic_q_square, R.string.plan_add_square, new ShapeFactory() {
            @Override
            public Tool create(double x, double y) {
                // The cast types the null so that the constructor taking double[][] is chosen; no
                // outline is passed for the square.
                return new CutRoomCommand((double[][]) null, 0);
            }
        }),
        L(R.drawable.ic_q_l, R.string.plan_add_lshape, new ShapeFactory() {
            @Override
            public Tool create(double x, double y) {
                // Outline points lie in the unit square; this L leaves out the quadrant with x
                // above 0.5 and y below 0.5.
                return new CutRoomCommand(new double[][] {
                    {0, 1},
                    {1, 1},
                    {1, .5},
                    {.5, .5},
                    {.5, 0},
                    {0, 0}
                }, 0.25);
            }
        }),
        U(R.drawable.ic_q_u, R.string.plan_add_ushape, new ShapeFactory() {
            @Override
            public Tool create(double x, double y) {
                // The U has a notch from x 0.4 to 0.6, reaching from y 0 up to 0.5.
                return new CutRoomCommand(new double[][] {
                    {0, 1},
                    {1, 1},
                    {1, 0},
                    {0.6, 0},
                    {0.6, 0.5},
                    {0.4, 0.5},
                    {0.4, 0},
                    {0, 0}
                }, 0.25);
            }
        }),
        T(R.drawable.ic_q_t, R.string.plan_add_tshape, new ShapeFactory() {
            @Override
            public Tool create(double x, double y) {
                // The T is a full-width bar for y 0 to 0.5 with a stem from x 0.2 to 0.8 up to y
                // 1; unlike L and U, it passes 0 as the second argument.
                return new CutRoomCommand(new double[][] {
                    {0, 0},
                    {1, 0},
                    {1, .5},
                    {.8, .5},
                    {.8, 1},
                    {0.2, 1},
                    {0.2, 0.5},
                    {0, .5}
                }, 0);
            }
        })
        ;

        final int iconRes;
        final int labelRes;
        final ShapeFactory factory;

        ShapeKind(int iconRes, int labelRes, ShapeFactory factory) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.factory = factory;
        }

        Tool create(double x, double y) {
            return factory.create(x, y);
        }

        private static interface ShapeFactory {
            Tool create(double x, double y);
        }
    }
}
