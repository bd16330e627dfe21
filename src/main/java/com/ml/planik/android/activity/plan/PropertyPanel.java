/*
 * Shows a panel for the current plan selection. The panel has a title, up to two dimension buttons
 * and an option picker, and is built from a ViewStub the first time it is needed. onSelect stores
 * the HitResult in target, and updateLabels, the dimension buttons and DimensionController all
 * read that field. The views and the KeyboardController exist only after inflate, so the entry
 * points check built before touching them. A dimension edit goes through openEditor, which opens
 * the keyboard; keyboard values come back through applyValue into controller.handleFrame.
 */
package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.android.Throttle;
import com.ml.planik.command.OptionCommand;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.Tool;
import com.ml.planik.model.Door;
import com.ml.planik.model.Model;
import com.ml.planik.model.Option;
import com.ml.planik.model.Room;
import com.ml.planik.model.Shape;
import com.ml.planik.furniture.SymbolLibrary;
import com.ml.planik.label.ItemGroup;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

/**
 * Property panel
 */
public final class PropertyPanel implements PlanController.Listener {
	private final Activity activity;
	private final Resources resources;

	private final PlanView planView;
	private final PlanController controller;
	private final Model model;

	/**
	 * This field and the view fields below stay null until inflate runs.
	 */
	private KeyboardController keyboard;
	private View panel;
	private TextView titleView;
	private Button dim1Button, dim2Button, customPickerButton;
	private View labelSeparator;
	private NumberPicker customPicker;
	/**
	 * Set once inflate has run. It gates lazy creation because a ViewStub can be inflated only
	 * once, after which findViewById no longer finds the stub.
	 */
	private boolean built;
	/**
	 * The current selection; null means nothing is selected.
	 */
	private HitResult target;
	private final DimensionController dimensions = new DimensionController();

	public PropertyPanel(final Activity activity, PlanView planView, Model model,
			PlanController controller) {
		this.activity = activity;
		this.planView = planView;
		this.controller = controller;
		this.model = model;
		this.resources = activity.getResources();
	}

	/**
	 * updateLabels passes each call through requestRun, and runAction calls updateLabels(true)
	 * again, so title refreshes are spaced at least 250 ms apart.
	 */
	private Throttle labelsThrottle = new Throttle(250L) {
		@Override
		protected void runAction() {
			updateLabels(true);
		}
	};

	@Override
	public boolean adjustValue(double deltaY) {
		// Inflating here guarantees keyboard is non-null before it is used.
		if (!built) inflate();
		return keyboard.updateFromValue(deltaY);
	}

	@Override
	public void onDimensionSelected(int dim) {
		if (!built) inflate();
		// Only indices 0 and 1 open an editor; any other value is ignored.
		if (dim == 0) dimensions.openEditor(0);
		else if (dim == 1) dimensions.openEditor(1);
	}
	
	@Override
	public void onEdit(PlanController pc) {
		// dimensions edit
		if (target == null || target.scope == null) return;
		if (target.scope instanceof Shape) {
			Shape shape = (Shape) target.scope;
			// countItems is used here as the chosen dimension index. A value of -1 on a shape with
			// two or more dimensions means none was picked, so the user is asked to pick one.
			int dim = shape.countItems();

			if (shape.getDimensionCount() > 1 && dim == -1) {
				pc.showMessage(R.string.property_select_dimension, false);
				return;
			}

			if (!built) inflate();
			// Any value other than 1, including -1 on a single-dimension shape, edits dimension 0.
			if (dim == 1) dimensions.openEditor(1);
			else dimensions.openEditor(0);
		}
	}

	@Override
	public boolean tryDismissKeyboard() {
		// Short-circuiting means keyboard is read only after inflate has run.
		return built && target != null && keyboard.hideKeyboard(true);
	}

