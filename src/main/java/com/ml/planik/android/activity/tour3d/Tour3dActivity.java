/*
 * Loads one level of a stored plan into a GL view for a 3D tour, lets the user pick surfaces and
 * edit their markings with undo and redo, and exports the scene as an image or a model. onCreate
 * reads the level from the ProjectSource and builds the MarkingEditor, restoring its history from
 * saved state. It then passes the model, the intent, the saved state and the editor to the GL
 * view, which returns the SceneRenderer used for level visibility and the overlay. Renderer
 * callbacks post their view work through runOnUiThread. finish hands the level, the camera state
 * and the serialized marking changes back to the caller.
 */
package com.ml.planik.android.activity.tour3d;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.AdBanner;
import com.ml.planik.android.ArrayListAdapter;
import com.ml.planik.android.HelpActivity;
import com.ml.planik.android.NonClickableToolbar;
import com.ml.planik.android.PermissionHelper;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.PlanikApplication;
import com.ml.planik.android.ShareHelper;
import com.ml.planik.android.ShopActivity;
import com.ml.planik.android.SharedPreferencesStore;
import com.ml.planik.android.activity.plan.ProjectSource;
import com.ml.planik.android.export.ExportHelper;
import com.ml.planik.android.picker.launcher.PickerLauncher;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.marking.MarkingEditor;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.colorpicker.ColorPickerListener;
import com.ml.planik.view.colorpicker.ColorPickerPopup;
import com.ml.planik.view.render.Options;
import com.ml.planik.view.render.SceneBuilder;
import com.ml.planik.view.render.SceneRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class Tour3dActivity extends AppCompatActivity implements TourRenderer.TourRenderCallback, MarkingEditor.MarkingListener, ColorPickerListener, SceneRenderer.RenderListener {
	private MyGLSurfaceView glView;
	private SceneRenderer sceneController;
	private Model model;
	private View progressView;
	private AdBanner adView;
	/**
	 * Set by the first GL error, so only one toast, crash report and finish are ever scheduled for
	 * this activity.
	 */
	private boolean errorReported;
	private MarkingEditor history;
	private ColorPickerPopup colorPicker;
	private Toolbar toolbar;
	/**
	 * Menu visibility as last applied in onPrepareOptionsMenu; onHistoryChanged compares the
	 * editor against these to decide whether the menu must be rebuilt.
	 */
	private boolean undoEnabled, redoEnabled, colorEnabled, editEnabled;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * A menu without the given id is left untouched instead of failing.
	 */
	private static void setMenuItemVisible(Menu menu, int id, boolean visible) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setVisible(visible);
		}
	}

	/**
	 * With demo set, the access check is skipped and only the default plan's current level is
	 * exported. Otherwise full access is required, or a purchase dialog opens. A purchase started
	 * from it returns with request code 1000, and onActivityResult then reopens the export dialog.
	 */
	private void share(final boolean demo) {
		FeatureManager features = FeatureManager.fromStore(SharedPreferencesStore.getInstance(this));

		if (!demo && !features.hasFullAccess()) {
			new AlertDialog.Builder(this).
					setTitle(R.string.fullversion_title).
					setMessage(R.string.tour3d_share_buy_message).
					setNeutralButton(R.string.tour3d_share_buy_help, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// open the pricing page
							startActivity(new Intent(Tour3dActivity.this, HelpActivity.class).putExtra("page", "pricing.html"));
						}
					}).
					setPositiveButton(R.string.tour3d_share_buy_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// start the purchasing flow
							ShopActivity.launch(Tour3dActivity.this, FeatureManager.Feature.FULL, 1000);
						}
					}).
					setNegativeButton(android.R.string.cancel, null).
					setNeutralButton(R.string.plan_share_full_demo, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// export the demo plan
							share(true);
						}
					}).
					show();
		} else {
			// Shows the progress view before the export task starts.
			onStateChanged(true, false, null);
			Model exportModel = model;
			Set<Integer> levels = new HashSet<Integer>();
			if (demo) {
				exportModel = PlanDatabase.createDefaultPlan();
				levels.add(exportModel.getCurrentLevel().getId());
			} else {
				// Only levels whose section is visible in the renderer are exported, so hidden
				// floors stay out of the file.
				for (Level l : exportModel.getLevels()) {
					if (sceneController.isSectionVisible(l.getId())) {
						levels.add(l.getId());
					}
				}
			}
			new ExportModelTask(this, levels, exportModel).execute();
		}
	}

	/**
	 * Places the popup below the toolbar's top edge: offset = toolbar screen y + topInset, e.g. y
	 * 0 with an inset of 24 gives 24. The cast requires the toolbar to be a NonClickableToolbar.
	 */
	private void showColorPickerAt(int index) {
		int[] position = new int[2];
		toolbar.getLocationOnScreen(position);
		// The cast throws if the layout's toolbar is any other Toolbar subclass.
		int yOffset = position[1] + ((NonClickableToolbar) toolbar).topInset;
		colorPicker.showAt(index, Gravity.TOP | Gravity.RIGHT, yOffset);
	}

	/**
	 * Basic or full access is enough here: the progress view is shown and the GL view resumed.
	 * Without it, a purchase for the BASIC feature is offered under the same request code 1000 as
	 * share.
	 */
	private void exportObj() {
		FeatureManager features = FeatureManager.fromStore(SharedPreferencesStore.getInstance(this));
		if (features.hasBasicAccess() || features.hasFullAccess()) {
			onStateChanged(true, false, null);
			glView.resume();
		} else {
			new AlertDialog.Builder(this).
					setTitle(R.string.fullversion_title).
					setMessage(R.string.tour3d_share_buy_message).
					setNeutralButton(R.string.tour3d_share_buy_help, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// open the pricing page
							startActivity(new Intent(Tour3dActivity.this, HelpActivity.class).putExtra("page", "pricing.html"));
						}
					}).
					setPositiveButton(R.string.tour3d_share_buy_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// start the purchasing flow
							ShopActivity.launch(Tour3dActivity.this, FeatureManager.Feature.BASIC, 1000);
						}
					}).
					setNegativeButton(android.R.string.cancel, null).
					show();
		}
	}

	// region render callbacks
	public void onSceneReset() {
	}

	@Override
	public void onGlError(final int error, final String where) {
		// Only the first error schedules the UI work; later errors are dropped.
		if (!errorReported) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 1285 is GL_OUT_OF_MEMORY
					Toast.makeText(Tour3dActivity.this, error == 1285 ? R.string.tour3d_error_oom : R.string.tour3d_error, Toast.LENGTH_LONG).show();
					PlanikApplication.reportCrash("TOUR3d: " + error + " @ " + where, Tour3dActivity.this);
					finish();
				}
			});
		}
		// Set outside the runnable, so errors arriving before it runs are already suppressed.
		errorReported = true;
	}

	@Override
	public void onBitmap(final Bitmap image) {
		// share the image
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FeatureManager features = FeatureManager.fromStore(SharedPreferencesStore.getInstance(Tour3dActivity.this));

				// The file name is derived from the model by ExportHelper, with "_3d.jpg"
				// appended.
				File file = ShareHelper.getShareFile(Tour3dActivity.this, ExportHelper.buildFileName(model) + "_3d.jpg");
				// Without a share file this hides the progress view and returns silently.
				if (file == null) {
					onStateChanged(false, false, null);
					return;
				}
				FileOutputStream out = null;

				try {
					out = new FileOutputStream(file);
					// JPEG quality on the 0 to 100 scale used by Bitmap.compress.
					int quality = 85;

					image.compress(Bitmap.CompressFormat.JPEG, quality, out);
					out.flush();
					// The bitmap is recycled once written and must not be drawn again.
					image.recycle();
					// The progress view is hidden on success and on failure alike. After an
					// IOException no share chooser is opened.
					onStateChanged(false, false, null);
				} catch (IOException e) {
					e.printStackTrace();
					onStateChanged(false, false, null);
					return;
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// define the coming share intent
				startActivity(Intent.createChooser(
						ShareHelper.createSendIntent(file, "image/jpeg", Tour3dActivity.this),
						getResources().getString(R.string.tour3d_share) + " " + model.getTitle()));
			}
		});
	}

	@Override
	public void onStateChanged(final boolean showProgress, final boolean oom, final String error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);

				if (oom) {
					Toast.makeText(Tour3dActivity.this, R.string.tour3d_error_oom, Toast.LENGTH_LONG).show();
					finish();
				} else if (error != null) {
					Toast.makeText(Tour3dActivity.this, R.string.tour3d_builder_error, Toast.LENGTH_LONG).show();
					if (!error.contains("TOUR3d: 1285 @ b.d#11")) {
						PlanikApplication.reportCrash("TOUR3d: " + error, Tour3dActivity.this);
					}
					finish();
				}
			}
		});
	}

	@Override
	public void onSelectionChanged(int[] selection) {
		if (selection == null) {
			if (colorPicker == null) {
				colorPicker = new ColorPickerPopup(this, glView, this);
			}
			showColorPickerAt(history.getSelectedIndex());
		} else {
			PickerLauncher.launch(this, selection, -1, history);
		}
	}

	@Override
	public boolean shouldPick(SceneBuilder.Mesh mesh) {
		if (model.isReadonly()) {
			return false;
		}
		if (history.setSelection(mesh)) {
			onHistoryChanged();

			if (colorPicker != null && colorPicker.isShowing()) {
				if (mesh == null) {
					colorPicker.dismiss();
				} else {
					showColorPickerAt(mesh.getIndex());
				}
			}
		}

		return true;
	}

	/**
	 * The scene is redrawn only when the editor reports that the marking index actually changed.
	 */
	public void onSceneChanged(int markingIndex) {
		if (history.changeIndex(markingIndex)) {
			glView.requestRender();
		}
	}

	/**
	 * A colour picked in the popup becomes the selection's marking colour.
	 */
	@Override
	public void handleFrame(double value) {
		// The value is truncated toward zero, so 2.9 becomes index 2.
		onSceneChanged((int) value);
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onCaptureFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Tour3dActivity.this, R.string.plan_share_image_oom_fatal, Toast.LENGTH_LONG).show();
			}
		});
	}
	// endregion

	@Override
	public void onHistoryChanged() {
		// The menu is rebuilt only if one of the four cached flags differs from the editor's
		// current state, which avoids an invalidate after every pick.
		if (undoEnabled != history.canUndo() || redoEnabled != history.canRedo() || colorEnabled != history.hasSelection() || editEnabled != history.canEditShape()) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Applies the camera pose of the first visible level for which applyPose succeeds. The drawer
	 * closes even if no level accepts the pose.
	 */
	void selectAndCloseDrawer() {
		for (Level l : model.getLevels()) {
			if (sceneController.isSectionVisible(l.getId())) {
				if (glView.applyPose(l)) {
					break;
				}
			}
		}

		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	/**
	 * Closes the drawer, then needs the SHARE permission. If it is not yet granted, the method
	 * returns and onRequestPermissionsResult reopens the dialog once it is. The one-element array
	 * lets the click listener dismiss a dialog that is created after the listener.
	 */
	void showExportDialog() {
		drawerLayout.closeDrawer(Gravity.LEFT);
		if (!PermissionHelper.ensurePermission(this, PermissionHelper.PermissionType.SHARE)) {
			return;
		}
		final ArrayListAdapter<String> adapter = new ArrayListAdapter<String>(this) {
			{
				addEntry(new ArrayListAdapter.Item<String>("image", R.string.plan_share_image_jpeg, R.drawable.ic_image));
				addEntry(new ArrayListAdapter.Item<String>("obj", R.string.plan_share_obj, R.drawable.ic_obj));
			}
		};
		final AlertDialog[] dialogs = new AlertDialog[1];
		View view = LayoutInflater.from(this).inflate(R.layout.export_dialog, null);
		ListView list = (ListView) view.findViewById(R.id.export_formats);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialogs[0].dismiss();

				// A key matching neither case just dismisses the dialog.
				switch (adapter.getEntry(position).value) {
					case "image":
						exportObj();
						break;
					case "obj":
						share(false);
						break;
				}
			}
		});
		dialogs[0] = new AlertDialog.Builder(this).setTitle(R.string.plan_share).setView(view).show();
	}

	@Override
	public void finish() {
		Intent result = new Intent().
				putExtra("level", getIntent().getIntExtra("level", -1));
		if (glView == null) {
			setResult(RESULT_CANCELED, result);
		} else {
			// The camera state and the serialized markings travel back in the same result intent.
			glView.saveToIntent(result);
			result.putExtra("changes", history.serializeMarkings(true));
			setResult(RESULT_OK, result);
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Code 1000 comes from the purchase flows in share and exportObj; a successful purchase
		// reopens the export dialog.
		if (requestCode == 1000) {
			if (resultCode == RESULT_OK) {
				showExportDialog();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the drawer, then the colour picker, then clears the selection. Only
		// when none of these apply does it leave the activity.
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		} else if (colorPicker != null && colorPicker.isShowing()) {
			colorPicker.dismiss();
		} else if (history.hasSelection()) {
			history.setSelection(null);
			onHistoryChanged();
			// Clearing the overlay removes the selection highlight before the redraw.
			sceneController.overlay.clear();
			glView.requestRender();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		errorReported = false;

		// load preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A static render option shared by every renderer, taken from the symbolsVisible
		// preference (default true).
		Options.enabled = prefs.getBoolean("symbolsVisible", true);

		// OpenGL ES 2.0 is required
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo configurationInfo = activityManager == null ? null : activityManager.getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means 2.0. A
		// missing service or missing config info is treated as unsupported.
		if (configurationInfo == null || configurationInfo.reqGlEsVersion < 0x20000) {
			Toast.makeText(this, "Your device does not support OpenGl ES 2.0", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// determine input location and level
		ProjectSource projectSource = ProjectSource.fromIntent(getIntent(), this);

		// -1 marks a missing level. New projects and missing levels both close the activity at
		// once.
		long selectedLevel = getIntent().getIntExtra("level", -1);
		if (projectSource.isNew() || selectedLevel < 0) {
			finish();
			return;
		}

		// open the database
		PlanDatabase planDatabase = PlanDatabase.getInstance(this);
		planDatabase.open();

		// open requested plan
		model = new Model();
		IdGenerator idGenerator = new IdGenerator();

		// The level is read into a fresh model and id generator. A read failure shows a toast and
		// finishes.
		if (!LevelLoader.readLevel(projectSource.openStream(), model, idGenerator)) {
			Toast.makeText(this, R.string.error_deserialize, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// restore the marking history
		FeatureManager features = FeatureManager.fromStore(SharedPreferencesStore.getInstance(this));
		// On a fresh start both history arguments are null. After recreation they come from the
		// keys written in onSaveInstanceState.
		history = new MarkingEditor(
				this,
				savedInstanceState == null ? null : savedInstanceState.getStringArray("history"),
				savedInstanceState == null ? null : savedInstanceState.getInt("historyPosition"),
				model,
				features);

		// The requested level is selected only after the editor is built on the model.
		model.selectLevel(selectedLevel);

		// initialize layout
		setContentView(R.layout.tour3d);
		progressView = findViewById(R.id.tour3d_progress);

		// set up and initialize GL view and renderer
		glView = (MyGLSurfaceView) findViewById(R.id.tour3d_view);
		// The GL view restores its own state from the bundle and returns the renderer that the
		// drawer adapter and export code query.
		sceneController = glView.setUp(model, getIntent(), savedInstanceState, this, this, history);

		toolbar = (Toolbar) findViewById(R.id.tour3d_toolbar);
		setSupportActionBar(toolbar);

		drawerLayout = (DrawerLayout) findViewById(R.id.tour3d_drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		// Synced here and again in onPostCreate so the toggle icon matches a drawer state restored
		// after creation.
		drawerToggle.syncState();

		drawerLayout.addDrawerListener(drawerToggle);

		ListView drawerList = (ListView) findViewById(R.id.tour3d_drawer);
		drawerList.setAdapter(new LevelDrawerAdapter(this, model, sceneController));

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayShowTitleEnabled(false);
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setHomeButtonEnabled(true);
		}

		// set up ads
		if (projectSource.isPersistent() && features.showsAds()) {
			adView = new AdBanner(500, this, R.id.tour3d_ad, "ca-app-pub-0000000000000000/0000000000", new AdBanner.AdDisplayCallback() {
				@Override
				public void onAdFinished() {
				}

				@Override
				public int getDelayMs() {
					return 1500;
				}
			});
		}

		// Screenshots and screen capture of the window are blocked unless the screenshot feature
		// is owned or the feature mask is 3 or more.
		if (!features.hasScreenshot() && features.getFeatureMask() < 3) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}

		// draw behind the translucent system bars
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Lays the content out behind the status bar and makes that bar transparent. The
			// navigation bar turns translucent only when no ad banner was created.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
			if (adView == null) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			if (adView == null) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tour3d, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
		if (sceneController != null) {
			sceneController.release();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle handles the home button before any menu id is checked.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// Handle presses on the action bar items
		if (item.getItemId() == R.id.tour3d_menu_color) {
			// The colour, edit and clear items only switch the editor's mode. Undo and redo change
			// the markings, so they redraw and refresh the menu.
			history.setMode(1);
		} else if (item.getItemId() == R.id.tour3d_menu_undo) {
			history.undo();
			glView.requestRender();
			onHistoryChanged();
		} else if (item.getItemId() == R.id.tour3d_menu_redo) {
			history.redo();
			glView.requestRender();
			onHistoryChanged();
		} else if (item.getItemId() == R.id.tour3d_menu_edit) {
			history.setMode(2);
		} else if (item.getItemId() == R.id.tour3d_menu_clear) {
			history.setMode(3);
		}

		// Every item counts as handled, including ids not listed here.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		glView.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each assignment records the state the menu now shows, for later comparison in
		// onHistoryChanged. The clear item follows canEditShape but has no cached flag of its own.
		setMenuItemVisible(menu, R.id.tour3d_menu_undo, undoEnabled = history.canUndo());
		setMenuItemVisible(menu, R.id.tour3d_menu_redo, redoEnabled = history.canRedo());
		setMenuItemVisible(menu, R.id.tour3d_menu_color, colorEnabled = history.hasSelection());
		setMenuItemVisible(menu, R.id.tour3d_menu_edit, editEnabled = history.canEditShape());
		setMenuItemVisible(menu, R.id.tour3d_menu_clear, history.canEditShape());

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a SHARE grant has a follow-up: reopening the export dialog.
		switch (PermissionHelper.handlePermissionResult(this, null, requestCode, grantResults)) {
			case SHARE:
				showExportDialog();
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
		if (colorPicker != null) {
			// An existing colour picker is refreshed, to show the current state after a pause.
			colorPicker.refresh();
		}
		if (adView != null) {
			adView.resumeUnlessPurchased(FeatureManager.fromStore(SharedPreferencesStore.getInstance(this)));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		glView.saveState(outState);
		outState.putStringArray("history", history.serializeMarkings(false));
		outState.putInt("historyPosition", history.getHistoryIndex());
	}
}
