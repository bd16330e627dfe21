/*
 * Displays a plan on an Android view and turns touch, hover, wheel and zoom-button input into
 * calls on a PlanView and its controller. setPlan must run first, because it creates the PlanView
 * that the input and drawing methods use. A touch goes through the pinch detector (or zoom
 * buttons), then the tap detector, then the action switch in onTouchEvent, which presses, drags
 * and releases the controller's current tool in plan coordinates. Plan shift caused by pinch
 * zooming is collected in dragX and dragY and added to later drag and release positions. onDraw
 * paints either a cached snapshot or a full render through a lazily built drawer, then any
 * scribble stroke and the handle circles.
 */
package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.baas.tg302.R;
import com.ml.planik.android.BitmapCanvas;
import com.ml.planik.android.BitmapUtils;
import com.ml.planik.android.picker.launcher.PickerLauncher;
import com.ml.planik.command.AcceptCommand;
import com.ml.planik.command.ColorCommand;
import com.ml.planik.command.DragAction;
import com.ml.planik.command.PlanController;
import com.ml.planik.model.Composite;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Tool;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.IconCache;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.RotationCache;
import com.ml.planik.view.colorpicker.ColorPickerListener;
import com.ml.planik.view.colorpicker.ColorPickerPopup;
import com.ml.planik.view.DisplayMode.OutlineMode;
import com.ml.planik.view.draw.AnimatedView;
import com.ml.planik.view.filter.HitResult;

/**
 * Renders the plan.
 */
public final class DrawView extends View implements ZoomButtonsController.OnZoomListener, Canvas2.ActivityListener {

    /**
     * Zoom step for the zoom buttons: onZoom scales by 1.2 to zoom in and by 0.8 to zoom out.
     */
    private static final float ZOOMER_ZOOM = 0.2f;
    public final Activity activity;

    /**
     * Interaction modes passed to setMode; each one decides which handle circles are shown and
     * whether the current target is cleared.
     */
    public enum ToolMode {
        NONE,
        MOVE,
        ZOOM,
        SELECT_FINGER,
        CONTEXT_FINGER,
        SELECT_EDGE,
        EXIT,
    }

    /**
     * True from the start of a pinch until the next ACTION_UP or ACTION_CANCEL; while set, taps
     * are ignored and the drag tool is reinstalled when a finger lifts.
     */
    private boolean scaling = false;
    /**
     * Shared by every draw call; the scribble branch of onDraw sets its color, style and stroke
     * width without restoring them.
     */
    private final Paint paint = new Paint();

    public String text = "";

	private PlanView planView;
    private PlanController planController;
    private boolean stylusMode;

	/** Canvas for rendering. */
	private BitmapCanvas planDrawer;
	/** Canvas drawing cache. */
	private Bitmap cacheBitmap;
	/** Last cached width */
	private int cachedWidth;
	/** Last cached height */
	private int cachedHeight;

    /**
     * Screen point the current drag follows: set at ACTION_DOWN, moved by finger deltas on
     * ACTION_MOVE, and reset from the camera pan during a pinch.
     */
    private float focusX;
    private float focusY;
    /**
     * Id of the finger whose moves drive the drag; it is -1 after release, so findPointerIndex
     * finds no pointer and ACTION_MOVE returns early.
     */
    private int activePointerId;
    private float lastTouchX;
    private float lastTouchY;

	/**
	 * Freehand stroke in screen coordinates, built in onTouchEvent in scribble mode and emptied by
	 * clearScribble.
	 */
	private Path scribblePath = new Path();
	private float scribbleWidth;

    /**
     * Drag tool made on each ACTION_DOWN from the touch point relative to the camera pan; it
     * becomes the controller's tool on a plain press and again after a pinch.
     */
    com.ml.planik.command.Tool touchTarget;

    /**
     * Plan-space correction from pinch zooming, added to the positions passed to handleDrag and
     * handleTouch; cleared on release and when a stylus press picks an action.
     */
    private double dragX;
    private double dragY;

    /**
     * Moves the row of handle circles down by half of its value, both when drawing and when
     * hit-testing them.
     */
    private int toolbarOffset;
    private Bitmap circleBitmap;

    /**
     * Two handle circles; a position is a fraction of the view width, so 0.5 is the horizontal
     * centre.
     */
    private boolean[] handleActive = new boolean[2];
    private float[] handlePositions = new float[2];