	@Override
	public void onSelect(HitResult target) {
		this.target = target;
		// Clearing the selection before the panel exists does nothing, so deselecting never builds
		// the panel.
		if (target == null && !built) return;

		if (!built) inflate();

		// A new selection always closes any dimension editor that was open for the old one.
		keyboard.hideKeyboard(false);

		if (hasDimensionTarget()) {
			Shape shape = (Shape) target.scope;
			// The separator shows only when both dimension buttons can appear. The buttons
			// themselves are filled in later by updateLabels.
			labelSeparator.setVisibility(shape.getDimensionCount() > 1 ? View.VISIBLE : View.GONE);
		} else {
			dim1Button.setVisibility(View.GONE);
			dim2Button.setVisibility(View.GONE);
			labelSeparator.setVisibility(View.GONE);
		}

		if (target != null && target.scope instanceof Option) {
			Option option = (Option) target.scope;

			// The value is reset to 0 before the labels are swapped, then max is set to the last
			// label index. For example, three labels give a max of 2.
			customPicker.setMinValue(0);
			customPicker.setValue(0);
			customPicker.setDisplayedValues(option.getOptionLabels());
			customPicker.setMaxValue(option.getOptionLabels().length-1);
			customPicker.setValue(option.getValueIndex());
			customPicker.setWrapSelectorWheel(false);
			
			customPickerButton.setVisibility(View.VISIBLE);
			// The button text is the option title plus the current choice, for example "Title:
			// second label" when getValueIndex returns 1.
			customPickerButton.setText(resources.getString(option.getOptionTitleRes()) + ": " + option.getOptionLabels()[option.getValueIndex()]);
		} else {
			customPickerButton.setVisibility(View.GONE);
		}
		// The picker always starts hidden; clicking customPickerButton swaps it in.
		customPicker.setVisibility(View.GONE);

		updateLabels(true);
	}

	/**
	 * Bridge between KeyboardController and this panel: it reads target for each keyboard request
	 * and sends entered values to the controller.
	 */
	public class DimensionController {
		// Names the keyboard uses for applyValue, getDimension and applyToolTarget.
		public double setFieldValue(int dim, double value, boolean apply) {
			return applyValue(dim, value, apply);
		}

		public double getFieldValue(int dim) {
			return getDimension(dim);
		}

		public boolean nextField() {
			return applyToolTarget();
		}

		public double getDimension(int dim) {
			// Returns 0 when nothing is selected or the selection is not a Shape.
			if (target == null || target.scope == null) return 0;
			if (target.scope instanceof Shape) {
				Shape shape = (Shape)target.scope;
				return shape.getValueAt(dim);
			}
			return 0;
		}

		public boolean applyToolTarget() {
			// Acts only while a tool is active. It applies the shape's parent hit when there is
			// one, otherwise target, and returns true so the caller knows the step was taken.
			if (controller.getTool() != null && controller.getTool().isActive()) {
				HitResult ht = null;
				if (target != null && target.scope instanceof Shape) {
					ht = ((Shape) target.scope).getParentHit();
				}
				controller.applyTarget(ht == null ? target : ht, true);
				return true;
			}
			return false;
		}

		public double applyValue(int dim, double value, boolean apply) {
			if (target != null && target.scope instanceof Shape) {
				Shape shape = (Shape)target.scope;
				// The other dimension (1-dim, so 1 when editing 0) is read before handleFrame, so
				// a change made as a side effect of this edit can be detected.
				double prev1 = shape.getDimensionCount() > 1 ? shape.getValueAt(1-dim) : 0;
				controller.handleFrame(value);
				// Once a commit leaves the tool inactive, both buttons are rebuilt from the shape.
				if (apply && controller.getTool() != null && !controller.getTool().isActive()) {
					if (hasDimensionTarget()) setupDimensionButtons((Shape)target.scope);
				}
				if (shape.getDimensionCount() > 1) {
					double val = shape.getValueAt(1 - dim);
					// The other button is rewritten only if that value moved by more than the zero
					// tolerance.
					if (!GeometryUtils.isZero(prev1-val)) {
						// secondary dimension has changed - update the button
						if (dim == 0) {
							setDimensionButton(dim2Button, val, planView.getUnit());
						} else {
							setDimensionButton(dim1Button, val, planView.getUnit());
						}
					}
				}
				// Returns the value read back from the shape, which may differ from the requested
				// value.
				return getDimension(dim);
			}
			// Without a shape target the value is echoed back unchanged.
			return value;
		}

