package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.NullOutputStream;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Model;
import com.ml.planik.c.measure.Property;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.ViewSettings;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.colorpicker.ColorPickerListener;
import com.ml.planik.view.filter.HitResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Controls the active {@link Tool} and the undo history of a plan.
 */
public final class PlanController implements ColorPickerListener {

	/** Undo history, shared by the controllers of the same plan */
	static private History sharedHistory;
	/** Key of the plan the shared history belongs to */
	static private String sharedPlanKey;
	
	/**
	 * Null while no tool is active; applyChange resets it to null after every finished step.
	 */
	private Tool tool;
	private final Storage storage;
	private final Canvas2.ActivityListener canvasHolder;
	private Listener listener;
	private Hints hints;
	private Ready ready;
	private final Model plan;

	// View attributes
	private BoundingBox pendingView;
	public final Preferences document;

	private Persister persister;
	private long lastSaveId;


	/**
	 *
	 * @param doc document settings to use
	 * @param p Plan to work with
	 * @param mainViewHolder
	 * @param onSaver
	 * @param onStore
	 */

	public PlanController(Preferences doc, Model p, Canvas2.ActivityListener mainViewHolder, Persister onSaver, Storage onStore) {
		document = doc;
		storage = onStore;
		plan = p;
		canvasHolder = mainViewHolder;
		persister = onSaver;

		if (persister != null) {
			// The history is reused only for the same persister key; any other plan starts a fresh
			// history whose first snapshot is the current model, with level index -1.
			if (sharedHistory != null && onSaver.getKey().equals(sharedPlanKey)) {
				if (!sharedHistory.hasEntries())
					sharedHistory.recordIfEmpty(plan, null, -1, this);
			}
			else {
				sharedHistory = new History();

				sharedHistory.recordIfEmpty(plan, null, -1, this);
			}

			sharedPlanKey = onSaver.getKey();
			// Starting from the current snapshot id makes hasChanged false right after opening.
			lastSaveId = sharedHistory.currentId();
		}
	}

	/**
	 * Compressed model bytes, the id returned by writeCompressed, and the level index that undo
	 * and redo hand back for highlighting.
	 */
	private static final class Snapshot {
        Snapshot(byte[] bytes, long id, int index) {
			this.data = bytes;
			this.id = id;
			this.index = index;
		}

		final byte [] data;
		final long id;
		final int index; // level index
	}

	public interface Persister {
		void saveContent(String title, byte[] data);
		String getKey();
	}

	/**
	 * Nothing is committed until the tool reports finished; the cache flag is still updated on
	 * every step.
	 */
	private void applyChange(boolean finished, boolean recordable) {
		// While a non-repeatable tool is in progress the canvas must not be cached.
		canvasHolder.getCanvas().cacheable = (finished || tool == null || tool.isRepeatable());
		if (!finished)
			return;

		// onUpdate runs before the push so the tool's final edits are part of the recorded
		// snapshot.
		if (tool != null)
			tool.onUpdate(plan.getCurrentLevel(), this);

		// Steps from tools that do not react to ANY, and undo/redo, are not recorded.
		if (recordable && (tool == null || tool.onEvent(Tool.Trigger.ANY)))
			sharedHistory.push(plan, persister, canvasHolder.getCanvas().getLevel(), this);

		if (hints != null)
			hints.updateAdapter();// notify of plan modification
		onFocus(false);
		if (listener != null && (tool == null || tool.onEvent(Tool.Trigger.ANY)))
			listener.onValueChanged();
		// Any finished step deactivates the tool; callers that read the tool afterwards must take
		// it before calling this.
		tool = null;
		canvasHolder.getCanvas().setRenderMode(PlanView.RenderMode.CACHE);
	}


	/**
	 * Returns the bounds of the current level while the active tool is
	 * persistent.
	 * 
	 * @param v
	 *            default view proposed by the renderer
	 * @return the currently to be displayed view
	 */
	public BoundingBox computeScale(BoundingBox v) {
		// pendingView is only set by refreshPlan; without it the renderer's proposal is kept.
		if (tool != null && tool.isPersistent() && pendingView != null)
			return pendingView;
		return v;
	}

	@Override
	public void handleFrame(double wheel) {
		if (tool != null) {
			applyChange(tool.onScroll(plan, plan.getCurrentLevel(), canvasHolder.getCanvas(), this, wheel), true);
		}
	}

