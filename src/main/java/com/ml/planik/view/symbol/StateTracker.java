/*
 * Caches five feature flags read from a FeatureManager, so symbol categories can check them
 * without asking the manager again. The update method refreshes the cache and reports whether any
 * flag changed. SymbolCategory reads getLockEnabled and getLabelsVisible to decide which extra
 * items to build.
 */
package com.ml.planik.view.symbol;

import com.ml.planik.FeatureManager;

public class StateTracker {
    private boolean gridVisible;
    private boolean labelsVisible;
    private boolean snapEnabled;
    private boolean lockEnabled;
    private boolean dimensionsVisible;

    /**
     * The fields start as false, so this first update compares against all-false, and its return
     * value is discarded.
     */
    public StateTracker(FeatureManager features) {
        update(features);
    }

    public boolean getGridVisible() {
        return gridVisible;
    }

    /**
     * Copies the current feature flags.
     *
     * @return true if any of the flags changed
     */
    public boolean update(FeatureManager features) {
        // The comparison runs before any assignment, because once the fields are overwritten it
        // would always find no change. Each manager query feeds one field, for example hasPolygon
        // feeds lockEnabled. If only hasPolygon goes from false to true, r becomes true.
        boolean r = features.hasOhs() != gridVisible || features.hasRtk() != labelsVisible
                || features.hasGuymin() != snapEnabled || features.hasPolygon() != lockEnabled
                || features.hasHelitech() != dimensionsVisible;
        // Each query is repeated here rather than cached, so the manager is asked twice per flag
        // on every update.
        gridVisible = features.hasOhs();
        labelsVisible = features.hasRtk();
        snapEnabled = features.hasGuymin();
        lockEnabled = features.hasPolygon();
        dimensionsVisible = features.hasHelitech();
        return r;
    }

    public boolean getLabelsVisible() {
        return labelsVisible;
    }

    public boolean getSnapEnabled() {
        return snapEnabled;
    }

    public boolean getLockEnabled() {
        return lockEnabled;
    }

    public boolean getDimensionsVisible() {
        return dimensionsVisible;
    }

}
