/*
 * A pointer command that calibrates a background image. onPress puts a horizontal marker dimension
 * across the image and installs a SideHandleView hover target for it. It also returns a hit result
 * whose ScaleTarget reports the scaled length and whose accept command asks the user to confirm.
 * Dragging picks a WallSegment end of the marker and moves it, and scrolling sets scaleFactor from
 * the entered length against the marker length. onUpdate removes the marker and resizes the image
 * by scaleFactor. The view, plan, scaleLine and handler fields are set only in onPress, so the
 * other callbacks rely on it having run first.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallSegment;
import com.ml.planik.furniture.ImageSymbol;
import com.ml.planik.platform.DialogService.ResultCallback;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.filter.HitResult.HitType;
import com.ml.planik.view.hover.HoverView;
import com.ml.planik.view.draw.SideHandleView;
import com.ml.planik.view.draw.SideHandleView.HandleSide;
import com.ml.planik.view.DisplayMode.OutlineMode;
import com.ml.planik.view.overlay.Overlay;

import java.util.List;

/**
 * Sets background image scale to match physical units. 
 * The user adjusts a reference line over the image and enters its real length.
 *
 */
public final class BackgroundScaleCommand extends PointerCommand {
    /**
     * The image being calibrated. Its position and size place the marker, and onUpdate resizes it.
     */
    private final ImageSymbol editor;
    /**
     * Captured from controller.canRedo() in onPress; onUpdate calls controller.redo() only when
     * it is true.
     */
    private boolean started;
    /**
     * Marker dimension added to the level by addScaleMarker and removed again in onUpdate.
     */
    private Dimension scaleLine;
    /**
     * Ratio applied to the image size. It is reset to 1 in onPress and resetCursor and set by
     * onScroll. Example: an entered 200 against a marker length of 10000 gives previousScale 100
     * and a factor of 2.
     */
    private double scaleFactor;
    private PlanView view;
    private SideHandleView handler;
    /**
     * Snapshot of the dragged segment taken when a handle drag starts. It is handed back to
     * onPointer at drag end.
     */
    private WallSegment.EdgeIntersections dragStart;
    private Level plan;
    /**
     * Offsets from the pointer to the segment at drag start, so the segment keeps its distance
     * from the pointer instead of jumping onto it.
     */
    private double dragOffsetY;
    private double dragOffsetX;
    /**
     * Segment picked by onDrag. A non-null value means a handle drag is in progress, and onClick
     * clears it.
     */
    private WallSegment dragged;
    /**
     * Square root of the marker length when it was last scrolled or confirmed. fillToolbar
     * compares against it to skip the confirmation when nothing changed.
     */
    private double previousScale;

    public BackgroundScaleCommand(ImageSymbol editor) {
        this.editor = editor;
    }

    /**
     * Minimal target for the hit result built in onPress. Most methods return fixed values or do
     * nothing, and getValueAt reports the scaled marker length. createView throws
     * IllegalStateException, so this target cannot be given a view.
     */
    private class ScaleTarget implements com.ml.planik.model.Tool, com.ml.planik.model.Shape {

        @Override
        public com.ml.planik.model.Shape.LockState getState(int action) {
            return com.ml.planik.model.Shape.LockState.OK;
        }