	/**
	 * Handle the pointer going down at position in view element coordinates; the active tool gets
	 * it through {@link Tool#onDrag}.
	 */
	public void handlePress(double dx, double dy, int areaWidth, int areaHeight) {
		if (tool != null) {
			applyChange(tool.onDrag(plan, plan.getCurrentLevel(), canvasHolder.getCanvas(), dx, dy, areaWidth, areaHeight), true);
		}
	}

	public void setMode(int navMode) {
        listener.onDimensionSelected(navMode);
	}

	public void onSelect(int count, int selectionType) {

	}

	public void showMessage(int messageId, boolean isLong, String... params) {
		canvasHolder.showMessage(messageId, isLong, params);
	}

	public void loadSnapshot(long level, boolean savedAsCurrentLevel) {
		canvasHolder.getCanvas().setPlan(plan.selectLevel(level), savedAsCurrentLevel);

		// A tool still pending on the old level is closed by accepting it.
		if (hasPendingTool())
			setTool(new AcceptCommand());

		if (savedAsCurrentLevel) {
			listener.onSelect(null);
			hints.clearItems();
		}

		hints.updateAdapter();
		canvasHolder.getCanvas().setRenderMode(PlanView.RenderMode.QUICK);
		canvasHolder.refreshCanvas(true);
		canvasHolder.getCanvas().setRenderMode(PlanView.RenderMode.CACHE);
	}

	/**
	 * Setting the already active instance is ignored, so it is not pressed twice.
	 */
	public void setTool(Tool newTool) {
		if (tool == newTool)
			return;

		HitResult result[] = new HitResult[1];
		// When fillToolbar refuses activation, the hit it stored is still selected.
		if (newTool.fillToolbar(this, result)) {
			boolean recordable = false;
			// Finish the previous tool first
			if (tool != null)
				applyChange(true, true);

			// Undo and redo are never kept as the active tool, and their onPress result is not
			// recorded.
			if (newTool instanceof UndoCommand) {
				if (sharedHistory.canUndo())
					canvasHolder.getCanvas().setHighlightLevel(sharedHistory.undo(plan, persister, this));

				canvasHolder.getCanvas().setPlan(plan.findSelectedLevel(), true);
				hints.setSelection(null);
				listener.onSelect(null);
			}
			else if (newTool instanceof RedoCommand) {
				if (sharedHistory.canRedo())
					canvasHolder.getCanvas().setHighlightLevel(sharedHistory.redo(plan, persister, this));
				canvasHolder.getCanvas().setPlan(plan.findSelectedLevel(), true);
				hints.setSelection(null);
				listener.onSelect(null);
			}
			else {
				tool = newTool;
				recordable = true;
			}

			if (!newTool.isFinished())
				canvasHolder.showColorPicker(false, null, 0, this);

			canvasHolder.getCanvas().setRenderMode(newTool.getRenderMode());
			// Cleared so only a hit that onPress stores is selected afterwards.
			result[0] = null;
			applyChange(
					newTool.onPress(this, plan, plan.getCurrentLevel(), canvasHolder.getCanvas(), result),
					recordable);
			selectTarget(result[0]);
			refreshPlan();
			// A tool that finished in onPress leaves no active tool, so the menu must reflect the
			// new state.
			if (tool == null) {
				canvasHolder.refreshCanvas(true);
			}
		} else {
			selectTarget(result[0]);
			return;
		}
	}

	/**
	 * Sets a listener, which is informed of selections.
	 * 
	 * @param listener
	 *            the {@link Listener} to set.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the redo handler.
	 * 
	 * @param ready
	 *            the {@link Ready} to set.
	 */
	public void setReady(Ready ready) {
		this.ready = ready;
	}

	/**
	 * Sets the hints handler.
	 * 
	 * @param hints
	 *            the {@link Hints} to set.
	 */
	public void setHints(Hints hints) {
		this.hints = hints;
	}

	public void applyFilter(Model.Unit unit, boolean enabled) {
		canvasHolder.getCanvas().setUnit(unit, enabled);
		listener.refresh();
	}

	/**
	 * Shows the hint of a selection and passes it to the listener.
	 * @param selection the shape which was tapped
	 */
	public void selectTarget(HitResult selection) {
		if (selection != null) {
			hints.setSelection(selection);
            // Toolbar-only hits show a hint but are not passed to the listener as a selection.
            if (selection.type != HitResult.HitType.ONLY_TOOLBAR)
                listener.onSelect(selection);
		}
	}

