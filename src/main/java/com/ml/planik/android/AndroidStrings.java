package com.ml.planik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.baas.tg302.R;
import com.ml.planik.android.activity.plan.ImportImageTask;
import com.ml.planik.command.BackgroundImageCommand;
import com.ml.planik.command.PlanController;
import com.ml.planik.platform.Resources2;

/**
 * Platform.Resources2 on the current context's resources (set by Platform.init).
 */
public class AndroidStrings implements Resources2 {
	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public String format(int resource, Object... args) {
		return args == null || args.length == 0 ? context.getString(resource) : context.getString(resource, args);
	}

	/**
	 * After a background change is accepted, the editor's menu and canvas show the new state.
	 */
	@Override
	public void applyTo(PlanController adapter) {
		adapter.getCanvasHolder().refreshCanvas(true);
		adapter.setTool(new BackgroundImageCommand(true));
	}

	/**
	 * Opens the gallery or camera chooser; the plan activity imports the picture it returns
	 * (request code ImportImageTask.REQUEST_CODE).
	 */
	@Override
	public void chooseBackground(PlanController adapter) {
		if (context instanceof Activity) {
			Intent chooser = ImportImageTask.createChooserIntent(context, R.string.command_background);
			if (chooser != null) {
				((Activity) context).startActivityForResult(chooser, ImportImageTask.REQUEST_CODE);
			}
		}
	}
}
