/*
 * Presents the user's symbol library as a list whose first two entries are fixed actions, followed
 * by one entry per database row. The add action writes the selected element to plan text and
 * reloads that text into a new Model to render a thumbnail. It then asks for a name, stores all
 * three in the database and notifies changeListener. The edit action opens UserLibActivity. clear
 * closes the current cursor and queries the library again, which refreshes the rows.
 */
package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.baas.tg302.R;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.activity.userlib.UserLibActivity;
import com.ml.planik.command.CopyTool;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.command.PlanController;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Model;
import com.ml.planik.model.Tool;
import com.ml.planik.model.XmlElement;
import com.ml.planik.platform.DialogService.ResultCallback;
import com.ml.planik.platform.impl.FilePlanStore;
import com.ml.planik.view.symbol.CommandHost;
import com.ml.planik.view.symbol.RenderContext;
import com.ml.planik.view.symbol.SizedItem;
import com.ml.planik.view.symbol.SymbolItem;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

/**
 * Symbol category with user library content.
 */
public final class UserSymbolsAdapter implements com.ml.planik.view.symbol.ItemList {
	private final PlanDatabase userLibDb;
	private final SizedItem addAction;
	private final SizedItem editAction;
	/**
	 * Library rows; get reads column 0 as a long and columns 1 to 3 as strings.
	 */
	private Cursor cursor;
	/**
	 * The add dialog's result handler calls this, so it has to be set before an item is added.
	 */
	private CommandHost changeListener;

	public UserSymbolsAdapter(Activity activity) {
		userLibDb = PlanDatabase.getInstance(activity);
		// Loads the first cursor, which size() and get rely on.
		clear();
		addAction = new SizedItem(null, 0) {
			@Override
			public int getTitleRes() {
				return R.string.symbol_category_user_add;
			}

			@Override
			public int getIconRes() {
				return R.drawable.ic_add_big;
			}

			@Override
			public boolean onSelect(final PlanController controller) {
				final Tool selected = controller.getCanvasHolder().getCanvas().getSelectedTool();
				// Only a copyable XmlElement can be saved; any other selection shows a message and
				// still counts as handled.
				if(!(selected instanceof XmlElement) || !CopyTool.isCopyable(selected)) {
					controller.showMessage(R.string.symbol_category_user_add_empty, true);
					return true;
				}
				// At least one free slot is needed; otherwise the buy dialog is shown instead of
				// the name prompt.
				if(UserLibActivity.getRemainingSlots((Context) activity) < 1) {
					UserLibActivity.showBuyDialog(activity);
					return true;
				}
				com.ml.planik.platform.Platform.textCodec.showTextInput(true,
						activity.getResources().getString(R.string.symbol_category_user_add_title),
						null, 0, null,
						new ResultCallback<String>() {
							@Override
							public void onResult(String result) {
								// Round-trips the element through plan text, parsing it into a
								// fresh Model with a new IdGenerator, so the thumbnail is rendered
								// from exactly the stored text.
								final ByteArrayOutputStream planOut = new ByteArrayOutputStream();
								FilePlanStore.writePlan((XmlElement) selected, new BufferedWriter(new OutputStreamWriter(planOut)));
								final Model model = new Model();
								String stringForm = planOut.toString();
								LevelLoader.loadModel(new ByteArrayInputStream(stringForm.getBytes()), model, new IdGenerator());
								String thumb = ToolbarCategoryController.renderThumbnail(model, activity);
								// The entered name, the plan text and the thumbnail are stored in
								// one database session.
								userLibDb.openDatabase();
								userLibDb.addLibraryItem(stringForm, result, thumb);
								userLibDb.endSession();
								changeListener.notifyDataSetChanged();
							}
							@Override
							public void onCancel() {
								// ignore
							}
						},
						true);
				return true;
			}
		};
		editAction = new SizedItem(null, 0) {
			@Override
			public int getTitleRes() {
				return R.string.symbol_category_user_edit;
			}

			@Override
			public int getIconRes() {
				return R.drawable.ic_edit_big;
			}

			@Override
			public boolean onSelect(final PlanController controller) {
				activity.startActivityForResult(new Intent(activity, UserLibActivity.class), 1004);
				return true;
			}
		};
	}
	@Override
	public int size() {
		// Two action entries plus one per row, or 0 before a cursor exists; for example, 3 rows
		// give 5.
		return cursor == null ? 0 : cursor.getCount() + 2;
	}

	@Override
	public SymbolItem get(int position) {
		if(position == 0) {
			return addAction;
		} else if(position == 1) {
			return editAction;
		} else if(position >= 2 && cursor != null && cursor.moveToPosition(position - 2)) {
			return new RenderContext(
					cursor.getLong(0), cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3));
		}
		return null;
	}

	public void setChangeListener(CommandHost changeListener) {
		this.changeListener = changeListener;
	}

	@Override
	public void clear() {
		// The previous cursor is closed before being replaced.
		if(cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = userLibDb.open().queryLibrary();
		userLibDb.endSession();
	}
}