        @Override
        public boolean isCancellable() {
            return false;
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public boolean allowsZero(int index) {
            return false;
        }

        @Override
        public Model.Unit getDimensionUnit(int index) {
            return null;
        }

        @Override
        public com.ml.planik.model.Shape.Renderer createView(Model facade, Preferences origin, int trigger) {
            throw new IllegalStateException();
        }

        @Override
        public int countItems() {
            return -1;
        }

        @Override
        public void attachTo(Level level, com.ml.planik.model.Tool.ToolAction action) {
        }

        @Override
        public boolean isMergeableWith(com.ml.planik.model.Tool other) {
            return false;
        }

        @Override
        public void dragTo(double x, double y) {
        }

        @Override
        public Dimension[] getSelectedItems(Model facade, Level plan) {
            return null;
        }

        @Override
        public double getValueAt(int action) {
            // Uses the square root of the marker length, as onScroll and fillToolbar do, times
            // scaleFactor. A length of 10000 with factor 2 gives 200.
            return scaleFactor * Math.sqrt(scaleLine.getLength());
        }

        @Override
        public void begin(Model facade, Level level, Viewport viewport, org.apache.commons.collections.primitives.ArrayDoubleList selector) {
        }

        @Override
        public int getDimensionCount() {
            return 1;
        }

        @Override
        public void put(int index, int action) {
        }

        @Override
        public List<Overlay> listHandles(Model facade, Level level, double scale) {
            return null;
        }

        @Override
        public OpeningView[] getPanels() {
            return null;
        }

        @Override
        public ColorPalette getHandle(int value) {
            return ColorPalette.NONE;
        }

        @Override
        public int get(int i) {
            return 0;
        }

        @Override
        public Tool getEditTool(com.ml.planik.model.Shape base, int index) {
            return null;
        }

        @Override
        public HitResult getStyle2() {
            return null;
        }
    }

    /**
     * Centres a horizontal marker on the image position, 80% of the image width long. Example:
     * width 500 at x 100 spans x -100 to 300 at the image's y. It needs plan and view, so it only
     * works after onPress has stored them.
     */
    private void addScaleMarker() {
        double x = editor.getX();
        double y = editor.getY();
        double halfLength = 0.4*editor.getWidth();
        // The arrow size follows the larger image side divided by 30 and truncated. A 600 by 450
        // image gives 20.
        int arrow = (int) (Math.max(editor.getWidth(), editor.getHeight()) / 30);
        scaleLine = new Dimension(
                0,
                x - halfLength, y, x + halfLength, y,
                null,
                null,
                new Dimension.Formatter() {

                    @Override
                    public String formatText(Model.Unit unit, double value) {
                        return unit.formatWhole(scaleFactor*value);
                    }

                    @Override
                    public double convert(double value) {
                        return scaleFactor * value;
                    }

                    @Override
                    public double getLabelOffset() {
                        return 0;
                    }

                    @Override
            public double getLabelSpacing() {
                return 0;
            }

                }, Dimension.Kind.MARKER, arrow);
        // Added to the level stored in onPress. onUpdate removes it from the level it receives.
        plan.dimensions.add(scaleLine);

        view.showPreview(editor.area, 0);
        view.refresh(false);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_calibrate;
    }

    @Override
    public Tool.Outcome onPress(Model model, Level level, PlanView view, PlanController controller, HitResult target) {
        // This overload always reports the press as handled but not finished, and changes nothing.
        return Tool.Outcome.NOTFINISHED_HANDLED;
    }

    @Override
    public void onUpdate(Level level, PlanController controller) {
        // The marker is removed before the image is resized. Width and height are both multiplied
        // by scaleFactor, so 400 by 300 with factor 2 becomes 800 by 600. invalidate and
        // updateGeometry then run on the resized image.
        level.dimensions.remove(scaleLine);
        editor.setSize(editor.getWidth() * scaleFactor, editor.getHeight() * scaleFactor);
        editor.invalidate();
        editor.updateGeometry();
        view.setHoverTarget((HoverView) null);
        if (started) controller.redo();

    }

    @Override
    public boolean isActive() {
          return false;
    }

    @Override
    public boolean onKey(int event) {
        return true;
    }

    @Override
    public boolean onEvent(Tool.Trigger type) {
        return true;
    }

    @Override
    public boolean resetCursor(PlanController controller) {
        // Puts the factor back to 1 and clears the selection with a null target.
        scaleFactor = 1;
        controller.applyTarget((HitResult) null, true);
        return true;
    }

