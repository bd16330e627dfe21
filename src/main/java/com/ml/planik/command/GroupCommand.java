/*
 * Builds a symbol group interactively. onPress uses the starting symbol as the group if it already
 * is one, or wraps it in a new SymbolGroup. It then selects a GROUPING hit result with two
 * actions: confirm, which selects the group, and add-area, which toggles a rectangle mode. Outside
 * that mode, a pressed movable symbol is placed into the group, or passed to snapToRoom if it is
 * already a member. In area mode, drags record screen corners and the next click adds the symbols
 * the rectangle selects. onUpdate deletes empty groups and ungroups groups that have a single
 * member.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.NullElement;
import com.ml.planik.furniture.Shape;
import com.ml.planik.furniture.SymbolGroup;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.filter.HitResult.HitType;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups symbols into a single group symbol.
 */
public final class GroupCommand extends PointerCommand {
    /**
     * Starting symbol. onPress uses it directly when it already is a SymbolGroup.
     */
    private final Shape symbol;
    /**
     * Group being built. It is set in onPress and set to null when onUpdate breaks that group up;
     * the confirm action then selects nothing.
     */
    private SymbolGroup groupItem;
    /**
     * While true, drags define a selection rectangle, getHandles offers only NOTHING, and draw
     * paints the rectangle.
     */
    private boolean inAreaMode = false;

    private final com.ml.planik.model.Tool noopTarget = new NullElement() {};
    
    public GroupCommand(final Shape symbol) {
        this.symbol = symbol;
    }

    private final Tool confirmAction = new AcceptCommand() {

        @Override
        public boolean onPress(PlanController controller, Model model,
                Level level, PlanView view, HitResult[] t) {
            controller.applyTarget(groupItem == null ? null :
                    HitResult.forFurniture(groupItem, 0), true);
            return true;
        }
    };

    /**
     * Screen-pixel corners of the selection rectangle. When area mode starts, startX and endX are
     * set to Integer.MAX_VALUE.
     */
    private int startX, startY;
    private int endX, endY;

    private final Tool addAreaAction = new AcceptCommand() {

        @Override
        public int getIconRes() {
            return R.drawable.ic_action_select_add;
        }

        @Override
        public boolean fillToolbar(PlanController controller, HitResult[] target) {
            // Each tap toggles area mode, resets the corners when entering it, and puts a fresh
            // GROUPING target with both actions into target[0].
            inAreaMode = !inAreaMode;
            if (inAreaMode)
                startX = endX = Integer.MAX_VALUE;
            target[0] = HitResult.forType(HitType.GROUPING, new NullElement(), confirmAction, addAreaAction);
            return false;
        }

        @Override
        public int getTitleRes() {
            return R.string.command_stuff_symbolgroup_area_add;
        }

        @Override
        public boolean isChecked() {
            return inAreaMode;
        }
    };

    /**
     * Builds a model-space box from the two screen corners. Only symbols that are movable, not
     * resizable and not yet in the group qualify. Example: start (300,50) and end (100,200) is a
     * crossing drag, so every qualifying symbol whose area intersects the box is chosen. The
     * symbols are placed into the group in a second pass, after the loop over level.items has
     * finished.
     */
    private void selectInRect(Viewport viewport, Level level) {
        BoundingBox rr = new BoundingBox();
        rr.includeWallPoint(viewport.toModelScratch(startX, startY));
        rr.includeWallPoint(viewport.toModelScratch(endX, endY));
        // Dragging right to left selects crossed symbols, otherwise only enclosed ones
        boolean crossing = startX > endX;

        List<Shape> selected = new ArrayList<Shape>();
        for (Shape shape : level.items.all()) {
            if (shape.isResizable() || !shape.isMovable())
                continue;

            if (!groupItem.contains(shape) && 
                    ((crossing && rr.intersectsBox(shape.area)) 
                            || (!crossing && shape.area.containsBox(rr)))) {
                selected.add(shape);
            }
        }

        for (Shape sym : selected) {
            FurniturePlaceTool.placeOnLevel(sym, groupItem);
        }
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_group;
    }

    @Override
    public Tool.Outcome onPress(Model model, Level level, PlanView view, PlanController controller, HitResult t) {
        // A hit on a connector resolves to its shape. The group itself, non-movable shapes and
        // non-shape hits are ignored. The result is always handled but not finished.
        if (t != null) {
            Shape f = null;
            if (t.scope instanceof Shape)
                f = (Shape) t.scope;
            else if (t.scope instanceof Shape.Connector)
                f = ((Shape.Connector) t.scope).getShape();
            if (f != null && f != groupItem && f.isMovable()) {
                if (groupItem.contains(f)) 
                    FurniturePlaceTool.snapToRoom(f, level);
                else
                    FurniturePlaceTool.placeOnLevel(f, groupItem);
            }
        }

        return Tool.Outcome.NOTFINISHED_HANDLED;
    }

