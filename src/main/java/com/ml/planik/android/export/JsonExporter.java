package com.ml.planik.android.export;

import android.content.Context;

import com.ml.planik.model.Model;
import com.ml.planik.measure.MeasurementJsonExporter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Export to JSON.
 */
final class JsonExporter extends PlanExporter {
    /**
     * Passes no selectable or display mode; export reads only plan and stream, so setup() is not
     * needed.
     */
    JsonExporter(Context context, OutputStream stream, Model plan) {
        super(context, stream, plan, null, null);
    }

    @Override
    PlanExporter export() throws IOException {
        // Writes the plan's levels with their rooms, openings and measurement points, as UTF-8 bytes.
        stream.write(MeasurementJsonExporter.buildingsToJson(plan).toString().getBytes("UTF8"));
        return this;
    }
}