	/**
	 * Selects a shape on the canvas, or clears the selection if null.
	 * 
	 * @param selection
	 *            the shape which was tapped
	 * @param focus
	 * 			  whether the selection gets the focus
	 */
	public void applyTarget(HitResult selection, boolean focus) {
		canvasHolder.getCanvas().setRenderMode(PlanView.RenderMode.QUICK);

		if (selection == null) {
			canvasHolder.getCanvas().clearSelection();
			canvasHolder.getCanvas().selectWithRefresh(null, focus);
		}
		else {
			// Prepare canvas for highlighting
			canvasHolder.getCanvas().setLayersAndCells(
					selection.scope.getPanels(),
					selection.scope.getSelectedItems(plan, plan.getCurrentLevel()));
			canvasHolder.getCanvas().select(selection.scope, selection.handle, focus);
		}

		// An editing tool is closed by accepting it before the new selection is reported.
		if (tool != null && tool.isEditing())
			setTool(new AcceptCommand());

		hints.setSelection(selection);
		listener.onSelect(selection);
		if (selection != null && selection.exclusive) {
			listener.onEdit(this);
		}
	}

	/**
	 * @param findPref
	 * @param suffix
	 * @param index
	 * @param q
	 * @param i
	 */
	public void saveSnapshot(ArrayList<Property> findPref, String suffix, int index, int q, int i) {
		storage.store(findPref, suffix, index, q, i);
	}

	/**
	 * Called if focus of element is lost/gained.
	 * 
	 * @param gained
	 *            true, if gained, otherwise lost
	 */
	public void onFocus(boolean gained) {
	}

	/** @return true, if the plan differs from the last saved state. */
	public boolean hasChanged() {
		// With a tool active the current model is hashed into a discarding stream, so edits not
		// yet in the history also count as changes.
		return lastSaveId != (tool == null ? sharedHistory.currentId() : SaveCommand.writeCompressed(plan, new NullOutputStream()));
	}

	/**
	 * Handle an user touch at position in view element coordinates.
	 * 
	 * @param dx
	 *            X-coordinate of click in view frame
	 * @param dy
	 *            Y-coordinate of click in view frame
	 * @return true, if no tool was active before this call
	 */
	public boolean handleTouch(double dx, double dy) {
		boolean isNull = tool == null;
		// Taken before onClick, because applyChange may reset the tool to null.
		boolean isRealTouch = tool != null && tool.onEvent(Tool.Trigger.RELEASE);

		if (tool != null)
			applyChange(tool.onClick(this, plan, plan.getCurrentLevel(), canvasHolder.getCanvas(), dx, dy), true);
		// Focus is only reported gained when the tool reacted to RELEASE.
		if (listener != null && isRealTouch)
			listener.updateLabels(true);
		if (hints != null)
			hints.requestRefresh(true);
		return isNull;
	}

	/**
	 * Lets the active {@link Tool} draw.
	 * 
	 * @param c
	 *            Canvas for draw function
	 * @param planView plan view data
	 * @param m
	 *            Display mode for draw function
	 * @return true, if no {@link Tool} is active, else the result of
	 *         {@link Tool#draw(Canvas2, Viewport, DisplayMode)}
	 */
	public boolean acceptsTouch(Canvas2 c, Viewport planView, DisplayMode m) {
		return tool == null || tool.draw(c, planView, m);
	}

	public void markSaved() {
		lastSaveId = sharedHistory.currentId();
	}

	/**
	 * @param dx
	 *            touch x in plan view system
	 * @param dy
	 *            touch y in plan view system
	 */
	public void handleDrag(double dx, double dy, int xRel, int yRel) {
		// Read before onDragEnd for the same reason as in handleTouch; the listener and hints only
		// change when the tool reacts to DRAG.
		boolean isNull = tool != null && tool.onEvent(Tool.Trigger.DRAG);
		if (tool != null)
			applyChange(tool.onDragEnd(plan, plan.getCurrentLevel(), canvasHolder.getCanvas(), dx, dy, xRel, yRel),
					true);
		onSelect(xRel, yRel);
		if (listener != null && isNull)
			listener.updateLabels(false);
		if (hints != null && isNull)
			hints.requestRefresh(false);

	}