		public void openEditor(int dim) {
			if (!hasDimensionTarget()) return;

			// check for lock
			switch(((Shape)target.scope).getState(dim)) {
			// A locked dimension shows a toast and returns before any tool or keyboard change.
			case LOCKED:
				Toast.makeText(panel.getContext(), R.string.command_resize_locked,
						Toast.LENGTH_LONG).show();
				return;
			case LOCKED_OTHER:
				Toast.makeText(panel.getContext(), R.string.command_resize_locked_other,
						Toast.LENGTH_LONG).show();
				return;
			default:
			}

			// open from correct dimension
			Tool ct = controller.getTool();
			// The current tool first gets a chance to switch to this dimension through onKey. A
			// new edit tool is installed only if there is no tool or it declines.
			if (ct == null || !ct.onKey(dim)) {
				Shape shape = (Shape)target.scope;
				controller.setTool(shape.getEditTool(shape, dim));
			}

			// make sure the other dimension button shows its value
			Shape shape = (Shape)target.scope;
			// Refreshes the button of the other dimension so both buttons show current values
			// while editing. The dim2 button is refreshed only if the shape has a second
			// dimension.
			if (dim == 1) {
				Model.Unit anchor = shape.getDimensionUnit(0); 
				setDimensionButton(dim1Button, shape.getValueAt(0), anchor == null ? planView.getUnit() : anchor );
			} else {
				if (shape.getDimensionCount() > 1) {
					Model.Unit anchor = shape.getDimensionUnit(1); 
					setDimensionButton(dim2Button, shape.getValueAt(1), anchor == null ? planView.getUnit() : anchor );
				}
			}
			Model.Unit anchor = shape.getDimensionUnit(dim); 
			// A per-dimension unit on the shape overrides the plan's unit; the same fallback is
			// used for both buttons.
			keyboard.show(dim, anchor == null ? planView.getUnit() : anchor, shape.allowsZero(dim), false);
		}
	}

	/**
	 * A shape with one dimension shows dim1Button and hides dim2Button; a shape with zero
	 * dimensions hides both.
	 */
	private void setupDimensionButtons(final Shape shape) {
		Model.Unit anchor;
		anchor = shape.getDimensionUnit(0);
		if (shape.getDimensionCount() > 0) setDimensionButton(dim1Button, shape.getValueAt(0), anchor == null ? planView.getUnit() : anchor );
		else dim1Button.setVisibility(View.GONE);
		anchor = shape.getDimensionUnit(1);
		if (shape.getDimensionCount() > 1) setDimensionButton(dim2Button, shape.getValueAt(1), anchor == null ? planView.getUnit() : anchor );
		else dim2Button.setVisibility(View.GONE);
	}

	@Override
	public void refresh() {
		// Rebuilds the whole panel from the same selection.
		onSelect(target);
	}
	
	@Override
	public void onValueChanged() {
		if (hasDimensionTarget()) {
			if (!built) inflate();
			setupDimensionButtons((Shape) target.scope);
		}
	}