    /**
     * Each resizable shape is cast to SymbolGroup, so only groups may report resizable here.
     * Groups are gathered first and removed afterwards: a group with no members is deleted, a
     * group with one member is ungrouped, and groupItem is cleared if it was one of them.
     */
    @Override
    public void onUpdate(Level level, PlanController controller) {
        // Break down incomplete groups
        List<SymbolGroup> deleted = new ArrayList<SymbolGroup>();
        for (Shape shape : level.items.all()) {
            if (shape.isResizable()) {
                SymbolGroup group = (SymbolGroup) shape;
                if (group.getSymbolCount() < 2) {
                    deleted.add(group);
                }
            }
        }
        for (SymbolGroup symbol : deleted) {
            switch (symbol.getSymbolCount()) {
            case 0:
                DeleteFurnitureCommand.deleteFurniture(symbol, level);
                if (groupItem == symbol) groupItem = null;
                break;
            case 1:
                UngroupCommand.ungroupSymbol(level, symbol);
                if (groupItem == symbol) groupItem = null;
                break;
            }
        }
    }

    @Override
    public boolean onClick(PlanController controller, Model model, Level level, PlanView view,
            double modelX, double modelY) {
        // The click ends area mode, selects the GROUPING target again and adds the symbols inside
        // the rectangle from the last recorded corners.
        if (inAreaMode) {
            inAreaMode = false;
            controller.selectTarget(HitResult.forType(HitType.GROUPING, new NullElement(), confirmAction, addAreaAction));
            selectInRect(view.getProjection(), level);
            view.refresh(false);
            return false;
        }
        return super.onClick(controller, model, level, view, modelX, modelY);
    }

    @Override
    public boolean onPress(PlanController controller, Model model,
            Level level, PlanView view, HitResult[] t) {
        groupItem = symbol instanceof SymbolGroup ? (SymbolGroup)symbol : new SymbolGroup(symbol, level);

        t[0] = HitResult.forType(HitType.GROUPING, new NullElement(), confirmAction, addAreaAction);
        view.refresh(false);
        return false;
    }
    
    @Override
    public boolean onDrag(Model model, Level level, PlanView view,
            double modelX, double modelY, int screenX, int screenY) {
        if (inAreaMode) {
            // In area mode a drag fixes the start corner; onDragEnd tracks the opposite corner.
            startX = screenX; startY = screenY;
            return false;
        }
        return super.onDrag(model, level, view, modelX, modelY, screenX, screenY);
    }

    @Override
    public boolean draw(Canvas2 canvas, Viewport viewport, DisplayMode mode) {
        // The group outline is drawn whenever a group exists, in or out of area mode.
        if (groupItem != null)
            groupItem.drawOutline(canvas, viewport);
        if (this.inAreaMode) {
            // The rectangle is in screen pixels: the plan view's save under the plan is restored,
            // as returning false tells the plan view.
            canvas.restore();
            canvas.save();
            canvas.setDash(1.0F, false, new float[]{7.0F, 7.0F});
            // Drawn from the smaller corner with absolute sizes, so a drag in any direction gives
            // the same box. Start (300,50) and end (100,200) draws at (100,50), 200 wide and 150
            // high.
            canvas.drawRect(Math.min(startX, endX), Math.min(startY, endY),
                    Math.abs( endX - startX), Math.abs(endY - startY), false);
            canvas.restore();
            return false;
        }
        return true;
    }

    @Override
    public int getTitleRes() { return R.string.command_symbol_group; }

    @Override
    public boolean isLocked() {
        return true;
    }

    static final HitResult.ItemFilter identityPicker = new HitResult.ItemFilter() {

        @Override
        public Shape resolve(final Shape s) {
            return s;
        }
    };

    /**
     * Normally furniture and its edges can be picked. Area mode offers only NOTHING, so presses
     * pick no symbol.
     */
    private static final HitType[] selectFurnitureTypes = new HitType[] {HitType.FURNITURE, HitType.FURNITURE_EDGE };
    private static final HitType[] selectNothingTypes = new HitType[] {HitType.NOTHING };

    @Override
    public boolean onDragEnd(Model model, Level level, PlanView view,
            double modelX, double modelY, int screenX, int screenY) {
        if ( inAreaMode ) {
            // Each drag end moves the opposite corner and redraws the rectangle.
            endX = screenX; endY = screenY; 
            view.refresh(false);
            return false;
        }
        return super.onDragEnd(model, level, view, modelX, modelY, screenX, screenY);
    }

    @Override
    public HitType[] getHandles() {
        return inAreaMode ? selectNothingTypes : selectFurnitureTypes;
    }

    /**
     * Picked symbols are used as they are
     */
    @Override
    public HitResult.ItemFilter getHandleKind() {
        return identityPicker;
    }
}