	public void undoRedoStep(boolean initNavMode) {
		if (initNavMode) {
			listener.onSelect(null);
			hints.clearItems();
		}
		hints.updateAdapter();
	}

	/**
	 * Returns true whenever an active tool accepts scale values, even when the listener consumes
	 * them.
	 */
	public boolean handleScale(double scale) {
		if (null == tool) {
			listener.onEdit(this);
		}
		if (tool != null) {
			switch (tool.getDoorMode()) {
			case NO:
				return false;
			// Example: gridStep 0.1 turns a scale of 1.0 into 1.1; there is no break, so the value
			// continues to the listener.
			case DOOR:
				if (ViewSettings.gridStep != 0.0) {
					scale += ViewSettings.gridStep;
					showMessage(R.string.settings_bt_doorwidth_offset_message, false,
							canvasHolder.getCanvas().getUnit().formatWithUnit(ViewSettings.gridStep, true));
				}
			}

			// The listener gets the value first; the tool only sees it if not consumed.
			if (!listener.adjustValue(scale)) {
				applyChange(tool.onScroll(plan, plan.getCurrentLevel(), canvasHolder.getCanvas(), this,
						scale), true);
			}
			return true;
		}
		return false;
	}

	public boolean runTool(Tool clickTool) {
		return clickTool.onFinish(this, plan, plan.getCurrentLevel(),
				canvasHolder.getCanvas());
	}

	public boolean runTargetTool(HitResult item) {
		if (tool == null)
			return false;

		Tool.Outcome result = tool.onPress(plan, plan.getCurrentLevel(), canvasHolder.getCanvas(), this, item);
		applyChange(result.finishedFlag, true);

		return result.handledFlag;
	}

	public boolean canRedo() {
		return ready.show();
	}

	public boolean saveHistory(boolean check) {
		return storage.isSaveEnabled(check);
	}

	public void redo() {
		ready.hide();
	}

	public void setKeepScreenOn(boolean keep) {
		canvasHolder.setKeepScreenOn(keep);
	}

	public void undo() {
		hints.showLevels();
	}

	public boolean canUndo() {
		return sharedHistory.canUndo();
	}

	public boolean canRedoHistory() {
		return sharedHistory.canRedo();
	}

	public void clearSelection() {
		storage.reset();
	}

	void refreshPlan() {
		if (null == plan.getCurrentLevel())
			return;

		pendingView = plan.getCurrentLevel().getRoomViews();
	}

	public HitResult.HitType[] getHandles() {
		return tool == null ? null : tool.getHandles();
	}

	public HitResult.ItemFilter getHandleKind() {
		return tool == null ? null : tool.getHandleKind();
	}

	/**
	 * Cancel is offered in order to pending listener state, the tool, open hints and the hover
	 * selection; the first that takes it stops the chain.
	 */
	public boolean cancelTool() {
		if (listener.tryDismissKeyboard())
			return true;
		if (tool != null && tool.resetCursor(this))
			return true;
		if (hints.hideLevels())
			return true;
		if (canvasHolder.getCanvas().getSelectedTool() != null) {
			applyTarget(null, false);
			return true;
		}
		return false;
	}

	public boolean hasChanges() {
		return tool != null;
	}

	@Override
	public void onCancel() {
		// Cancelling is treated as a click at 0,0 for the active tool.
		handleTouch(0, 0);
	}

	public boolean hasPendingTool() {
		// Also true for a locked tool that ignores ANY.
		return tool != null && (tool.onEvent(Tool.Trigger.ANY) || tool.isLocked());
	}
	
	public Tool getTool() {
		return tool;
	}
	public Canvas2.ActivityListener getCanvasHolder() {
		return canvasHolder;
	}

	public static interface Storage {
        boolean isSaveEnabled(boolean showError);
		void store(ArrayList<Property> properties, String nickName, int index, int action, int selector);

		void reset();
	}

	/** Implemented by the tool bar: selection commands, refresh and the levels panel. */
	public static interface Hints {
		void requestRefresh(boolean forced);

		void setSelection(HitResult hit);

		void clearItems();

		void updateAdapter();

		void showLevels();

		boolean hideLevels();

	}

	/** Implemented by the property panel: the selection's values and their editors. */
	public static interface Listener {
		void onDimensionSelected(int dim);

		void onSelect(HitResult target);

		void onValueChanged();

