/*
 * Tool that shows which furniture and doors share a tag with a picked item. onPress(controller,
 * ...) starts it: it checks the currently selected item, clears the selection and puts a
 * VERIFY_TAGS entry in scopes[0] whose accept command clears the target. Each later pointer press
 * on a furniture or door hit re-runs checkTags, which records the item and its tag and reports the
 * result. draw outlines the picked item, plus every shape and door that
 * GeometryUtils.equalsOrBlank pairs with the tag.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.NullElement;
import com.ml.planik.furniture.Shape;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.SelectionOutline;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;

public class VerifyTagsCommand extends PointerCommand {
	/**
	 * One outline builder is shared by all instances. Each outline call is followed by fill or
	 * stroke before the next outline is built.
	 */
	private static final SelectionOutline TAG_RENDERER = new SelectionOutline();
	/**
	 * Set only by the starting onPress. draw reads its building, items and sorted points, so
	 * drawing depends on that call having run first.
	 */
	private Level plan;
	private com.ml.planik.model.Tool selectedItem;
	private String selectedTag;
	private boolean refreshPending;

	/**
	 * A null item leaves the previous item and tag untouched. Only Shape and Door carry a tag
	 * here; any other item gets a null tag and the error message.
	 */
	private void checkTags(com.ml.planik.model.Tool item, PlanController controller) {
		if (item == null) {
			return;
		}

		selectedItem = item;
		selectedTag = null;
		if (selectedItem instanceof Shape) {
			selectedTag = ((Shape) selectedItem).getTag();
		} else if (selectedItem instanceof Door) {
			selectedTag = ((Door) selectedItem).getTag();
		}
		if (GeometryUtils.isBlank(selectedTag)) {
			controller.showMessage(R.string.command_verify_tags_error, false);
		} else {
			controller.showMessage(R.string.command_verify_tags_ok, false, selectedTag);
		}
	}

	@Override
	public Tool.Outcome onPress(Model model, Level plan, PlanView view, PlanController controller, HitResult hit) {
		if (hit != null) {
			checkTags(hit.scope, controller);
		}
		return Tool.Outcome.NOTFINISHED_HANDLED;
	}

	@Override
	public void onUpdate(Level plan, PlanController controller) {
		if (refreshPending) {
			controller.redo();
		}
	}

	@Override
	public boolean onEvent(Tool.Trigger trigger) {
		return false;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] scopes) {
		this.plan = plan;
		checkTags(view.getSelectedTool(), controller);
		view.selectWithRefresh((com.ml.planik.model.Tool) null, true);
		scopes[0] = HitResult.forType(HitResult.HitType.VERIFY_TAGS, new NullElement(), new AcceptCommand() {
			@Override
			public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] scopes) {
				controller.applyTarget((HitResult) null, true);
				return true;
			}
		});
		refreshPending = false;
		return false;
	}

	@Override
	public boolean draw(Canvas2 canvas, Viewport port, DisplayMode mode) {
		// Nothing extra is drawn until an item is checked, or when the item is neither a Shape nor
		// a Door.
		if (selectedItem == null) {
			return true;
		}
		if (selectedItem instanceof Shape) {
			TAG_RENDERER.outlineShape(canvas, (Shape) selectedItem, port.toModelLength(12));
		} else if (selectedItem instanceof Door) {
			TAG_RENDERER.outlineSegment(canvas, ((Door) selectedItem).getGeometry(plan.building, plan),
					port.toModelLength(12));
		} else {
			return true;
		}
		// The picked item gets a solid stroke of width 2 with a margin of 12 view units converted
		// to model length. Matches get a dashed stroke of width 1 with a margin of 6.
		canvas.setStroke(2, false);
		canvas.setColor(0);
		TAG_RENDERER.fill(canvas);
		canvas.setStroke(1, false, new float[] { 10, 10 });
		// A blank tag skips matching, so only the picked item is outlined.
		if (!GeometryUtils.isBlank(selectedTag)) {
			for (Shape i : plan.items.getAll()) {
				// Among shapes, only those that are neither resizable nor background are compared.
				if (!i.isResizable() && !i.isBackground() && GeometryUtils.equalsOrBlank(selectedTag, i.getTag())) {
					TAG_RENDERER.outlineShape(canvas, i, port.toModelLength(6));
					canvas.setColor(0x805dfc73);
					TAG_RENDERER.stroke(canvas);
					canvas.setColor(0);
					TAG_RENDERER.fill(canvas);
				}
			}
			for (Door i : plan.sortedPoints.getAll()) {
				if (GeometryUtils.equalsOrBlank(selectedTag, i.getTag())) {
					Door.Shape shape = i.getGeometry(plan.building, plan);
					// Doors with empty geometry are skipped even when their tag matches.
					if (!shape.isEmpty()) {
						TAG_RENDERER.outlineSegment(canvas, shape, port.toModelLength(6));
						canvas.setColor(0x805dfc73);
						TAG_RENDERER.stroke(canvas);
						canvas.setColor(0);
						TAG_RENDERER.fill(canvas);
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean isLocked() {
		return true;
	}

	@Override
	public HitResult.HitType[] getHandles() {
		// Pointer hits are limited to furniture and doors, the only types checkTags reads a tag
		// from.
		return new HitResult.HitType[] { HitResult.HitType.FURNITURE, HitResult.HitType.DOOR };
	}

	@Override
	public HitResult.ItemFilter getHandleKind() {
		return GroupCommand.identityPicker;
	}
}
