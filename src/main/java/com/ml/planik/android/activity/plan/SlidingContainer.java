/*
 * Slides its single child view sideways by a pixel offset, where 0 shows the child fully and
 * contentWidth - 1 has it slid out. Animation runs through SlidingHandler: each message with what
 * 1000 calls slideStep, which moves the offset by velocity and posts the next step until an end is
 * reached. Reaching an end calls setHidden, which stores the state under "symbolListHidden" in the
 * default preferences and shows the toggle button only while slid out. Dragging goes through
 * setOffset, whose last delta picks the direction of the next startSlide. The toggle button is
 * needed before setHidden or setVisible run.
 */
package com.ml.planik.android.activity.plan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ml.planik.command.PlanController;

import java.lang.ref.WeakReference;

/**
 * Slides content in and out.
 */
public final class SlidingContainer extends ViewGroup implements PlanController.Ready {
    /**
     * Width of the content, -1 before the first measure.
     */
    private int contentWidth = -1;
    /**
     * Horizontal offset of the content.
     */
    private int offset;
    /**
     * True between startSlide and the step that reaches an end; while true, all touches are taken
     * by this view.
     */
    private boolean animating = false;
    /**
     * True when the content rests slid out; restored from preferences at creation.
     */
    private boolean hidden = false;
    /**
     * Direction of the last move. Positive slides the content out, otherwise
     * it slides in.
     */
    private int flingDirection;
    /** Pixels per animation step. */
    private float velocity;
    /**
     * Float position so fractional steps build up; the offset is its truncated value.
     */
    private float position;
    private Context context;
    private ImageView toggleButton;
    /**
     * The handler holds only a weak reference, so pending step messages do not keep a detached
     * view alive.
     */
    private Handler handler = new SlidingHandler(this);
    private float density;

	private static class SlidingHandler extends Handler {
		private WeakReference<SlidingContainer> ref;

		public SlidingHandler(SlidingContainer slidingContainer) {
			ref = new WeakReference<SlidingContainer>(slidingContainer);
		}

		@Override
		public void handleMessage(Message msg) {
			SlidingContainer slidingContainer = ref.get();
			if (slidingContainer == null) {
				return;
			}
			if (msg.what == 1000) {
				slidingContainer.slideStep();
			}
		}
	}

    public SlidingContainer(Context context) {
        this(context, null);
    }

    public SlidingContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        density = getResources().getDisplayMetrics().density;
        hidden = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("symbolListHidden",
                false);
    }

    /**
     * Ends the animation and saves the state, so the next creation starts at the same side.
     */
    private void setHidden(boolean hidden) {
        animating = false;
        this.hidden = hidden;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("symbolListHidden", hidden);
        edit.apply();
        toggleButton.setVisibility(hidden ? View.VISIBLE : View.GONE);
    }

    /**
     * Moves one step and clamps at either end. Moving in stops at 0 and marks the content shown;
     * moving out stops at contentWidth - 1 and marks it hidden.
     */
    private void slideStep() {
        position += velocity;
        int newOffset = (int) position;
        if (velocity < 0.0f) {
            if (newOffset <= 0) {
                newOffset = 0;
                setHidden(false);
            }
        } else {
            if (newOffset >= contentWidth - 1) {
                newOffset = contentWidth - 1;
                setHidden(true);
            }
        }
        // The child is shifted by the change only, so its layout stays in step with the offset
        // until the next onLayout.
        int delta = newOffset - offset;
        offset = newOffset;
        getChildAt(0).offsetLeftAndRight(delta);
        getChildAt(0).invalidate();

        if (!animating) {
            return;
        }

        // About 16 ms between steps.
        handler.sendEmptyMessageDelayed(1000, 0x10);
    }

    /**
     * Ignored while a slide is running. Speed is 8 dp per step: at density 2 that is 16 px, so 320
     * px of content slides out in 20 steps.
     */
    public void startSlide(final int delay) {
        if (isAnimating()) {
            return;
        }
        velocity = (flingDirection > 0 ? 1 : -1) * 8 * density;
        position = offset;
        animating = true;
        handler.sendEmptyMessageDelayed(1000, delay);
    }

    /** @return content is visible. */
    public boolean isContentVisible() {
        return getChildAt(0).getVisibility() == VISIBLE;
    }

    /** @return content is slid out. */
    public boolean isScrolled() {
        return offset > 0;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Slides the content out. If it is already sliding in, the position jumps to the outer end so
     * the next step finishes slid out. Returns false when the content already rests slid out.
     */
    @Override
    public boolean show() {
        if (isAnimating() && velocity < 0) {
            position = contentWidth - 1;
            velocity = 1;
            return true;
        }
        if (hidden) {
            return false;
        }
        flingDirection = 1;
        startSlide(200);
        return true;
    }

    @Override
    public void hide() {
        if (isAnimating() && velocity > 0) {
            position = 0;
            velocity = -1;
            return;
        }
        if (!hidden) {
            return;
        }
        flingDirection = -1;
        startSlide(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // capture touch during animation
        return animating;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The child keeps its full width and is shifted right by offset.
        getChildAt(0).layout(offset, 0, right - left + offset, bottom - top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException();
        }
        measureChild(getChildAt(0), widthMeasureSpec, heightMeasureSpec);
        int width = getChildAt(0).getMeasuredWidth();
        // Only on the first measure, a content that is stored as hidden or not visible starts at
        // width - 1, out of view.
        if (contentWidth == -1) {
            // init screen with sliding content not visible
            if (hidden || !isContentVisible()) {
                offset = width - 1;
            }
        }
        contentWidth = width;

        setMeasuredDimension(width, heightSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isAnimating();
    }

    public void setListener(final ImageView button) {
        toggleButton = button;
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hidden) {
                    button.setVisibility(GONE);
                    hide();
                }
            }
        });
        button.setVisibility(hidden ? VISIBLE : GONE);
    }

    /**
     * Clamps so the offset never goes below 0. For example, at offset 10 with delta -30, delta
     * becomes -10 and the offset 0. The stored delta sign then makes startSlide slide in.
     */
    public void setOffset(int delta) {
        if (offset + delta < 0) {
            delta = -offset;
        }
        offset += delta;
        getChildAt(0).offsetLeftAndRight(delta);
        invalidate();
        flingDirection = delta;
    }

    public void setVisible(boolean visible) {
        // When shown and not stored as hidden, the offset is reset to 0 for the next layout. The
        // toggle button appears only if the content is shown but slid out.
        if (visible && !hidden) {
            offset = 0;
        }
        getChildAt(0).setVisibility(visible ? View.VISIBLE : View.GONE);
        toggleButton.setVisibility(visible && hidden ? View.VISIBLE : View.GONE);
    }
}