	@Override
	public void updateLabels(final boolean incrementally) {
		// Returns early when the throttle decides this call should not proceed now.
		if (labelsThrottle.requestRun(incrementally)) return;

		// get title
		boolean valid = target != null;
		if (valid && !built) inflate();
		if (valid) {
			switch (target.type) {
			case CORNER:
				titleView.setText(R.string.selected_corner);
				break;
			case DOOR: {
				Door p = (Door) target.scope;
				// Door types not listed leave the previous title text in place.
				switch (p.getDoorType()) {
				case DOOR:
					titleView.setText(R.string.selected_door);
					break;
				case WINDOW:
					titleView.setText(R.string.selected_window);
					break;
				case HOLE:
					titleView.setText(R.string.selected_hole);
					break;
				case GARAGE_DOOR:
					titleView.setText(R.string.selected_garage);
					break;
				case ROLLER_DOOR:
					titleView.setText(R.string.selected_roller);
					break;
				case SLIDING_HUNG_DOOR: case SLIDING_DOOR:
					titleView.setText(R.string.selected_sliding);
					break;
				case DOUBLE_DOOR:
					titleView.setText(R.string.selected_doubledoor);
					break;
				case FOLDING_DOOR: case DOUBLE_FOLDING_DOOR:
					titleView.setText(R.string.selected_folding);
					break;
				case POCKET: case DOUBLE_POCKET:
					titleView.setText(R.string.selected_pocket);
					break;
				default:
					break;
				}
				break;
			}
			case EDGE:
				titleView.setText(R.string.selected_wall);
				break;
			case WALL:
				titleView.setText(R.string.selected_internalWall);
				break;
			case ROOM: {
				Room r = (Room) target.scope;
				// The floor area is scaled by 10000 before it is formatted by the plan unit.
				String area = planView.getUnit().formatArea(r.getFloorArea()/10000.0);
				String roomName = r.isBalcony() ? resourceString("selected_balcony") : resourceString("selected_room");
				roomName = labelText(r, roomName, planView.getUnit());
				// Avoids a doubled title such as "12 m² (12 m²)" when the room's label text
				// already equals the area.
				titleView.setText(area.equals(roomName) ? roomName : roomName + " (" + area + ")");
				break;
			}
			case FURNITURE: {
				com.ml.planik.furniture.Shape r = (com.ml.planik.furniture.Shape) target.scope;
				// Title precedence: custom name, then title resource, then library label, then a
				// string resource. For a shape named "a.b" the resource looked up is
				// command_stuff_a_b; a room-style label may then replace it.
				if (!GeometryUtils.isEmpty(r.getCustomName())) titleView.setText(r.getCustomName());
				else if (r.getTitleRes() > 0) titleView.setText(r.getTitleRes());
				else {
					String l = SymbolLibrary.labels.get(r.getShapeName());
					if (l == null) l = resourceString("command_stuff_" + r.getShapeName().replaceAll("[.]", "_"));
					l = labelText(r, l, planView.getUnit());
					titleView.setText(l);
				}
				break;
			}
			case LABEL: {
				StyledLabel label = (StyledLabel) target.scope;
				// The label's text is flattened to one line and shortened before it is used as the
				// title.
				titleView.setText(trimLabel(label.getText(planView.getUnit(), model.getCurrentLevel())));
				break;
			}
			case GROUPING:
				titleView.setText(R.string.command_stuff_symbolgroup_tip);
				break;
			case MEASURING:
				titleView.setText(R.string.command_measureRoom_tip);
				break;
			case COPY_COLOR:
				titleView.setText(R.string.command_copyColor_tip);
				break;
			case DRAWING:
				titleView.setText(R.string.command_draw_tip);
				break;
			case DRAWING_ANNOTATION:
				titleView.setText(R.string.command_draw_annotation_tip);
				break;
			case BACKGROUND:
				titleView.setText(R.string.command_stuff_background);
				break;
			case DIM:
			case DIM_LABEL:
				titleView.setText(R.string.selected_dim);
				break;
			case DIM_LEVEL:
				titleView.setText(R.string.selected_dim_level);
				break;
			case DRAWING_DIM:
				titleView.setText(R.string.command_draw_dim_tip);
				break;
			case VERIFY_TAGS:
				titleView.setText(R.string.command_verify_tags_tip);
				break;
			default:
				// Unhandled types leave valid false, which hides the panel.
				valid = false;
				break;
			}
		}

		// The dimension buttons are refreshed on every label update, not only on selection.
		if (hasDimensionTarget()) {
			setupDimensionButtons((Shape) target.scope);
		}

		// When the panel was never built there is nothing to hide, so visibility is only set once
		// it exists.
		if (built) panel.setVisibility(valid ? View.VISIBLE : View.GONE);
	}

