/*
 * Exports the selected levels of a plan as a zipped OBJ model off the UI thread, then offers the
 * archive through a share chooser. The constructor fixes the zip path from the sanitized title.
 * The background step builds render states for the chosen ids and runs one scene builder per
 * selected level into a single ObjExporter. It then writes the geometry and materials as two zip
 * entries. The post-execute step resets the activity's state and starts the chooser. Both steps do
 * nothing once the activity has been collected.
 */
package com.ml.planik.android.activity.tour3d;

import android.content.Intent;
import android.os.AsyncTask;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.android.ShareHelper;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.platform.Platform;
import com.ml.planik.platform.impl.ZipPlanWriter;
import com.ml.planik.view.render.ObjExporter;
import com.ml.planik.view.render.RenderState;
import com.ml.planik.view.render.SceneBuilder2;
import com.ml.planik.view.render.SceneRenderer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

class ExportModelTask extends AsyncTask {
	private final Set<Integer> ids;
	private final String modelName;
	private final Model model;
	/**
	 * Held weakly so a pending task does not keep the activity reachable, which is why each step
	 * checks it for null.
	 */
	private final WeakReference<Tour3dActivity> activityRef;
	private final File zipFile;

	ExportModelTask(final Tour3dActivity activity, final Set<Integer> ids, final Model model) {
		this.activityRef = new WeakReference<Tour3dActivity>(activity);
		this.ids = ids;
		this.model = model;
		this.modelName = GeometryUtils.sanitizeFileName(model.getTitle());
		// Fixed once here so the writer and the send intent refer to the same file.
		this.zipFile = ShareHelper.getShareFile(activity, modelName + ".zip");
	}

	protected Platform.Handle exportInBackground(final Void... params) {
		final Tour3dActivity activity = activityRef.get();
		if (activity == null) {
			// A null handle tells onExportFinished not to start the chooser.
			return null;
		}
		final ObjExporter exporter = new ObjExporter(modelName);
		final Map<Integer, RenderState> rendering = SceneRenderer.buildSections(model, ids);
		for (final Level section : model.getLevels()) {
			// Only levels whose getId value is among the selected ids are exported; the render
			// states are keyed the same way.
			if (ids.contains(section.getId())) {
				final RenderState renderState = rendering.get(section.getId());
				// Every builder gets the same exporter, so all selected levels accumulate into the
				// one output written below.
				new SceneBuilder2(model, section, renderState, null, renderState.isVisible(), exporter).run();
			}
		}

		final ZipPlanWriter writer = new ZipPlanWriter(zipFile);
		writer.writeEntry(modelName + ".obj", exporter.getOutput());
		writer.writeEntry(modelName + ".mtl", exporter.buildMaterials());
		// The archive is finished before the writer is returned as the handle that signals
		// success.
		writer.finish();
		return writer;
	}

	protected void onExportFinished(final Platform.Handle handle) {
		final Tour3dActivity activity = activityRef.get();
		if (activity == null) {
			return;
		}
		// Runs before the handle check, so the state change happens whether or not anything was
		// exported.
		activity.onStateChanged(false, false, null);
		if (handle != null) {
			activity.startActivity(Intent.createChooser(ShareHelper.createSendIntent(zipFile, "application/zip", activity), activity
					.getResources().getString(R.string.tour3d_share) + " " + model.getTitle()));
		}
	}

	@Override
	protected Object doInBackground(final Object[] params) {
		// execute() hands an Object[], which is no Void[]; the task takes no parameters
		return exportInBackground();
	}

	@Override
	protected void onPostExecute(final Object result) {
		// The result is whatever exportInBackground returned, a writer or null.
		onExportFinished((Platform.Handle) result);
	}
}
