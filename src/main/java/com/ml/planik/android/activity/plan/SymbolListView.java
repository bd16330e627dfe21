/*
 * List of symbols that can be put on the plan, placed inside a SlidingContainer. Each touch
 * gesture is classified once it moves far enough. A vertical move scrolls the list. A move to the
 * right slides the container out through setOffset and startSlide. A move to the left drags the
 * touched symbol, and once the finger leaves the list's left edge it is dropped onto the plan. The
 * list then hides, and later moves and the release are passed to the PlanController as canvas
 * touches in plan coordinates from updateTouchPoint. A tap with no gesture chosen selects the
 * symbol through the GestureDetector.
 */
package com.ml.planik.android.activity.plan;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.command.PlanController;
import com.ml.planik.model.Position;
import com.ml.planik.view.symbol.SymbolItem;

/**
 * List of symbols to add to plan. Supports dragging and tapping to add.
 */
public final class SymbolListView extends ListView implements AbsListView.RecyclerListener {
    /**
     * Chosen once per gesture on the first move past the slop; null means not decided yet.
     */
    private enum TouchMode {
        SCROLL, // vertical scrolls the list
        DRAG, // horizontal to the left puts symbols on canvas
        HIDE
        // horizontal to the right slides the list out
    }

    /** Controller of the plan, null means not bound. */
    private PlanController planController;
    private final Context context;
    private SlidingContainer slidingContainer;
    private TouchMode dragMode;
    /** Position where drag started. */
    private float downX, downY;
    /**
     * Y position held for the list while a horizontal mode is active; -1 means the real Y is
     * passed through.
     */
    private float lastY;
    /** Item under the last touch. */
    private SymbolItem touchedItem;
    private float density;
    private final int[] screenLocation = new int[2];
    /**
     * Touch position relative to the plan canvas in pixels; planX and planY are the same point in
     * model units.
     */
    private int touchX, touchY;
    private double planX, planY;

    /** Whether list is in touch. */
    private boolean touching = false;

    private final GestureDetector gestureDetector;

    public SymbolListView(Context context) {
        this(context, null);
    }

    public SymbolListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SymbolListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        density = getResources().getDisplayMetrics().density;
        setRecyclerListener(this);