    public ColorPickerPopup colorPicker;

    private ScaleGestureDetector scaleDetector;

    private GestureDetector gestureDetector;
    /**
     * Finger position relative to the camera pan at ACTION_DOWN; onScale adds it to the new pan to
     * keep focusX and focusY on the same spot of the moved view.
     */
    private float offsetY;
    private float offsetX;
    /**
     * Created only on devices without multitouch, where it takes the place of pinch zooming in
     * onTouchEvent.
     */
    private ZoomButtonsController zoomButtons;

    /** Plan name passed to the drawer. */
    private String planName;

	/**
	 * Sets up the pinch and tap detectors, the symbol icon scale and, without multitouch, zoom
	 * buttons; the context must be an Activity, since it is cast to one.
	 */
	public DrawView(Context context, AttributeSet attr) {
		super(context, attr);
        this.activity = (Activity) context;
        setFocusable(true);

        scribbleWidth = context.getResources().getDimension(R.dimen.scribble);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float lastFocusX;
            private float lastFocusY;
            private double startWorldX;
            private double startWorldY;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Plan point under the focus at the start; onScaleEnd compares it with the point
                // under the focus afterwards.
                Position center = planView.getProjection().screenToPlan(focusX, focusY);
                startWorldX = center.x;
                startWorldY = center.y;
                // Quick rendering keeps frames cheap while the zoom changes; the plan is marked
                // cacheable only when no tool is mid-operation.
                planView.setRenderMode(PlanView.RenderMode.QUICK);
                if (!planView.controller.hasPendingTool()) {
                    planView.cacheable = true;
                }
                scaling = true;

                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();

                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                Position newCenter = planView.getProjection().screenToPlan(focusX, focusY);
                // The shift of the plan point under the focus caused by the zoom goes into the
                // correction that ACTION_MOVE and ACTION_UP add to their plan positions.
                dragX += (startWorldX - newCenter.x);
                dragY += (startWorldY - newCenter.y);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Passes both the previous and the current focus, which are then advanced for the
                // next step.
                planView.zoomAround(detector.getScaleFactor(), lastFocusX, lastFocusY, detector.getFocusX(),
                        detector.getFocusY());
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                // The focus follows the camera pan plus the offset taken at ACTION_DOWN, so a drag
                // after the pinch continues from the moved view.
                focusX = (float) planView.camera.getPanX() + offsetX;
                focusY = (float) planView.camera.getPanY() + offsetY;
                refreshCanvas(false);
                return true;
            }
        });
        // Quick scale (double tap then drag) is turned off on API 19 and later, so only two-finger
        // pinches zoom.
        if (Build.VERSION.SDK_INT >= 19) {
            scaleDetector.setQuickScaleEnabled(false);
        }

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // if mode changed or still scaling
                if (scaling || planView.isSuspended() || planView.camera.isAnimating() || planView.camera.hasMoved()) {
                    return false;
                }
                float x = e.getX();
                float y = e.getY();
                // Outside stylus mode every event passes; in stylus mode a finger tap is consumed
                // without acting.
                if (isStylusEvent(e)) {
                    HitResult hit = planView.pick((int) x, (int) y, HitResult.PointerAction.CLICK, null);
                    // run target tool
                    if (!planView.controller.runTargetTool(hit)) {
                        // apply a click
                        if (colorPicker != null && colorPicker.isShowing()) {
                            colorPicker.dismiss();
                        }
                        planController.applyTarget(hit, false);
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press counts as a tap only when no tool is mid-operation; otherwise it
                // does nothing.
                if (!planController.hasPendingTool()) {
                    onSingleTapUp(e);
                }
            }
        });

        // symbol list render extra size
        IconCache.setScale(getResources().getDimensionPixelSize(R.dimen.symbollist_width));
        final PackageManager pm = context.getPackageManager();

        // Devices without multitouch get zoom buttons instead of pinch zoom.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
            zoomButtons = new ZoomButtonsController(this);
            zoomButtons.setOnZoomListener(this);
            zoomButtons.getZoomControls();
        }

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

    /**
     * Turns off each active handle whose circle contains the point, by comparing squared distance
     * with the squared half-width of the circle bitmap. With an 80 px bitmap the bound is 1600;
     * for a handle at 0.36 of a 1000 px width (x = 360), a touch at (370, centreY + 10) gives 100
     * + 100 = 200, so it is released.
     */
    private void releaseHandlesNear(float x, float y) {
        // Without the bitmap no handles are shown, so there is nothing to release.
        if (circleBitmap == null) {
            return;
        }
        int centreY = getHeight() / 2 + toolbarOffset / 2;
        int radius = circleBitmap.getWidth() / 2;
        radius *= radius;
        for (int i = 0; i < handleActive.length; i++) {
            if (handleActive[i]) {
                float leqx = x - handlePositions[i] * getWidth();
                float x2 = y - centreY;
                if (leqx * leqx + x2 * x2 < radius) {
                    handleActive[i] = false;
                }
            }
        }
    }

    /**
     * In stylus mode only stylus or eraser pointers count; in any other mode every event counts.
     */
    private boolean isStylusEvent(MotionEvent e) {
        if (!stylusMode) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 14) {
            return (e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ||
                    e.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER);
        } else {
            return e.getMetaState() == 512;
        }
    }

    private Toast toast;

    @Override
    public void clearScribble() {
        scribblePath.reset();
    }

    @Override
    public void showMessage(int resId, boolean longShow, String... params) {
        // Cancels the previous toast so a new message replaces it instead of waiting behind it.
        if (toast != null) {
            toast.cancel();
        }
        // Params fill the format arguments of the string resource; without them the resource text
        // is shown as is.
        if (params != null && params.length > 0) {
            toast = Toast.makeText(activity,
                    activity.getResources().getString(resId, (Object[]) params),
                    longShow ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(activity,
                    resId,
                    longShow ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Must run before the other methods, which use the PlanView built here; it draws in outline
     * mode, opens the selected level and resets the viewport.
     */
    public void setPlan(PlanController planController, Model model) {
        this.planController = planController;
        // use outline style
        planView = new PlanView(this, model, new OutlineMode());
        planView.setPlan(model.findSelectedLevel(), false);
        planView.setModel(planController);
        planView.resetViewport();
	}

    @Override
    public void setUnit(Model.Unit unit) {

    }

    /**
     * Stores the toolbar offset used to place handles, clears markers, then sets handles per mode:
     * none for NONE and EXIT, one centred handle for MOVE and SELECT_EDGE, and two at 0.36 and
     * 0.64 of the width for ZOOM. Every mode except NONE first applies a null target.
     */
    public void setMode(ToolMode mode, int toolbarOffset) {
        this.toolbarOffset = toolbarOffset;
        // cancel pending markers
        planView.clearMarker();
        switch (mode) {
            case NONE:
                handleActive[0] = handleActive[1] = false;
                break;
            case EXIT:
                planController.applyTarget((HitResult) null, false);
                handleActive[0] = handleActive[1] = false;
                break;
            case SELECT_EDGE:
                planController.applyTarget((HitResult) null, false);
                handleActive[0] = true;
                handleActive[1] = false;
                handlePositions[0] = 0.5f;
                planView.focusLongestEdge(toolbarOffset);
                break;
            case MOVE:
                // MOVE and ZOOM also run checkEmpty before the target is cleared.
                planController.checkEmpty();
                planController.applyTarget((HitResult) null, false);
                handleActive[0] = true;
                handleActive[1] = false;
                handlePositions[0] = 0.5f;
                break;
            case ZOOM:
                planController.checkEmpty();
                planController.applyTarget((HitResult) null, false);
                handleActive[0] = handleActive[1] = true;
                handlePositions[0] = 0.36f;
                handlePositions[1] = 0.64f;
                break;
        }
        // initialise handle
        if (!handleActive[0] && !handleActive[1]) {
            if (circleBitmap != null) {
                circleBitmap.recycle();
            }
            circleBitmap = null;
        } else if (circleBitmap == null) {
            int size = (int) getResources().getDimension(R.dimen.handle_size);
            circleBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.circle, size, size);
        }
        planView.refresh(true);
    }

    @Override
    public void onToolChanged(Tool object, boolean longPress) {

    }

    /**
     * Updates the drawing cache for the current render mode and redraws.
     *
     * @param enable whether to keep a drawing cache in cache mode
     */
    @Override
    public void refreshCanvas(boolean enable) {
        // CACHE snapshots the current drawing when enabled and records the size it covers, without
        // invalidating; QUICK drops any snapshot and redraws fully; SCRIBBLE keeps an existing
        // snapshot so the stroke is drawn over a frozen plan image.
        switch (planView.getRenderMode()) {
            case CACHE:
                cacheBitmap = null;
                setDrawingCacheEnabled(enable);
                if (enable) {
                    cacheBitmap = getDrawingCache();
                }
                // onDraw reuses the snapshot only while the view is no larger than these sizes.
                cachedWidth = getWidth();
                cachedHeight = getHeight();
                break;
            case QUICK:
                cacheBitmap = null;
                setDrawingCacheEnabled(false);
                invalidate();
                break;
            case SCRIBBLE:
                // The snapshot is taken at the first scribble refresh and reused for later
                // strokes.
                if (cacheBitmap == null) {
                    setDrawingCacheEnabled(true);
                    cacheBitmap = getDrawingCache();
                }
                invalidate();
                break;
        }

    }

    /**
     * Pushes display settings to the PlanView, sets stylus mode, and forces the drawer and every
     * level to rebuild on the next draw.
     */
    public void applySettings(boolean labelsEnabled, boolean shapesVisible, String mode, final String planName,
                              boolean gridVisible, boolean cutoutsVisible, boolean animationsEnabled) {
        planView.setLabelsEnabled(labelsEnabled);
        planView.setShapesVisible(shapesVisible);
        planView.setGridVisible(gridVisible);
        planView.setCutoutsVisible(cutoutsVisible);

        // Both stylus values enable stylus mode; any other value, null included, disables it.
        if ("stylus".equals(mode)) {
            stylusMode = true;
        } else if ("stylus_nohover".equals(mode)) {
            stylusMode = true;
        } else {
            stylusMode = false;
        }

        this.planName = planName;
        // clear drawer
        planDrawer = null;
        for (Level l : planView.model) {
            l.reset();
        }
        // Rotation handle size is 20 dp in stylus mode and 32 dp otherwise, converted to pixels;
        // at density 2 that is 40 or 64 px, and the plan padding below is half of it.
        RotationCache.scale = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, stylusMode ? 20 : 32, getResources().getDisplayMetrics());
        // no animations on stylus
        AnimatedView.animationsDisabled = !animationsEnabled || stylusMode;

        planView.setPadding(RotationCache.scale / 2);
    }

    /**
     * An image launches the separate picker; otherwise showOrHide shows or dismisses the popup,
     * which is created once and reused, so its listener keeps the controller passed on the first
     * call.
     */
    @Override
    public void showColorPicker(boolean showOrHide, int[] image, int currentValue, PlanController planController) {
        if (image != null) {
            PickerLauncher.launch(activity, image, currentValue, planController);
        } else if (showOrHide) {
            if (colorPicker == null) {
                colorPicker = new ColorPickerPopup(activity, this, new ColorPickerListener() {
                    @Override
                    public void handleFrame(double value) {
                        planController.handleFrame(value);
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling a color edit swaps in an accept tool whose press only
                        // refreshes the view.
                        if (planController.getTool() instanceof ColorCommand) {
                            planController.setTool(new AcceptCommand() {
                                @Override
                                public boolean onPress(PlanController c, Model e, Level l, PlanView projection, HitResult[] hits) {
                                    projection.refresh(true);
                                    return true;
                                }
                            });
                        }
                    }
                });
            }
            colorPicker.show(currentValue, 85, 0);
        } else {
            if (colorPicker != null && colorPicker.isShowing()) {
                colorPicker.dismiss();
            }
        }
    }

    @Override
    public PlanView getCanvas() {
        return planView;
    }

	/**
	 * Reads the stored capture scale, 150 when none has been saved; setCaptureScale writes the
	 * same key.
	 */
	public double getCaptureScale() {
		return PreferenceManager.getDefaultSharedPreferences(activity).getFloat("captureScale", 150f);
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Zoom buttons are hidden when the view leaves the window.
        if (zoomButtons != null) {
            zoomButtons.setVisible(false);
        }
    }

	/**
	 * Draws the snapshot when it exists, is not recycled and covers the current size; otherwise
	 * renders the plan through the drawer, built lazily and rebuilt after applySettings. The
	 * scribble stroke and handle circles are drawn on top in either case.
	 */
	@Override
	public void onDraw(Canvas canvas) {

        // cached recently
        if (cacheBitmap != null && cachedHeight >= getHeight()
                && cachedWidth >= getWidth() && !cacheBitmap.isRecycled()) {
            canvas.drawBitmap(cacheBitmap, 0, 0, paint);
        } else {
            if (planDrawer == null) {
                planDrawer = new BitmapCanvas(paint, null, activity, planName);
            }
            planDrawer.draw(canvas);
            planView.paint(planDrawer);
        }

        if(planView.getRenderMode() == PlanView.RenderMode.SCRIBBLE) {
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(scribbleWidth);
            canvas.drawPath(scribblePath, paint);
        }

        // draw indicators
        if(circleBitmap != null) {
            // Handles sit on one row at half the height plus half the toolbar offset, each centred
            // on its fraction of the width; with width 1000 and position 0.64 the centre x is 640.
            int offset = getHeight() / 2 + toolbarOffset / 2;
            int y = offset - circleBitmap.getHeight() / 2;
            for(int i=0; i < handleActive.length; i++) {
                if (handleActive[i]) {
                    canvas.drawBitmap(circleBitmap, handlePositions[i] * getWidth() - circleBitmap.getWidth() / 2, y, paint);
                }
            }
        }
	}

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0
                && event.getAction() == MotionEvent.ACTION_SCROLL) {
            // zoom on pointer
            float zoomChange = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (zoomChange > 3f) {
                zoomChange = 3f;
            }
            if (zoomChange < -3f) {
                zoomChange = -3f;
            }

            planView.zoomAround(1f + (zoomChange / 10), event.getX(), event.getY(), event.getX(), event.getY());
            planView.setRenderMode(PlanView.RenderMode.QUICK);
            // In QUICK mode refreshCanvas ignores its flag, dropping any snapshot and redrawing.
            refreshCanvas(true);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // return quick
        if (planView.controller.hasPendingTool()){
            return true;
        }
        // pointer at the origin clears the hover target
        if(event.getX() < 1 && event.getY() < 1) {
            planView.setHoverTarget((Tool)null);
            return true;
        }
        // skip for composites
        if(planView.getSelectedTool() instanceof Composite) {
            return true;
        }
        switch(event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE:
                // update the hover target under the pointer
                HitResult hit = planView.pick((int)event.getX(), (int)event.getY(), HitResult.PointerAction.MOVE, null);
                // A miss clears the highlight.
                planView.setHoverTarget(hit != null ? hit.scope : null);
                break;
        }
        return true;
    }


    /**
     * When false, onTouchEvent returns false at once, so this view does not consume touches.
     */
    private boolean inputEnabled = true;

    @Override
	public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled) {
            return false;
        }
        if(zoomButtons != null) {  // zoom buttons instead of pinch zoom
            zoomButtons.setVisible(true);
        } else {
            // pinch zoom
            try {
                // Any exception from the pinch detector is swallowed and handling goes on with the
                // tap detector.
                scaleDetector.onTouchEvent(event);
            } catch (Exception e){
                // ignored
            }
        }
        // taps and long presses
        gestureDetector.onTouchEvent(event);

		// get action
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: {
                // Release ends tracking; the plan point under the finger plus the pinch correction
                // is sent as the final touch, or the origin plus correction when there is no
                // projection.
                activePointerId = -1;
                Position pan;
                if (planView.getProjection() == null) {
                    pan = new Position(0, 0);
                } else {
                    pan = planView.getProjection().pointAt(event.getX(), event.getY());
                }
                planView.controller.handleTouch(pan.x + dragX, pan.y + dragY);
                dragX = dragY = 0;
                scaling = false;
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // Asks the parent views not to intercept the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);

                final float x = event.getX();
                final float y = event.getY();

                // A finger landing on a handle removes that handle.
                releaseHandlesNear(x, y);

                touchTarget = new DragAction((int)x - (int) planView.camera.getPanX(), (int)y - (int) planView.camera.getPanY());

                focusX = lastTouchX = x;
                focusY = lastTouchY = y;
                offsetX = (float) (x - planView.camera.getPanX());
                offsetY = (float) (y - planView.camera.getPanY());

                // With no tool in progress, a stylus press on the selected item installs the first
                // action it offers, otherwise the plain drag tool is installed. With a tool in
                // progress, a press and a first drag at the same point go straight to it.
                boolean changeToTarget = true;
                if (!planView.controller.hasPendingTool()) {
                    if (isStylusEvent(event) && planView.getSelectedTool() != null) {
                        // press on the hovered item
                        HitResult target = planView.pick((int) x, (int) y, HitResult.PointerAction.PRESS, planView.getSelectedTool());
                        if (target != null && !scaling && target.actions.length > 0 && target.actions[0] != null) {
                            planView.controller.setTool(target.actions[0]);
                            changeToTarget = false;
                            dragX = dragY = 0;
                        }
                    }
                } else {
                    // Skipped during a pinch or when there is no projection.
                    if (planView.getProjection() != null && !scaleDetector.isInProgress()) {
                        Position pw = planView.getProjection().screenToPlan(event.getX(), event.getY());
                        planView.controller.handlePress(pw.x, pw.y, (int) event.getX(), (int) event.getY());
                        // Recomputed after handlePress, so the drag uses the projection as it
                        // stands after the press.
                        pw = planView.getProjection().screenToPlan(event.getX(), event.getY());
                        planView.controller.handleDrag(pw.x, pw.y, (int) event.getX(), (int) event.getY());
                    }
                    changeToTarget = false;
                }
                if (changeToTarget) {
                    // drag from the current finger position
                    planView.controller.setTool(touchTarget);
                }
                activePointerId = event.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // After release the id is -1, so no pointer matches and the move is ignored.
                final int pointerIndex =
                        event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    return true;
                }

                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                // Deltas are skipped during a pinch, but lastTouch still advances below so the
                // next delta does not jump.
                if (!scaleDetector.isInProgress()) {
                    // calculate displacement.
                    final float dx = x - lastTouchX;
                    final float dy = y - lastTouchY;
                    focusX += dx;
                    focusY += dy;
                    // pass to plan
                    if (event.getPointerCount() == 1) {
                        if (planView.getProjection() != null) {
                            double screenX = focusX;
                            double screenY = focusY + planView.camera.getAnimatedOffset();
                            Position pw = planView.getProjection().pointAt(screenX, screenY);
                            planView.controller.handleDrag(pw.x + dragX, pw.y + dragY, (int) screenX, (int) screenY);
                        }
                    } else {
                        planView.camera.setPan(planView.camera.getPanX() + dx, planView.camera.getPanY() + dy);
                        refreshCanvas(false);
                    }
                }

                lastTouchX = x;
                lastTouchY = y;
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger landing on a handle removes it too.
                releaseHandlesNear(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // Pick a new pointer to pick up the slack.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = event.getX(newPointerIndex);
                    lastTouchY = event.getY(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);
                }
                // restore the drag tool after scaling
                if (scaling && !planView.controller.hasPendingTool()) {
                    planView.controller.setTool(touchTarget);
                }
                break;
            }

		}


        // In scribble mode each DOWN and MOVE outside a pinch adds the touch point to the stroke;
        // the first point also starts the path, so its first segment has zero length.
        if(planView.getRenderMode() == PlanView.RenderMode.SCRIBBLE &&
                !scaleDetector.isInProgress() &&
                ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN ||
                 (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)){
            if(scribblePath.isEmpty()) {
                scribblePath.moveTo(event.getX(), event.getY());
            }
            scribblePath.lineTo(event.getX(), event.getY());
            refreshCanvas(false);
        }

        return true;
    }

    /**
     * Stores the capture scale under the key getCaptureScale reads; commit writes it
     * synchronously.
     */
    public void setCaptureScale(double captureScale) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        edit.putFloat("captureScale", (float) captureScale);
        edit.commit();
    }

    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }


        @Override
    public void onZoom(boolean zoomIn) {
        // set proper draw mode
        planView.zoomAround(zoomIn ? 1f + ZOOMER_ZOOM : 1f - ZOOMER_ZOOM, -1f, -1f, -1f, -1f);
        planView.setRenderMode(PlanView.RenderMode.QUICK);
        planView.refresh(true);
        planView.setRenderMode(PlanView.RenderMode.CACHE);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

}
