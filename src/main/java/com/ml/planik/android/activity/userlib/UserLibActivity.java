/*
 * Shows the user's saved library entries in a list, lets the user delete, rename and reorder them
 * through a context menu, and imports or exports the whole library from the options menu. Each
 * database action opens a session, runs one call and ends the session, then refreshes the adapter
 * and sets changed, which finish reports to the caller as the activity result. Export and import
 * first go through PermissionHelper; when permission must be requested, onRequestPermissionsResult
 * repeats the action. Import continues in onActivityResult once the file picker returns.
 * getRemainingSlots and showBuyDialog are shared with ImportTask to enforce and explain the entry
 * limit.
 */
package com.ml.planik.android.activity.userlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.AndroidDialogs;
import com.ml.planik.android.FilePickerActivity;
import com.ml.planik.android.HelpActivity;
import com.ml.planik.android.PermissionHelper;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.SharedPreferencesStore;
import com.ml.planik.android.ShopActivity;

public class UserLibActivity extends AppCompatActivity implements ImportTask.ImportListener {

	private PlanDatabase library;
	private boolean changed;

	private UserLibAdapter adapter;

	/**
	 * Returns Integer.MAX_VALUE with full access; otherwise the free count under the limit,
	 * clamped so a library of 5 entries yields 0 instead of -2.
	 */
	public static int getRemainingSlots(Context context) {
		if (FeatureManager.fromStore(SharedPreferencesStore.getInstance(context)).hasFullAccess()) {
			return Integer.MAX_VALUE;
		}
		PlanDatabase library = PlanDatabase.getInstance(context);
		library.open();
		final int numItems = library.queryLibrary().getCount();
		library.endSession();
		// Without full access the library holds at most three entries
		final int remaining = 3 - numItems;
		return remaining < 0 ? 0 : remaining;
	}

	/**
	 * Offers the full-version purchase, a help page about pricing, or cancel.
	 */
	public static void showBuyDialog(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.fullversion_title).setMessage(R.string.userlib_menu_buy_message)
				.setPositiveButton(R.string.userlib_menu_buy_enable, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ShopActivity.launch(activity, FeatureManager.Feature.FULL, -1);
					}
				}).setNeutralButton(R.string.userlib_menu_buy_help, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, HelpActivity.class).putExtra("page", "pricing.html"));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void shareLibrary() {
		if (PermissionHelper.ensurePermission(this, PermissionHelper.PermissionType.SHARE)) {
			new ExportTask(this).execute(library);
		}
	}

	private void startImport() {
		if (PermissionHelper.ensurePermission(this, PermissionHelper.PermissionType.IMPORT)) {
			// Request code 42 is matched in onActivityResult to start the ImportTask with the
			// picked file path.
			startActivityForResult(FilePickerActivity.createIntent(this, FilePickerActivity.FileType.LIBRARY),
					42);
		}
	}

	@Override
	public void onLibraryChanged() {
		adapter.refresh();
		changed = true;
	}

	@Override
	public void finish() {
		adapter.clearCache();
		// -1 and 0 are the values of RESULT_OK and RESULT_CANCELED, telling the caller whether the
		// library was modified.
		setResult(changed ? -1 : 0, null);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 42) {
			new ImportTask(library, this, this).execute(data.getStringExtra("file"));
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final long id = menuInfo.id;
		// Item ids come from onCreateContextMenu: 3 and 4 move the entry by +1 and -1 and act at
		// once, while 1 and 2 first ask for confirmation or for a new name in a dialog.
		if (item.getItemId() == 3) {
			library.openDatabase().move(id, 1);
			library.endSession();
			adapter.refresh();
			changed = true;
		} else if (item.getItemId() == 4) {
			library.openDatabase().move(id, -1);
			library.endSession();
			adapter.refresh();
			changed = true;
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			// The title is read up front so the delete dialog can show it and the rename field can
			// start with it selected.
			final String title = library.open().getTitle(id);
			library.endSession();

			if (item.getItemId() == 1) {
				builder.setTitle(title)
						.setMessage(R.string.userlib_menu_delete_confirm)
						.setPositiveButton(getResources().getString(R.string.userlib_menu_delete),
								new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The delete and rename callbacks capture the row id and run later, when
						// the user confirms, so they open their own session.
						library.openDatabase().delete(id);
						library.endSession();
						adapter.refresh();
						changed = true;
					}
				}).show();
			} else if (item.getItemId() == 2) {
				final EditText input = new EditText(this);
				input.setText(title);
				input.selectAll();
				builder.setView(input).setPositiveButton(R.string.userlib_menu_rename, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						library.openDatabase().rename(id, input.getText().toString());
						library.endSession();
						adapter.refresh();
						changed = true;
					}
				}).show();
				// Request keyboard
				AndroidDialogs.showKeyboard(this, input);
			}
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		changed = false;

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.userlib);

		library = PlanDatabase.getInstance(this);

		ListView view = (ListView) findViewById(R.id.userlib_list);
		view.setAdapter(adapter = new UserLibAdapter(this, library, getLayoutInflater()));

		// Clears the bitmap of rows that scroll out, so recycled views do not keep showing or
		// holding an old thumbnail.
		view.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				((ImageView) view.findViewById(R.id.userlib_preview)).setImageBitmap(null);
			}
		});

		registerForContextMenu(view);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() != R.id.userlib_list || menuInfo == null) {
			return;
		}
		final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;

		final String title = library.open().getTitle(mi.id);
		library.endSession();

		menu.setHeaderTitle(title);
		// Ids 1 to 4 here must match the checks in onContextItemSelected.
		menu.add(0, 1, 1, R.string.userlib_menu_delete);
		menu.add(0, 2, 2, R.string.userlib_menu_rename);
		menu.add(0, 3, 2, R.string.userlib_menu_up);
		menu.add(0, 4, 2, R.string.userlib_menu_down);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.userlib, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.userlib_menu_export:
			shareLibrary();
			break;
		case R.id.userlib_menu_import:
			startImport();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Once the helper reports a granted SHARE or IMPORT permission, the interrupted action is
		// started again; other outcomes do nothing.
		switch (PermissionHelper.handlePermissionResult(this, findViewById(R.id.coordinatorLayout), requestCode, grantResults)) {
		case SHARE:
			shareLibrary();
			break;
		case IMPORT:
			startImport();
			break;
		default:
			return;
		}
	}

}
