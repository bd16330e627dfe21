/*
 * Edits one color slot of a tool through the canvas color picker. Press opens the picker for the
 * slot's palette, and each scroll value is written into the slot. Update optionally stores the
 * last value under a document setting key, then attaches the tool to the plan with a set-color
 * action.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Tool;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class ColorCommand extends PointerCommand {
    private final Tool property;
    private final String settingKey;
    private final int colorSlot;
    private final int titleRes;
    private int newValue;

    public ColorCommand(Tool element, int colorSlot, int titleRes) {
        this(element, colorSlot, titleRes, null);
    }

    public ColorCommand(Tool element, int colorSlot, int titleRes, String settingKey) {
        this.property = element;
        this.colorSlot = colorSlot;
        this.titleRes = titleRes;
        this.settingKey = settingKey;
    }

    /**
     * A slot counts as unset when its palette is not continuous, that is, a fixed list of colors.
     */
    private boolean isUnset() {
        return !property.getHandle(colorSlot).continuous;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_color;
    }

    @Override
    public void onUpdate(Level plan, PlanController controller) {
        if (settingKey != null) {
            controller.document.setInt(settingKey, newValue);
        }
        property.attachTo(plan, Tool.ToolAction.SET_COLOR);
    }

    @Override
    public boolean onClick(PlanController controller, Model model, Level plan, PlanView view, double x, double y) {
        // For a discrete palette the click is reported as handled without the superclass's pointer
        // handling.
        return isUnset() || super.onClick(controller, model, plan, view, x, y);
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] info) {
        ColorPalette c = property.getHandle(colorSlot);
        // The NONE palette has no picker, so the press finishes at once.
        if (c == ColorPalette.NONE)
            return true;
        if (c.continuous) {
            controller.getCanvasHolder().showColorPicker(true, null, property.get(colorSlot), controller);
        } else {
            // For a discrete palette the picker is called twice: first with false and no colors,
            // then with the palette's color list and the current value.
            controller.getCanvasHolder().showColorPicker(false, null, 0, controller);
            controller.getCanvasHolder().showColorPicker(true, c.colors, property.get(colorSlot), controller);
        }
        view.refresh(true);
        return false;
    }

    @Override
    public boolean onScroll(Model model, Level plan, PlanView view, PlanController controller, double value) {
        // The value is truncated to an int. Whether the palette is discrete decides both the
        // refresh flag and the return value, so only discrete palettes report the scroll as
        // handled.
        newValue = (int) value;
        property.put(colorSlot, newValue);
        boolean b = isUnset();
        view.refresh(b);
        return b;
    }

    @Override
    public int getTitleRes() {
        return titleRes;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

}
