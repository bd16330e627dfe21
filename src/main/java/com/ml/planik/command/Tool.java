package com.ml.planik.command;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;

/**
 * A tool that is run by the {@link PlanController}.
 */
public interface Tool {

	/**
	 * @return icon resource of the tool
	 */
	public int getIconRes();

	/**
	 * Each outcome pairs "finished" with "handled"; runTargetTool applies the change when
	 * finishedFlag is set and returns handledFlag to its caller.
	 */
	public enum Outcome {
		FINISHED_HANDLED(true, true),
		FINISHED_NOTHANDLED(true, false),
		NOTFINISHED_HANDLED(false, true),
		NOTFINISHED_NOTHANDLED(false, false);

		public final boolean finishedFlag, handledFlag;

		private Outcome(boolean finished, boolean handled) {
			finishedFlag = finished;
			handledFlag = handled;
		}
	}

	/**
	 * Handles a tap on a hit element.
	 * 
	 * @param model Model to operate on
	 * @param level Level to operate on
	 * @param plan PlanView to draw on
	 * @param pc PlanController to operate on.
	 * @param selectedHit current selected HitResult
	 * 
	 * @return whether the tool is finished and whether the hit was handled
	 */
	Outcome onPress(Model model, Level level, PlanView plan, PlanController pc, HitResult selectedHit);

	/**
	 * Called when the tool is finished.
	 * 
	 * @param level Level to operate on
	 * @param plan PlanController to operate on.
	 */
	void onUpdate(Level level, PlanController plan);

	/**
	 * Called with keys for key strokes, return true if consumed
	 * 
	 * @param keyCode
	 *            key code of keyboard event
	 */
	boolean onKey(int keyCode);

	/**
	 * The controller asks onEvent(ANY) to decide whether a finished step is recorded in the undo
	 * history, RELEASE in handleTouch and DRAG in handleDrag to decide whether focus and hints
	 * change.
	 */
	public enum Trigger {
		ANY,
		PRESS,
		RELEASE,
		DRAG,
		VALUE,
	}

	/** @return whether the tool reacts to the given trigger */
	boolean onEvent(Trigger trigger);

	/** @return true if the plan view may be cached while the tool is active */
	public boolean isRepeatable();

	/** @return the render mode to use while the tool is active */
	public PlanView.RenderMode getRenderMode();

	/**
	 * Invoked on cancel, e.g. by the back key.
	 * 
	 * @param pc
	 *            PlanController to operate on.
	 * @return true, if the cancel was consumed by the tool
	 */
	boolean resetCursor(PlanController pc);

	/**
	 * @param pc PlanController to operate on.
	 * @param model Model to operate on
	 * @param level Level to operate on
	 * @param plan PlanView to draw on
	 */
	boolean onFinish(PlanController pc, Model model, Level level, PlanView plan);

	/**
	 * Handle an user click at position in view element coordinates.
	 * 
	 * @param pc PlanController to operate on.
	 * @param model Model to operate on
	 * @param level Level to operate on
	 * @param plan PlanView to draw on
	 * @param x
	 *            X-coordinate of click in view frame
	 * @param y
	 *            Y-coordinate of click in view frame
	 * @return true if the tool is finished
	 */
	boolean onClick(PlanController pc, Model model, Level level, PlanView plan, double x, double y);

	/**
	 * Called before the tool gets active. A hit stored into the result array
	 * is selected afterwards.
	 * 
	 * @param pc PlanController to operate on.
	 * @return false, if the tool is not to be activated
	 */
	boolean fillToolbar(PlanController pc, HitResult[] result);

	/**
	 * Handle the pointer going down at position in view element coordinates
	 * ({@link PlanController#handlePress}).
	 * 
	 * @param model Model to operate on
	 * @param level Level to operate on
	 * @param plan PlanView to draw on
	 * @param dx
	 *            X-coordinate in view frame
	 * @param dy
	 *            Y-coordinate in view frame
	 * @return true if the tool is finished
	 */
	boolean onDrag(Model model, Level level, PlanView plan, double dx, double dy, int xRel, int yRel);

	/**
	 * Handle a value change, e.g. a scale.
	 * 
	 * @param model Model to operate on
	 * @param level Level to operate on
	 * @param plan PlanView to draw on
	 * @param pc PlanController to operate on.
	 * @param delta the value
	 * @return true if the tool is finished
	 */
	boolean onScroll(Model model, Level level, PlanView plan, PlanController pc, double delta);

	/**
	 * Draw the tool using the provided {@link Canvas2}.
	 * 
	 * @param c
	 *            {@link Canvas2} to draw on.
	 * @param plan Viewport to draw in
	 * @param m
	 *            {@link DisplayMode} of the {@link Canvas2}
	 */
	boolean draw(Canvas2 c, Viewport plan, DisplayMode m);

	/**
	 * @return string resource of the tool's title.
	 */
	public int getTitleRes();
	
	/** Handles a pointer move while pressed ({@link PlanController#handleDrag}). */
	public boolean onDragEnd(Model model, Level level, PlanView plan,
			double x, double y, int xRel, int yRel);

	/**
	 * When false, setTool opens the tool panel on activation.
	 */
	boolean isFinished();
	
	boolean isActive();
	
	/**
	 * A locked tool counts as pending in hasPendingTool even if it does not react to ANY, so
	 * loading a snapshot replaces it with an AcceptCommand.
	 */
	boolean isLocked();

	/**
	 * Returns true, if the level's bounds override the view's bounds while
	 * the tool is active.
	 */
	public boolean isPersistent();

	/**
	 * Returns how scale values are treated.
	 */
	public DoorMode getDoorMode();

	/**
	 * NO makes handleScale return false without passing the value on; YES passes it unchanged;
	 * DOOR adds ViewSettings.gridStep when that is non-zero.
	 */
	public enum DoorMode {
		/** Scale values are ignored */
		NO,
		/**
		 * Scale values are passed on unchanged.
		 */
		YES,
		/** Scale values get the door width offset added */
		DOOR;
	}

	/**
	 * The controller returns null instead of calling this while no tool is active.
	 */
	public HitResult.HitType[] getHandles();

	/** @return the kind of elements to handle by the tool */
	public HitResult.ItemFilter getHandleKind();

	/**
	 * Called when the tool gets active.
	 * 
	 * @return true if the tool is finished
	 */
	boolean onPress(PlanController planController, Model model, Level level, PlanView plan,
			HitResult[] selector);

	public boolean isChecked();

	/**
	 * While true, a new selection through applyTarget replaces this tool with an AcceptCommand.
	 */
	public boolean isEditing();
}
