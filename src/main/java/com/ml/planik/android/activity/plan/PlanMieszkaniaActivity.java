package com.ml.planik.android.activity.plan;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.AndroidPreferences;
import com.ml.planik.android.FilePickerActivity;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.PermissionHelper;
import com.ml.planik.android.SharedPreferencesStore;
import com.ml.planik.android.activity.plan.bluetooth.BluetoothPermissions;
import com.ml.planik.android.activity.plan.bluetooth.BluetoothService;
import com.ml.planik.android.activity.plan.bluetooth.DeviceScanDialog;
import com.ml.planik.android.activity.tour3d.Tour3dActivity;
import com.ml.planik.android.export.ExportHelper;
import com.ml.planik.android.properties.PropertiesActivity;
import com.ml.planik.android.properties.PropertyParcel;
import com.ml.planik.command.ExecuteScriptsCommand;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.PropertiesCommand;
import com.ml.planik.command.Tool;
import com.ml.planik.label.TextTemplate;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Model;
import com.ml.planik.platform.Platform;
import com.ml.planik.platform.impl.FilePlanStore;
import com.ml.planik.c.measure.Property;
import com.ml.planik.view.ViewSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The plan editor: shows the plan of a {@link ProjectSource} in a {@link DrawView} and wires the
 * {@link PlanController} to the property panel, the toolbar, the symbol palette, the levels list,
 * the tips and the laser meter service. The plan is saved when the editor is left or paused.
 */
public class PlanMieszkaniaActivity extends AppCompatActivity implements LifecycleObserver, PlanController.Storage {

	/** Package of the app's resources, for names looked up with getIdentifier. */
	public static String packageName;

	private static final int REQUEST_PROPERTIES = 1003;
	private static final int REQUEST_TOUR3D = 1006;
	private static final int REQUEST_PROJECT_FILE = 1007;

	private ProjectSource projectSource;
	private Model model;
	private DrawView drawView;
	private PlanController controller;
	private FeatureManager features;
	private ToolbarCategoryController symbolController;
	private LevelListAdapter levelAdapter;
	private SlidingContainer slidingContainer;
	private TipOverlay tipOverlay;
	/** Camera and visible levels handed back by the last 3D tour, handed on to the next one. */
	private float[] tourCamera;
	private String tourVisible;

