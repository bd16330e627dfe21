/*
 * Shows a list of tips in an overlay with back, next and close buttons, moving an index through
 * the list. Each showTips call or button click refreshes the text and buttons and stores the tip's
 * tool mode as pending. The next global layout pass of the root view then hands that mode to the
 * DrawView with the overlay's measured height and clears it. Closing hides the overlay, sets the
 * EXIT mode, and hides the sliding container only if the show() call made in the constructor
 * returned true.
 */
package com.ml.planik.android.activity.plan;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.baas.tg302.R;

import java.util.List;

public class TipOverlay implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View root;

    private TextView textView;

    private Button prevButton;

    private Button nextButton;

    private Button closeButton;

    private DrawView drawView;

    private List<Tip> tips;

    /**
     * Position changed by the buttons; updateTip clamps it when reading but does not write the
     * clamped value back.
     */
    private int index;

    /**
     * Tool mode waiting for the next layout pass, so the DrawView gets the overlay's height after
     * the new text is laid out; null when nothing waits.
     */
    private DrawView.ToolMode pendingAction;

    public TipOverlay(final View root, View textView, View prevButton, View nextButton, View closeButton, DrawView drawView, final SlidingContainer slidingContainer) {
        this.root = root;
        this.textView = (TextView) textView;
        this.prevButton = (Button) prevButton;
        this.nextButton = (Button) nextButton;
        this.closeButton = (Button) closeButton;
        this.drawView = drawView;


        final boolean showToolbar = slidingContainer.show();

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TipOverlay.this.root.setVisibility(View.GONE);
                TipOverlay.this.drawView.setMode(DrawView.ToolMode.EXIT, 0);
                if (showToolbar)
                    slidingContainer.hide();
            }
        });

        this.prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                index--;
                updateTip();
            }
        });

        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                index++;
                updateTip();
            }
        });

        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void updateTip() {
        // Clamps to 0..size-1, e.g. index 5 with 3 tips shows tip 2 and index -1 shows tip 0; an
        // empty list makes get throw.
        int idx = index >= tips.size() ? tips.size() - 1 : index;
        idx = idx < 0 ? 0 : idx;

        final Tip tip = tips.get(idx);

        switch (tip.type) {
            case WELCOME:
                prevButton.setVisibility(View.GONE);
                nextButton.setText(android.R.string.ok);
                closeButton.setText(R.string.tip_nothanks);
                break;
            case STEP:
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setText(">");
                closeButton.setText(R.string.tip_close);
                break;
        }
        textView.setText(tip.textResId);

        prevButton.setBackgroundResource(tip.enabled ? R.color.tip_button : R.color.tip_button_disabled);
        prevButton.setClickable(tip.enabled);
        nextButton.setBackgroundResource(idx >= tips.size()-1 ? R.color.tip_button_disabled : R.color.tip_button);
        nextButton.setClickable(idx >= tips.size()-1 ? false : true);

        pendingAction = tip.action;
    }

    public void showTips(List<Tip> tips) {
        this.tips = tips;
        this.index = 0;
        root.setVisibility(View.VISIBLE);
        updateTip();
    }

    @Override
    public void onGlobalLayout() {
        if (pendingAction == null)
            return;

        // Clearing it means each tip's mode is applied once, not on every later layout.
        drawView.setMode(pendingAction, root.getHeight());
        pendingAction = null;
    }
}