    @Override
    public boolean onClick(PlanController controller, Model model, Level level, PlanView view,
            double modelX, double modelY) {
        // Every click turns camera movement off and clears the handle side. A click that ends a
        // handle drag clears dragged and returns false; other clicks go to PointerCommand.
        view.moveCamera(false, false);
        handler.resetSide();
        if ( dragged == null ) {
            return super.onClick(controller, model, level, view, modelX, modelY);
        }
        dragged = null;
        return false;
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level level, final PlanView view,
            final HitResult[] t) {
        // Stores the view and level for the later callbacks and for addScaleMarker, which uses
        // both.
        this.view = view;
        this.plan = level;
        scaleFactor = 1d;
        // The accept command's press only updates resources for the controller. Its toolbar step
        // may stop and ask the user to confirm first.
        t[0] = new HitResult(0, HitType.BACKGROUND, new ScaleTarget(), new AcceptCommand() {
            @Override
            public boolean onPress(PlanController controller, Model model, Level level, PlanView view,
                    HitResult[] t) {
                Platform.resources.updateFor(controller);
                return true;
            }

            @Override
            public boolean fillToolbar(PlanController controller, HitResult[] target2) {
                // Skips the dialog when the root of the marker length is near previousScale.
                // Otherwise it shows the message and returns false while the answer is pending.
                // Yes stores the new root and updates resources; no or cancel sets controller mode
                // 0.
                final double scale = Math.sqrt(scaleLine.getLength());
                if (GeometryUtils.isNearZero(scale - previousScale))
                    return true;

                Platform.textCodec.showMessage(
                        R.string.command_background_scale_warn_message,
                        R.string.command_background_scale_warn_no,
                        R.string.command_background_scale_warn_yes, 
                        new ResultCallback<Boolean>() {
                            
                            @Override
                            public void onResult(Boolean result) {
                                if (result) {
                                    previousScale = scale;
                                    Platform.resources.updateFor(controller);
                                } else
                                    this.onCancel();                                              
                            }
                            
                            @Override
                            public void onCancel() {
                                controller.setMode(0);
                            }
                        });
                return false;
            }
        });
        // The marker has to exist before SideHandleView is built, because scaleLine is passed to
        // it.
        addScaleMarker();
        view.setHoverTarget(handler = new SideHandleView(
                model, view, editor, scaleLine, new OutlineMode()));
        view.showPreview(editor.area, 0);
        started = controller.canRedo();
        return false;
    }

    @Override
    public boolean onDrag(Model model, Level level, PlanView view,
            double modelX, double modelY, int screenX, int screenY) {
        // The local handler shadows the field, so the field is reached through this. A WallSegment
        // hit starts a handle drag: the side comes from which end was hit, camera moves are
        // enabled, and the snapshot and offsets are recorded. Any other hit clears the drag state
        // and goes to PointerCommand.
        HitResult handler = view.pick(screenX, screenY, HitResult.PointerAction.PRESS, null);
        if (handler != null && handler.scope instanceof WallSegment) {
            dragged = (WallSegment) handler.scope;
            this.handler.setSide(dragged.isFirstEnd ? HandleSide.LEFT : HandleSide.RIGHT);
            view.moveCamera(true, false);
            dragStart = new WallSegment.EdgeIntersections(dragged);
            dragOffsetX = dragged.getX() - modelX;
            dragOffsetY = dragged.getY() - modelY;
            return false;
        }
        dragged = null;
        dragStart = null;
        return super.onDrag(model, level, view, modelX, modelY, screenX, screenY);
    }

    @Override
    public boolean onScroll(Model model, Level level, PlanView view, PlanController controller, double unit) {
        // The argument is divided by the root of the current marker length. Example: 300 against
        // length 22500 gives previousScale 150 and factor 2. The refresh then redraws the label
        // through the formatter.
        previousScale = Math.sqrt(scaleLine.getLength());
        scaleFactor = unit / previousScale;
        view.refresh(false);
        return false;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_background_scale;
    }

      @Override
      public boolean onDragEnd(Model model, Level level, PlanView view,
              double modelX, double modelY, int screenX, int screenY) {
          // Moves the picked segment to the pointer plus the stored offset, using the start
          // snapshot. dragged stays set until the next click or a drag that misses a segment.
          if (dragged != null) {
              dragged.onPointer(dragStart, dragOffsetX + modelX, modelY + dragOffsetY);
              view.refresh(false);
              return false;
          }
          return super.onDragEnd(model, level, view, modelX, modelY, screenX, screenY);
      }

    @Override
    public HitType[] getHandles() {
        // Only dimension points are offered as handles, which are the marker's ends.
        return new HitType[] { HitType.DIM_POINT };
    }
}