	private boolean hasDimensionTarget() {
		return target != null && 
			target.scope instanceof Shape && ((Shape)target.scope).getDimensionCount() > 0;
	}

	private void inflate() {
		built = true;
		// built is set first so that nested checks made during setup see the panel as present.
		panel = ((ViewStub) activity.findViewById(R.id.property_dialog)).inflate();

		titleView = (TextView) panel.findViewById(R.id.property_title);
		labelSeparator = panel.findViewById(R.id.property_label_sep);

		// setup keyboard
		activity.findViewById(R.id.keyboard).setVisibility(View.VISIBLE);
		keyboard = new KeyboardController(activity, controller, dimensions);
		
		// setup dimension buttons
		dim1Button = (Button) panel.findViewById(R.id.property_button_dim1);
		dim2Button = (Button) panel.findViewById(R.id.property_button_dim2);
		// The tags hold each button's dimension index, which the shared click listener passes to
		// openEditor.
		dim1Button.setTag(0);
		dim2Button.setTag(1);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dimensions.openEditor((Integer)v.getTag());
			}
		};
		dim1Button.setOnClickListener(listener);
		dim2Button.setOnClickListener(listener);
		
		// option picker
		customPickerButton = (Button) panel.findViewById(R.id.property_customPickerButton);
		customPickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Option handling is installed as the tool only when the selection is an Option.
				if (target == null || target.scope == null) return;
				customPickerButton.setVisibility(View.GONE);
				customPicker.setVisibility(View.VISIBLE);
				if (target.scope instanceof Option) {
					controller.setTool(new OptionCommand((Option)target.scope));
				}
			}
		});
		
		customPicker = (NumberPicker) panel.findViewById(R.id.property_customPicker);
		customPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// The picker index is handed to the controller as the frame value, where the
				// OptionCommand tool installed on click receives it.
				controller.handleFrame(newVal);
			}
		});
	}

	private static final void setDimensionButton(Button button, double value, Model.Unit anchor) {
		// anchor must be non-null; every caller substitutes the plan unit when the shape gives
		// none.
		button.setText(anchor.formatWholeWithUnit(value, true));
		button.setVisibility(View.VISIBLE);
	}

	private static String trimLabel(final String ss) {
		if (ss == null) return null;
		// Line breaks become spaces, then the text is cut to 15 characters by
		// GeometryUtils.truncate.
		String s = ss.replaceAll("\\r?\\n", " ").trim();
		s = GeometryUtils.truncate(s, 15, true);
		return s;
	}

	private String resourceString(String name) {
		// Dots become underscores. When no resource exists, the lookup key itself is returned and
		// shown as text.
		int rId = resources.getIdentifier(name.replace('.', '_'), "string", PlanMieszkaniaActivity.packageName);
		return rId > 0 ? resources.getString(rId) : name;
	}

	private String labelText(ItemGroup group, String defaultName, Model.Unit unit) {
		// Uses the first label item unless a primary one exists. An empty result falls back to
		// defaultName; otherwise the text is trimmed to one short line.
		if (group.getLabelItems().isEmpty()) return defaultName;
		String item = group.getLabelItems().get(0).getText(unit, model.getCurrentLevel());
		for (StyledLabel st: group.getLabelItems()) {
			if (st.isPrimary()) {
				item = st.getText(unit, model.getCurrentLevel());
				break;
			}
		}
		if (!GeometryUtils.isEmpty(item)) item = trimLabel(item);
		else item = defaultName;
		return item;
	}
}
