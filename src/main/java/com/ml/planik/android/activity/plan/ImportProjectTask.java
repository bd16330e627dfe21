package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.widget.Toast;

import com.ml.planik.android.ProgressAsyncTask;
import com.ml.planik.android.activity.list.ImportActivity;
import com.ml.planik.command.Tool;
import com.ml.planik.command.LevelLoader;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Async task to import a project.
 */
class ImportProjectTask extends ProgressAsyncTask {

	private Exception error;

	ImportProjectTask(Activity activity) {
		super(activity, "Importing project...", true, false);
	}

	protected Tool importProject(String... params) {
		// params must hold at least one path; the lowercased form is used to test its extension.
		String file = params[0].toLowerCase();

		LevelLoader loader = null;
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(params[0]));
			// ".fpb" files go through the encoded reader; every other file is read as plain
			// project data.
			String text = file.endsWith(".fpb") ?
					ImportActivity.readEncodedFile(in, file) :
					ImportActivity.readProjectData(in, null, null, null);
			if(text == null) {
				return null;
			}
			loader = new LevelLoader(text);
		} catch (Exception e) {
			// A read failure is kept for showResult to report; null text gives a null result, which showResult ignores.
			error = e;
			return null;
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		// The LevelLoader itself is the Command executed on the activity.
		return loader;
	}

	protected void showResult(Tool result, Activity activity) {
		if(activity != null && error != null) {
			Toast.makeText(activity, "Import failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
		}
		if(activity == null || result == null) {
			return;
		}
		((PlanMieszkaniaActivity) activity).executeCommand(result);
	}

	@Override
	protected void onResult(Object result, Activity activity) {
		showResult((Tool)result, activity);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return importProject(java.util.Arrays.copyOf(params, params.length, String[].class));
	}
}