        // Only gets events while no mode is chosen, so a tap counts only if the finger never moved
        // past the slop.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (touchedItem == null) {
                    return false;
                }
                // items disabled in preferences only show a hint
                if (touchedItem.name != null && !PreferenceManager.getDefaultSharedPreferences(SymbolListView.this.context).getBoolean(touchedItem.name, true)) {
                    Toast.makeText(SymbolListView.this.context, touchedItem.sectionId, Toast.LENGTH_LONG).show();
                }
                else if (!touchedItem.onSelect(planController)) {
                    Toast.makeText(context, R.string.symbol_category_help_drag, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    /**
     * Converts a list-relative event into canvas pixels by adding the list's screen position and
     * subtracting the canvas's. For example, list at x 900, canvas at x 100 and an event at x -20
     * give touchX 780. The point is then mapped to model coordinates.
     */
    private void updateTouchPoint(MotionEvent event) {
        if (planController == null) {
            return;
        }
        ((View) planController.getCanvasHolder()).getLocationOnScreen(screenLocation);
        int originX = screenLocation[0];
        int originY = screenLocation[1];

        getLocationOnScreen(screenLocation);
        touchX = screenLocation[0] - originX + (int) event.getX();
        touchY = screenLocation[1] - originY + (int) event.getY();

        Position touchPoint = planController.getCanvasHolder().getCanvas().getTransform().screenToModel(touchX, touchY);
        planX = touchPoint.x;
        planY = touchPoint.y;
    }

    /**
     * Must run before any touch, since onTouchEvent reads slidingContainer without a null check.
     */
    public void bind(PlanController planController, SlidingContainer container, ToolbarCategoryController controller) {
        this.planController = planController;
        slidingContainer = container;
        setAdapter(controller.createAdapter(tagListener, scrollListener, container));
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        ((ImageView) view.findViewById(R.id.symbol_row_icon)).setImageBitmap(null);
    }

    /**
     * Passed to the adapter for its rows. It records the touched row's item and returns false so
     * normal handling continues.
     */
    private OnTouchListener tagListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touchedItem = (SymbolItem) v.getTag();
            return false;
        }
    };

    /**
     * On a category change the list goes back to its first row.
     */
    private ToolbarCategoryController.ChangeListener scrollListener = new ToolbarCategoryController.ChangeListener() {
        @Override
        public void onChange() {
            setSelection(0);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches are swallowed while the container animates.
        if (slidingContainer.isAnimating()) {
            return true;
        }
        // put on canvas instead if hiding
        boolean handleAsCanvas = !slidingContainer.isContentVisible() && planController != null && planController.getCanvasHolder() instanceof View;
        switch (event.getActionMasked()) {
            // A new gesture resets the mode and the held Y, and records the start point for the
            // slop test.
            case MotionEvent.ACTION_DOWN:
                dragMode = null;
                touching = true;
                updateTouchPoint(event);
                downX = event.getX();
                downY = event.getY();
                lastY = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // After a drop, moves go to the plan as drags instead of the list.
                if (handleAsCanvas) {
                    updateTouchPoint(event);
                    planController.handleDrag(planX, planY, touchX, touchY);
                    return true;
                }
                if (touching) {
                    if (dragMode == null) {
                        // If the container is already partly slid out, any move continues sliding.
                        // downX is not reset, so the offset counts from the original touch.
                        if (slidingContainer.isScrolled()) {
                            dragMode = TouchMode.HIDE;
                            lastY = event.getY();
                        }
                        else {
                            float dx = (event.getX() - downX) * density;
                            float dy = (event.getY() - downY) * density;
                            // The distance is scaled by density but compared with one sixth of the
                            // list width in pixels. For example, width 300 gives slop 50. A move
                            // of dx -30, dy 5 at density 2 gives -60 and 10, which is past the
                            // slop, mostly horizontal and below -50, so DRAG. A diagonal move such
                            // as 40 and 35 passes the slop but picks no mode yet.
                            int slop = getWidth() / 6;
                            if (dx * dx + dy * dy > slop * slop) {
                                if (Math.abs(dy) > Math.abs(dx)) {
                                    dragMode = TouchMode.SCROLL;
                                }
                                else if (dx > slop) {
                                    dragMode = TouchMode.HIDE;
                                    lastY = event.getY();
                                    // reference point to avoid jumps
                                    downX = event.getX();
                                    downY = event.getY();
                                }
                                else if (dx < -slop) {
                                    dragMode = TouchMode.DRAG;
                                    lastY = event.getY();
                                }
                            }
                        }
                    }
                    if (dragMode == TouchMode.HIDE) {
                        // The offset follows the finger from the reference point; setOffset keeps
                        // it from going below 0.
                        slidingContainer.setOffset((int) (event.getX() - downX));
                    }
                    // The drop happens only once the finger has left the list across its left edge
                    // (x < 0).
                    if (dragMode == TouchMode.DRAG && touchedItem != null && event.getX() < 0) {
                        // items disabled in preferences can't be dragged, only show a hint
                        if (touchedItem.name != null
                                && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(touchedItem.name,
                                true)) {
                            // Clearing touching stops further drops until the next down.
                            touching = false;
                            Toast.makeText(context, touchedItem.sectionId, Toast.LENGTH_LONG).show();
                        }

                        // drop the item onto the plan
                        if (touching) {
                            // If the item refuses a drop, it is forgotten and a hint to tap it is
                            // shown. Otherwise the touch point is refreshed and the list hides,
                            // which makes the next events count as canvas touches.
                            if (!touchedItem.onTouch(planController, planX, planY)) {
                                touchedItem = null;
                                Toast.makeText(context, R.string.symbol_category_help_click, Toast.LENGTH_SHORT)
                                        .show();
                            }
                            else {
                                updateTouchPoint(event);
                                slidingContainer.setVisible(false);
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (handleAsCanvas) {
                    // The release finishes the canvas touch, then the list is shown again.
                    updateTouchPoint(event);
                    planController.handleTouch(planX, planY);
                    slidingContainer.setVisible(true);

                    return true;
                }
                else if (dragMode == TouchMode.HIDE) {
                    // The direction comes from the last setOffset delta, so a drag that ended
                    // moving left slides back in.
                    slidingContainer.startSlide(0);
                }
        }
        if (dragMode == null) {
            gestureDetector.onTouchEvent(event);
        }

        // While a mode holds lastY, the list sees a fixed Y, so horizontal gestures do not scroll
        // it.
        if (lastY != -1) {
            event.setLocation(event.getX(), lastY);
        }

        return super.onTouchEvent(event);
    }
}
