package com.ml.planik.android;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * An AsyncTask that shows a progress dialog while it runs. The task is registered with
 * PlanikApplication under its activity's class, so when the activity is recreated (for example
 * on rotation) the new instance gets the dialog back and the result. A cancelable dialog cancels
 * the task.
 */
public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	/** Null while no activity is attached. */
	protected ProgressDialog progressDialog;
	private final String message;
	private final boolean indeterminate;
	private final boolean cancelable;
	private final Application application;
	private volatile Activity activity;

	public ProgressAsyncTask(Activity activity, String message, boolean indeterminate, boolean cancelable) {
		this.activity = activity;
		this.message = message;
		this.indeterminate = indeterminate;
		this.cancelable = cancelable;
		this.application = activity.getApplication();
		if (application instanceof PlanikApplication) {
			((PlanikApplication) application).registerActivityListener(activity, this);
		}
	}

	/**
	 * The attached activity, or null while there is none. Safe to call from doInBackground.
	 */
	protected Activity getActivity() {
		return activity;
	}

	/**
	 * Called with the activity's new instance, or null when it is destroyed.
	 */
	public void attachActivity(Activity activity) {
		dismissDialog();
		this.activity = activity;
		if (activity != null && getStatus() == Status.RUNNING) {
			showDialog();
		}
	}

	/**
	 * Each new dialog passes here, so a subclass can bring it to the current progress.
	 */
	protected void onProgressDialogCreated(ProgressDialog dialog) {
	}

	/**
	 * Gets the result on the main thread, with the activity attached then (or null).
	 */
	protected abstract void onResult(Result result, Activity activity);

	@Override
	protected void onPreExecute() {
		showDialog();
	}

	@Override
	protected void onPostExecute(Result result) {
		dismissDialog();
		unregister();
		onResult(result, activity);
	}

	private void showDialog() {
		Activity a = activity;
		if (a == null || a.isFinishing()) {
			return;
		}
		ProgressDialog dialog = new ProgressDialog(a);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		if (cancelable) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					progressDialog = null;
					unregister();
					cancel(true);
				}
			});
		}
		progressDialog = dialog;
		onProgressDialogCreated(dialog);
		dialog.show();
	}

	private void dismissDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the window is already gone with its activity
			}
			progressDialog = null;
		}
	}

	private void unregister() {
		if (application instanceof PlanikApplication) {
			((PlanikApplication) application).unregisterListener(this);
		}
	}
}
