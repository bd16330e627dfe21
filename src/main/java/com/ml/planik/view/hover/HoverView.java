/*
 * Gives the Tool methods shown here fixed answers, so a subclass only has to outline its target in
 * begin. A hover view can be cancelled and never merges with the next tool. It reports type 0 and
 * has no handles, selection or panels. Drags, attaching to a level and key-value puts are ignored.
 */
package com.ml.planik.view.hover;

import com.ml.planik.dimension.Dimension;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Tool;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.overlay.Overlay;

import java.util.List;

/**
 * An item that exists only to be drawn as the plan view's hover target: it outlines something
 * through {@link Tool#begin} and takes part in no editing.
 */
public abstract class HoverView implements Tool {

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public List<Overlay> listHandles(Model model, Level level, double scale) {
        return null;
    }

    @Override
    public void dragTo(double x, double y) {
    }

    @Override
    public void attachTo(Level level, ToolAction action) {
    }

    @Override
    public boolean isMergeableWith(Tool next) {
        return false;
    }

    @Override
    public Dimension[] getSelectedItems(Model model, Level level) {
        return null;
    }

    @Override
    public OpeningView[] getPanels() {
        return null;
    }

    /**
     * Returns ColorPalette.NONE rather than null for every index i.
     */
    @Override
    public ColorPalette getHandle(int i) {
        return ColorPalette.NONE;
    }

    @Override
    public void put(int key, int value) {
    }

    /**
     * Always reads 0 for any key, because put stores nothing.
     */
    @Override
    public int get(int key) {
        return 0;
    }
}