	private BluetoothService.LocalBinder binder;
	/** The meter service was bound and must be unbound at destroy. */
	private boolean bound;
	/** The meter key started the service: the search opens once it is bound. */
	private boolean searchWhenBound;
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (BluetoothService.LocalBinder) service;
			if (searchWhenBound) {
				searchWhenBound = false;
				isSaveEnabled(true);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	};
	/** A reading of the laser meter goes to the controller of the editor in front; a connect is reported. */
	private final BroadcastReceiver meterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("value") && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
				controller.handleScale(intent.getDoubleExtra("value", 0));
			} else if (intent.hasExtra("connected")) {
				Toast.makeText(context, R.string.bt_leica_connected, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Applies the drawing settings to a plan view: labels, symbols, input mode, the grid's type
	 * (ViewSettings.viewMode: 0 none, 1 lines, 2 lines that also halve when zoomed in) and size,
	 * whether exports draw that grid (showRulers, which the export modes' showsRulers return), the
	 * door dimensions (showNames: between all doors of the wall, or the door and the wall's corners),
	 * the label text size in percent (scalePercent) and the room label's template (labelText).
	 */
	public static void applyDrawPreferences(DrawView view, SharedPreferences prefs) {
		ViewSettings.viewMode = Integer.parseInt(prefs.getString("gridType", "1"));
		ViewSettings.defaultZoom = prefs.getFloat("gridSize", 100);
		ViewSettings.showRulers = prefs.getBoolean("gridExport", false);
		ViewSettings.showNames = prefs.getBoolean("doorDimAll", false);
		ViewSettings.setScalePercent(prefs.getString("labelfontsize", null));
		ViewSettings.labelText = prefs.getString("roomName", TextTemplate.Tag.AREA.pattern);
		// setGridVisible shows the symbols (furniture), as the exports and the DXF read it back
		view.applySettings(prefs.getBoolean("descriptions", true), prefs.getBoolean("symbolsVisible", true),
				prefs.getString("input", "keypad"), null, prefs.getBoolean("symbolsVisible", true),
				true, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		packageName = getPackageName();
		Platform.init(this);
		Platform.planStore = new FilePlanStore(new File(getFilesDir(), "clipboard.xml").getPath());
		com.ml.planik.model.Project.template = new com.ml.planik.MarkerHeatmapRenderer();
		features = FeatureManager.fromStore(SharedPreferencesStore.getInstance(this));
		setContentView(R.layout.plan);

		projectSource = ProjectSource.fromIntent(getIntent(), this);
		model = loadModel();
		if (model == null) {
			Toast.makeText(this, R.string.error_deserialize, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		drawView = (DrawView) findViewById(R.id.plan_view);
		controller = new PlanController(new AndroidPreferences(this), model, drawView, projectSource, this);
		drawView.setPlan(controller, model);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		applyDrawPreferences(drawView, prefs);
		drawView.getCanvas().setUnit(Model.Unit.fromKey(prefs.getString("units", Model.Unit.CM.key)), false);

		controller.setListener(new PropertyPanel(this, drawView.getCanvas(), model, controller));
		RecyclerView toolbarView = (RecyclerView) findViewById(R.id.plan_toolbar);
		toolbarView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		slidingContainer = (SlidingContainer) findViewById(R.id.plan_symbols);
		slidingContainer.setListener((ImageView) findViewById(R.id.plan_symbols_toggle));
		controller.setReady(slidingContainer);
		controller.setHints(new PlanToolbar(this, controller));
		symbolController = new ToolbarCategoryController((Spinner) findViewById(R.id.plan_symbol_category), this,
				savedInstanceState, features);
		((SymbolListView) findViewById(R.id.plan_symbol_list)).bind(controller, slidingContainer, symbolController);

		levelAdapter = new LevelListAdapter(this, model, drawView.getCanvas());
		ListView levels = (ListView) findViewById(R.id.levels);
		levels.setAdapter(levelAdapter);
		levels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				controller.loadSnapshot(id, true);
				notifyLevelsChanged();
			}
		});

		projectSource.applyToPlan(this);
		controller.checkEmpty();
		showTips(false);

		LocalBroadcastManager.getInstance(this).registerReceiver(meterReceiver, BluetoothService.broadcastFilter);
		if (BluetoothService.hasBondedLeicaDevice(BluetoothService.getEnabledAdapter(this))) {
			startMeterService();
		}
		getLifecycle().addObserver(this);
	}

	/** Reads the plan of the project source; a new project starts with the default plan. */
	private Model loadModel() {
		if (projectSource.isNew()) {
			return PlanDatabase.createDefaultPlan();
		}
		if (projectSource instanceof ProjectSource.FileProject) {
			((ProjectSource.FileProject) projectSource).unpackAttachments();
		}
		Model m = new Model();
		if (!LevelLoader.readLevel(projectSource.openStream(), m, new IdGenerator())) {
			return null;
		}
		projectSource.onPlanLoaded(m);
		return m;
	}

	/** Settings may have changed while the editor was away. */
	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	void onEnterForeground() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		applyDrawPreferences(drawView, prefs);
		model.setMultipleLevelsAllowed(prefs.getBoolean("lowerVisible", true));
		drawView.getCanvas().setUnit(Model.Unit.fromKey(prefs.getString("units", Model.Unit.CM.key)), false);
		features = FeatureManager.fromStore(SharedPreferencesStore.getInstance(this));
		symbolController.onPlanChanged(features);
		drawView.getCanvas().refresh(true);
		drawView.invalidate();
	}

	private void startMeterService() {
		Intent intent = projectSource.writeToIntent(new Intent(this, BluetoothService.class));
		startService(intent);
		if (bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			bound = true;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// a reconnect notification names the device to connect to
		if (intent.hasExtra("device") && binder != null) {
			binder.connectTo(intent.getParcelableExtra("device"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (symbolController != null) {
			symbolController.saveState(outState);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlan();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (controller == null) {
			return;
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(meterReceiver);
		if (bound) {
			bound = false;
			unbindService(connection);
		}
	}

	@Override
	public void onBackPressed() {
		if (!controller.cancelTool()) {
			closePlan();
		}
	}

	/** Writes the plan when it differs from the last save. */
	private void savePlan() {
		if (controller != null && projectSource.isPersistent() && controller.hasChanged()) {
			String error = projectSource.writePlan(model);
			if (error == null) {
				controller.markSaved();
			}
		}
	}

	/** Saves the plan, hands the project back to the caller and leaves the editor. */
	public void closePlan() {
		if (controller.hasChanged() || !projectSource.isPersistent()) {
			String error = projectSource.writePlan(model);
			if (error == null) {
				controller.markSaved();
			} else {
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				return;
			}
		}
		projectSource.returnToActivity(this);
		finish();
	}

	/** Runs a command on the plan, as a tool. */
	public void executeCommand(Tool command) {
		controller.setTool(command);
		drawView.invalidate();
	}

	public void notifyLevelsChanged() {
		levelAdapter.notifyDataSetChanged();
	}

	public void exportPlan(boolean sd) {
		ExportHelper.showExportDialog(model, drawView.getCanvas(), this, features, sd, false);
	}

	/** Prints the current level through the print framework. */
	public void printPlan(boolean unused) {
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		printManager.print(model.getTitle(), new PdfPrintAdapter(this, model, drawView.getCanvas()), null);
	}

	/** Opens the plan's own settings sheet; the result comes back as a command. */
	public void exportProject() {
		executeCommand(PropertiesCommand.forProject(model, features, controller.document, drawView.getCanvas().getUnit()));
	}

	/** Opens the 3D tour of the current level; the tour reads the saved plan. */
	public void openTour3d() {
		savePlan();
		Intent intent = projectSource.writeToIntent(new Intent(this, Tour3dActivity.class))
				.putExtra("level", model.getCurrentLevel().getId());
		if (tourCamera != null) {
			intent.putExtra("camera", tourCamera).putExtra("visible", tourVisible);
		}
		startActivityForResult(intent, REQUEST_TOUR3D);
	}

	public void pickProjectFile() {
		startActivityForResult(FilePickerActivity.createIntent(this, FilePickerActivity.FileType.PROJECT),
				REQUEST_PROJECT_FILE);
	}

	/** Shows the guided tour; forced shows it again after it was seen. */
	public void showTips(boolean forced) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!forced && prefs.getBoolean("tipsShown", false)) {
			return;
		}
		prefs.edit().putBoolean("tipsShown", true).apply();
		if (tipOverlay == null) {
			// the overlay brings the symbol list in while it shows
			tipOverlay = new TipOverlay(findViewById(R.id.tip_overlay), findViewById(R.id.tip_text),
					findViewById(R.id.tip_prev), findViewById(R.id.tip_next), findViewById(R.id.tip_close),
					drawView, slidingContainer);
		}
		tipOverlay.showTips(Arrays.asList(
				new Tip(R.string.tip_welcome, false, Tip.TipType.WELCOME, null),
				new Tip(R.string.tip_move, false, Tip.TipType.STEP, DrawView.ToolMode.MOVE),
				new Tip(R.string.tip_zoom, true, Tip.TipType.STEP, DrawView.ToolMode.ZOOM),
				new Tip(R.string.tip_select, true, Tip.TipType.STEP, DrawView.ToolMode.SELECT_EDGE),
				new Tip(R.string.tip_draw, true, Tip.TipType.STEP, DrawView.ToolMode.NONE),
				new Tip(R.string.tip_symbols, true, Tip.TipType.STEP, DrawView.ToolMode.NONE),
				new Tip(R.string.tip_levels, true, Tip.TipType.STEP, DrawView.ToolMode.NONE)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1004) {
			// the user library may have changed
			symbolController.refresh();
			return;
		}
		if (resultCode != RESULT_OK || data == null && requestCode != 1101 && requestCode != 1102) {
			return;
		}
		switch (requestCode) {
			case 1101:
			case 1102:
				// bought from the export dialog: offer the export again
				features = FeatureManager.fromStore(SharedPreferencesStore.getInstance(this));
				exportPlan(requestCode == 1102);
				break;
			case ImportImageTask.REQUEST_CODE:
				new ImportImageTask(data, this).execute();
				break;
			case REQUEST_PROJECT_FILE:
				new ImportProjectTask(this).execute(data.getStringExtra("file"));
				break;
			case REQUEST_TOUR3D:
				tourCamera = data.getFloatArrayExtra("camera");
				tourVisible = data.getStringExtra("visible");
				String[] changes = data.getStringArrayExtra("changes");
				if (changes != null && changes.length > 0) {
					executeCommand(new ExecuteScriptsCommand(changes));
				}
				break;
			case REQUEST_PROPERTIES:
				PropertiesActivity.PropertiesArgs args = PropertiesActivity.matchArgs(data, projectSource);
				ArrayList<PropertyParcel> props = data.getParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA);
				if (args != null && props != null) {
					executeCommand(new PropertiesCommand(props, args.type, args.id));
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (PermissionHelper.handlePermissionResult(this, drawView, requestCode, grantResults)
				== PermissionHelper.PermissionType.LOCATION) {
			isSaveEnabled(true);
		}
	}

	/**
	 * Makes sure a laser meter is connected and asks it to measure; without one the device search
	 * is offered, after the location access that LE scanning needs.
	 */
	@Override
	public boolean isSaveEnabled(boolean showError) {
		if (binder != null && binder.isConnected()) {
			binder.isBusy();
			return true;
		}
		if (binder == null) {
			searchWhenBound = showError;
			startMeterService();
		} else if (showError && DeviceScanDialog.hasBleSupport(this) && !BluetoothPermissions.hasAccess(this)) {
			PermissionHelper.ensurePermission(this, PermissionHelper.PermissionType.LOCATION);
		} else if (showError) {
			new DeviceScanDialog(this, binder).show();
		}
		return false;
	}

	/** Opens the properties screen for the given properties; the result comes back as a command. */
	@Override
	public void store(ArrayList<Property> properties, String kind, int id, int title, int listKind) {
		ArrayList<PropertyParcel> parcels = new ArrayList<PropertyParcel>(properties.size());
		for (Property p : properties) {
			parcels.add(p instanceof PropertyParcel ? (PropertyParcel) p : new PropertyParcel(p));
		}
		Intent intent = new Intent(this, PropertiesActivity.class)
				.putParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA, parcels);
		PropertiesActivity.putLaunchExtras(intent, projectSource, kind, id, title, listKind);
		startActivityForResult(intent, REQUEST_PROPERTIES);
	}

	/** Clears the selection shown by the palette and the panel. */
	@Override
	public void reset() {
		drawView.getCanvas().clearSelection();
	}
}