		void updateLabels(boolean incrementally);

		boolean adjustValue(double value);

		void refresh();

		boolean tryDismissKeyboard();

		void onEdit(PlanController pc);
	}

	/** Implemented by the sliding symbol panel, which a tool hides while it works. */
	public static interface Ready {
		boolean show();

		void hide();
	}

	/**
	 * Starts adding a room if the current level has no rooms.
	 */

	public void checkEmpty() {
		if (this.plan.getCurrentLevel().getRoomCount() == 0)
			this.setTool(new AddRoomCommand());

	}

	/**
	 * Linear undo list: snapshotIndex is the current state, entries up to snapshotEnd - 1 can be
	 * redone, and entries beyond that are unreachable.
	 */
	private static final class History {

		private final List<Snapshot> snapshots = new ArrayList<Snapshot>();
		private int snapshotIndex = -1, snapshotEnd = 0;
		private int snapshotByteSum = 0, snapshotSinceSave = 0, snapshotSaveInterval = 3;

		/**
		 * Persists on every third push, undo or redo, then marks the plan saved.
		 */
		private void maybeSave(Persister persister, String title, byte[] snapshotBytes, PlanController tool) {
			if (persister != null && ++snapshotSinceSave >= snapshotSaveInterval) {
				persister.saveContent(title, snapshotBytes);
				snapshotSinceSave = 0;
				tool.markSaved();
			}
		}

		int undo(Model plan, Persister persister, PlanController tool) {
			// Callers must check canUndo first; index 0 is the base state and is never undone
			// past.
			Snapshot keep = snapshots.get(--snapshotIndex);

			LevelLoader.readLevel(new ByteArrayInputStream(keep.data), plan, IdGenerator.DEFAULT);
			maybeSave(persister, plan.getTitle(), keep.data, tool);

			return keep.index;
		}

		void recordIfEmpty(Model plan, Persister persister, int levelIndex, PlanController tool) {
			if (snapshots.isEmpty())
				push(plan, persister, levelIndex, tool);
		}

		boolean hasEntries() {
			return snapshotIndex >= 0;
		}

		int redo(Model plan, Persister persister, PlanController tool) {
			// Callers must check canRedo first, or the index runs past the list.
			Snapshot keep = snapshots.get(++snapshotIndex);

            LevelLoader.readLevel(new ByteArrayInputStream(keep.data), plan, IdGenerator.DEFAULT);
            maybeSave(persister, plan.getTitle(), keep.data, tool);

			return keep.index;
		}

		boolean canUndo() {
			return snapshotIndex > 0;
		}

		long push(Model model, Persister persister, int levelIndex, PlanController tool) {
			ByteArrayOutputStream modelData = new ByteArrayOutputStream();
			long snapshotId = SaveCommand.writeCompressed(model, modelData);
			byte[] snapshotBytes = modelData.toByteArray();

			// A model whose id equals the current snapshot adds no entry, so unchanged steps do
			// not fill the history.
			if (snapshotIndex != -1 && snapshots.get(snapshotIndex).id == snapshotId)
				return snapshotId;

			snapshotIndex++;
			Snapshot snapshot = new Snapshot(snapshotBytes, snapshotId, levelIndex);
			// After an undo the next slot is overwritten, which drops the redo branch.
			if (snapshotIndex == snapshots.size())
				snapshots.add(snapshot);
			else {
				snapshotByteSum -= snapshots.get(snapshotIndex).data.length;
				snapshots.set(snapshotIndex, snapshot);
			}
			snapshotEnd = snapshotIndex + 1;

			// drop the oldest snapshots while all together exceed 1 MB
			snapshotByteSum += snapshotBytes.length;
			// Total size is capped at 1024 * 1024 = 1048576 bytes; removing the first entry shifts
			// both indices down by one.
			while (snapshotByteSum > 1024 * 1024) {
				snapshotByteSum -= snapshots.get(0).data.length;
				snapshots.remove(0);
				snapshotIndex--;
				snapshotEnd--;
			}

			maybeSave(persister, model.getTitle(), snapshotBytes, tool);

			return snapshot.id;
		}

		boolean canRedo() {
			return snapshotIndex < snapshotEnd - 1;
		}

		long currentId() {
			// -1 when the history holds no snapshot.
			return snapshotIndex == -1 ? -1 : snapshots.get(snapshotIndex).id;
		}

	}
}
