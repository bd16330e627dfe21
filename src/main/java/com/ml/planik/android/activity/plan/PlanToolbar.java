/*
 * Builds the horizontal action toolbar on the plan screen and keeps it in step with the current
 * selection and the levels panel. setSelection fills visibleItems from the hit's actions plus
 * color and hatch tools, while showLevels swaps in level-editing actions. savedItems keeps the
 * selection's items so hideLevels can put them back. updateAdapter then rebuilds the adapter list
 * as visible items followed by editing and global commands. A tap goes from the view holder to
 * execute, which sends commands matched by identity to the activity and hands every other item to
 * the controller as its active tool.
 */
package com.ml.planik.android.activity.plan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.HelpActivity;
import com.ml.planik.android.SettingsActivity;
import com.ml.planik.android.SharedPreferencesStore;
import com.ml.planik.android.Throttle;
import com.ml.planik.command.AddLevelCommand;
import com.ml.planik.command.BackgroundPositionCommand2;
import com.ml.planik.command.CloneLevelCommand;
import com.ml.planik.command.ColorCommand;
import com.ml.planik.command.CopyColorTool;
import com.ml.planik.command.CopyTool;
import com.ml.planik.command.DefaultCommand;
import com.ml.planik.command.DeleteLevel;
import com.ml.planik.command.HatchCommand;
import com.ml.planik.command.LabelCommand;
import com.ml.planik.command.LevelMoveAction;
import com.ml.planik.command.MirrorPlanAction;
import com.ml.planik.command.PasteCommand2;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.PropertiesCommand;
import com.ml.planik.command.RedoCommand;
import com.ml.planik.command.Tool;
import com.ml.planik.command.UndoCommand;
import com.ml.planik.model.Labelled;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.furniture.Line;
import com.ml.planik.furniture.NumberMarker;
import com.ml.planik.furniture.RectangleHatch;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Toolbar on the plan screen.
 */
public final class PlanToolbar implements PlanController.Hints {
	/**
	 * The command instances are static, so every PlanToolbar shares them, and execute matches the
	 * global ones by reference rather than by type.
	 */
	private static final AddLevelCommand addLevelCommand = new AddLevelCommand();
	private static final CloneLevelCommand cloneLevelCommand = new CloneLevelCommand(null);
	private static final CopyTool copyTool = new CopyTool(null);
	private static final DeleteLevel deleteLevel = new DeleteLevel(-1);
	private static final LevelMoveAction levelUp = new LevelMoveAction(-1, true);
	private static final LevelMoveAction levelDown = new LevelMoveAction(-1, false);
	/**
	 * Unlike the other ToolbarCommand instances, this one is not matched in execute, so it becomes
	 * the controller's tool and on press switches to the properties tool for the pressed level.
	 */
	private static final ToolbarCommand propertiesCommand = new ToolbarCommand(R.drawable.ic_action_settings, R.string.command_properties) {
		@Override
		public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] support) {
			controller.setTool(PropertiesCommand.forLevel(level));
			return true;
		}
	};
	private static final BackgroundPositionCommand2 backgroundPositionCommand = new BackgroundPositionCommand2();
	private static final MirrorPlanAction mirrorCommand = new MirrorPlanAction();
	private static final PasteCommand2 pasteCommand = new PasteCommand2();
	private static final UndoCommand undoCommand = new UndoCommand();
	private static final RedoCommand redoCommand = new RedoCommand();
	/**
	 * Each of these is dispatched by identity in execute and mapped to an activity call or an
	 * Intent, so the instances must not be replaced by equal copies.
	 */
	private static final ToolbarCommand shareCommand = new ToolbarCommand(R.drawable.ic_action_share, R.string.command_share);
	private static final ToolbarCommand shareSdCommand = new ToolbarCommand(R.drawable.ic_action_sd_card, R.string.command_share_sd);
	private static final ToolbarCommand printCommand = new ToolbarCommand(R.drawable.ic_action_print, R.string.command_print);
	private static final ToolbarCommand projectCommand = new ToolbarCommand(R.drawable.ic_action_settings, R.string.command_project);
	private static final ToolbarCommand settingsCommand = new ToolbarCommand(R.drawable.ic_action_settings, R.string.command_settings);
	private static final ToolbarCommand helpCommand = new ToolbarCommand(R.drawable.ic_action_book , R.string.menu_help);
	private static final ToolbarCommand tourCommand = new ToolbarCommand(R.drawable.ic_action_help, R.string.menu_tour);
	private static final ToolbarCommand view3dCommand = new ToolbarCommand(R.drawable.ic_action_3d, R.string.menu_3d);
	private static final ToolbarCommand importCommand = new ToolbarCommand(R.drawable.ic_action_down, R.string.menu_import);

	/**
	 * Context items for the current selection or the open levels panel; they are placed first in
	 * the adapter and counted as its highlighted items.
	 */
	private final List<Tool> visibleItems = new ArrayList<Tool>();
	/**
	 * Copy of the selection's items, taken in setSelection and restored by hideLevels once the
	 * levels panel closes; showLevels leaves it untouched.
	 */
	private final List<Tool> savedItems = new ArrayList<Tool>();
	/**
	 * Last hit passed to setSelection, compared with the next one to decide whether the toolbar
	 * scrolls back to the start.
	 */
	private HitResult selection;
	/**
	 * Renames the current level: the label target is the level itself, and each change asks the
	 * activity to refresh its level list.
	 */
	private final LabelCommand levelCommand = new LabelCommand(null, "level", R.string.command_renameLevel, R.array.level_names, true) {
		@Override
		public Labelled getTarget(PlanController controller, Model model, Level level) {
			return level;
		}

		@Override
		public void onChanged() {
			PlanToolbar.this.activity.notifyLevelsChanged();
		}
	};
	private final PlanMieszkaniaActivity activity;
	private final RecyclerView toolbarView;
	private final View levelsPanel;
	private final View levelsButton;
	private final PlanController controller;
	/**
	 * Read once in the constructor from the stored feature flags; it controls whether the import
	 * command is offered.
	 */
	private final boolean premium;
	private final ToolbarAdapter adapter;

	/**
	 * Creates a toolbar linked to the given activity.
	 * @param activity the activity
	 * @param controller drawing controller
	 */
	public PlanToolbar(final PlanMieszkaniaActivity activity, PlanController controller) {
		this.activity = activity;
		toolbarView = (RecyclerView) activity.findViewById(R.id.plan_toolbar);
		toolbarView.setHasFixedSize(true);
		this.controller = controller;
		premium = FeatureManager.fromStore(SharedPreferencesStore.getInstance(activity)).hasPolygon();
		adapter = new ToolbarAdapter(this, controller, activity);
		toolbarView.setAdapter(adapter);
		levelsPanel = activity.findViewById(R.id.levels);
		levelsButton = activity.findViewById(R.id.levels_button);
		// The levels button reuses the toolbar_icon image and label ids so it looks like a toolbar
		// item; its background marks whether the panel is open.
		levelsButton.setBackgroundResource(R.drawable.toolbar_background);
		((ImageView)levelsButton.findViewById(R.id.toolbar_button_image)).setImageResource(R.drawable.ic_action_levels);
		((TextView)levelsButton.findViewById(R.id.toolbar_button_label)).setText(R.string.command_level);
		levelsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (levelsPanel.getVisibility() == View.GONE) {
					showLevels();
				} else {
					hideLevels();
				}
			}
		});
		// first time nothing is displayed.
		setSelection((HitResult) null);
		
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		// Defaults to true, so the scroll hint plays until one of the animator listeners below
		// stores false.
		final boolean doDemo = settings.getBoolean("toolbarScrollDemo", true);
		if (doDemo) {
			// Peak scroll is 85% of one button's width, applied twice over at the top of each
			// cycle.
			final float scrollDistance = activity.getResources().getDimensionPixelSize(R.dimen.toolbar_button) * 0.85f;
			// three back-and-forth scroll cycles hinting that the toolbar can be scrolled
			final ValueAnimator animator = ValueAnimator.ofFloat(0, (float) (Math.PI * 2) * 3);
			// Six seconds at a linear rate over 6π radians gives three cycles of two seconds each.
			animator.setDuration(6000);
			animator.setInterpolator(new LinearInterpolator());
			final LinearLayoutManager layoutManager = (LinearLayoutManager) toolbarView.getLayoutManager();
			if (layoutManager != null) {
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(final ValueAnimator a) {
						// The offset is (1 - cos t) times scrollDistance: zero at t = 0, twice the
						// distance at t = π, and zero again at 2π. With an 100 px button,
						// scrollDistance is 85 and the list moves up to 170 px before coming back.
						layoutManager.scrollToPositionWithOffset(0, -(int) ((1 - Math.cos((Float) a.getAnimatedValue())) * scrollDistance));
					}
				});
				// Cancelling, for example by touch, stores the same flag as finishing, so the hint
				// is not shown again after either one.
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationCancel(final Animator animation) {
						onAnimationEnd(animation);
					}

					@Override
					public void onAnimationEnd(final Animator animation) {
						final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
						edit.putBoolean("toolbarScrollDemo", false);
						edit.apply();
					}
				});
				animator.setStartDelay(2500);
				animator.start();
				// Any touch on the toolbar stops the hint and removes this listener, and returning
				// false lets the touch go on to the buttons as usual.
				toolbarView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
					
					@Override
					public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
						animator.cancel();
						recyclerView.removeOnItemTouchListener(this);
						return false;
					}
				});
			}
		}
	}
	
	/**
	 * Stopping the scroll first keeps a running fling from moving the list again after the jump to
	 * position 0.
	 */
	private void scrollToStart() {
		toolbarView.stopScroll();
		final RecyclerView.LayoutManager layoutManager = toolbarView.getLayoutManager();
		if (layoutManager != null) {
			layoutManager.scrollToPosition(0);
		}
	}

	/**
	 * Only the saved copy is cleared, so the items on screen stay until the next setSelection or
	 * hideLevels.
	 */
	@Override
	public void clearItems() {
		savedItems.clear();
	}

	/**
	 * Executes an action chosen by the tool bar.
	 * @param action the action to execute
	 */
	public void execute(Tool action) {
		if (action == shareCommand) {
			activity.exportPlan(false);
		} else if (action == shareSdCommand) {
			activity.exportPlan(true);
		} else if (action == printCommand) {
			activity.printPlan(false);
		} else if (action == projectCommand) {
			activity.exportProject();
		} else if (action == settingsCommand) {
			activity.startActivity(new Intent(activity, SettingsActivity.class));
		} else if (action == helpCommand) {
			activity.startActivity(new Intent(activity, HelpActivity.class).putExtra("page", "quickstart.html#view"));
		} else if (action == tourCommand) {
			activity.showTips(true);
		} else if (action == view3dCommand) {
			activity.openTour3d();
		} else if (action == importCommand) {
			activity.pickProjectFile();
		} else {
			controller.setTool(action);
		}
	}

	@Override
	public void setSelection(HitResult hit) {
		visibleItems.clear();
		levelsPanel.setVisibility(View.GONE);
		levelsButton.setBackgroundResource(R.drawable.toolbar_background);
		if (hit != null) {
			if (hit.actions != null) {
				// Null entries in the hit's actions array are skipped, so only real tools reach
				// the adapter.
				for (Tool cmdType : hit.actions) {
					if (cmdType != null) {
						visibleItems.add(cmdType);
					}
				}
			}
			// Picks the preference key for the default color of the selected object's kind; the
			// key stays null for any other kind.
			String defaultColorPreferencesKey = null;
			if (hit.scope instanceof Room) {
				defaultColorPreferencesKey = "defRoomColor";
			} else if (hit.scope instanceof Line) {
				defaultColorPreferencesKey = "defLineColor";
			} else if (hit.scope instanceof StyledLabel) {
				defaultColorPreferencesKey = "defLabelColor";
			} else if (hit.scope instanceof RectangleHatch) {
				defaultColorPreferencesKey = "defRectangleHatchColor";
			} else if (hit.scope instanceof NumberMarker) {
				defaultColorPreferencesKey = "defNumCircleColor";
			}
			// The value decides how many color buttons appear: 1 adds a single ColorCommand with
			// the preference key, 2 adds two numbered ones (index 0 and 1), and 0 adds none. A
			// colorless Line is forced to 0. Any positive value also adds the copy-color tool,
			// even one above 2 that adds no ColorCommand.
			int colorTargets = hit.scope.getType();
			if (hit.scope instanceof Line) {
				if (((Line) hit.scope).isColorless()) {
					colorTargets = 0;
				}
			}
			if (colorTargets == 1) {
				visibleItems.add(new ColorCommand(hit.scope, 0, R.string.command_color, defaultColorPreferencesKey));
			} else if (colorTargets == 2) {
				visibleItems.add(new ColorCommand(hit.scope, 0, R.string.command_color_no0));
				visibleItems.add(new ColorCommand(hit.scope, 1, R.string.command_color_no1));
			}
			if (colorTargets > 0) {
				visibleItems.add(new CopyColorTool(hit));
			}
			// A hatch button is added only for shapes that report hatch types.
			if (hit.scope instanceof Shape && ((Shape) hit.scope).getHatchTypes() != null) {
				visibleItems.add(new HatchCommand((Shape) hit.scope));
			}
		}
		// Snapshot taken after all additions, so hideLevels restores the full selection set
		// including the color and hatch tools.
		savedItems.clear();
		savedItems.addAll(visibleItems);
		updateAdapter();
		// The scroll resets when a selection appears, disappears or changes kind, and is kept when
		// the new hit has the same kind. For example, null followed by null does not scroll, and a
		// hit followed by null does.
		if (selection == null || hit == null) {
			// scroll back when a selection appears or disappears
			if (hit != null || selection != null) {
				scrollToStart();
			}
		} else if (selection.kind != hit.kind) {
			// same kind of selection - preserve scroll
			scrollToStart();
		}
		selection = hit;
	}
	
	/**
	 * Waits 500 ms between refreshes of the level list; when the throttle fires it asks again with
	 * forced set to true.
	 */
	private final Throttle levelsScrollDelay = new Throttle(500) {
		@Override
		protected void runAction() {
			requestRefresh(true);
		};
	};
	
	@Override
	public void requestRefresh(boolean forced) {
		// Nothing is refreshed while the levels panel is hidden.
		if (levelsPanel.getVisibility() == View.GONE) {
			return;
		}
		// When the throttle reports that it took the request, the activity is not notified on this
		// call.
		if (levelsScrollDelay.requestRun(forced)) {
			return;
		}
		activity.notifyLevelsChanged();
	}
	
	@Override
	public void updateAdapter() {
		adapter.items.clear();
		adapter.items.addAll(visibleItems);
		adapter.normalItemCount = visibleItems.size();
		if (!controller.getCanvasHolder().getCanvas().isReadOnly()) {
			// editing actions
			if (Platform.planStore.exists()) {
				adapter.items.add(pasteCommand);
			}
			adapter.items.add(undoCommand);
			adapter.items.add(redoCommand);
		}
		// globals
		adapter.items.add(view3dCommand);
		adapter.items.add(shareCommand);
		adapter.items.add(shareSdCommand);
		if (premium) {
			adapter.items.add(importCommand);
		}
		// The Android print framework exists from KitKat on, so older devices get no print button.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			adapter.items.add(printCommand);
		}
		adapter.items.add(projectCommand);
		adapter.items.add(settingsCommand);

		adapter.items.add(helpCommand);
		adapter.items.add(tourCommand);
		// A full rebind also runs runTool again for every item, which refreshes each button's
		// enabled state.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void showLevels() {
		visibleItems.clear();
		activity.notifyLevelsChanged();
		levelsPanel.setVisibility(View.VISIBLE);
		levelsButton.setBackgroundResource(R.drawable.toolbar_background_selected);
		if (!controller.getCanvasHolder().getCanvas().isReadOnly()) {
			visibleItems.add(addLevelCommand);
			visibleItems.add(cloneLevelCommand);
			visibleItems.add(copyTool);
			visibleItems.add(deleteLevel);
			visibleItems.add(levelUp);
			visibleItems.add(levelDown);
			visibleItems.add(backgroundPositionCommand);
			visibleItems.add(mirrorCommand);
			visibleItems.add(propertiesCommand);
			visibleItems.add(levelCommand);
		}
		updateAdapter();
		scrollToStart();
	}
	
	/**
	 * @return whether the state changed
	 */
	@Override
	public boolean hideLevels() {
		// Returns false when the panel is already hidden, so callers can tell whether anything
		// changed.
		if (levelsPanel.getVisibility() == View.GONE) {
			return false;
		}
		levelsPanel.setVisibility(View.GONE);
		levelsButton.setBackgroundResource(R.drawable.toolbar_background);
		visibleItems.clear();
		visibleItems.addAll(savedItems);
		updateAdapter();
		return true;
	}

	/**
	 * Holds the flat list that updateAdapter builds; each row is a toolbar_icon button whose click
	 * goes back to PlanToolbar.execute.
	 */
	private static class ToolbarAdapter extends RecyclerView.Adapter<ToolbarAdapter.IconViewHolder>  {
		private List<Tool> items = new ArrayList<Tool>();
		/**
		 * Number of leading items that are drawn highlighted.
		 */
		private int normalItemCount = 0;
		private final PlanToolbar  plan;
		private final PlanController controller;
		private final LayoutInflater inflater;

		private ToolbarAdapter(PlanToolbar plan, PlanController controller, Context context) {
			this.plan = plan;
			this.controller = controller;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public IconViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return createItemView(parent, viewType);
		}

		@Override
		public void onBindViewHolder(final IconViewHolder holder, final int position) {
			bindItem(holder, position);
		}

		/**
		 * The background has three levels of priority: checked tools show as selected, then
		 * highlighted context items, then the plain style. controller.runTool(item) decides
		 * whether the button is enabled. A color filter of 0 leaves an enabled icon unchanged,
		 * while disabled icons get the fixed tint.
		 */
		public void bindItem(final IconViewHolder holder, final int position) {
			final Tool item = items.get(position);
			boolean checked = item.isChecked();
			// normal items are highlighted
			final boolean normal = position < normalItemCount;
			holder.itemView.setBackgroundResource(checked? R.drawable.toolbar_background_selected :
				(normal) ? R.drawable.toolbar_background_high :
				R.drawable.toolbar_background);
			holder.iconView.setImageResource(item.getIconRes());
			holder.labelView.setText(item.getTitleRes());
			final boolean runnable = controller.runTool(item);
			holder.itemView.setEnabled(runnable);
			holder.iconView.setColorFilter(runnable ? 0 : 0xff808080);
		}

		public IconViewHolder createItemView(final ViewGroup parent, final int viewType) {
			// attachToRoot is false because the RecyclerView adds the view itself.
			final View v = inflater.inflate(R.layout.toolbar_icon, parent, false);
			final IconViewHolder holder = new IconViewHolder(v);
			return holder;
		}

		private class IconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			ImageView iconView;
			TextView labelView;

			IconViewHolder(final View v) {
				super(v);
				iconView = (ImageView) v.findViewById(R.id.toolbar_button_image);
				labelView = (TextView) v.findViewById(R.id.toolbar_button_label);
				v.setOnClickListener(this);
			}

			@Override
			public void onClick(final View v) {
				// The position is NO_POSITION while the adapter is being changed, and the click is
				// dropped in that case rather than indexing the list.
				int adapterPosition = getAdapterPosition();
				if (adapterPosition != RecyclerView.NO_POSITION) {
					plan.execute(items.get(adapterPosition));
				}
			}
		}
	}
	
	/**
	 * Placeholder for global commands: it never accepts a trigger and its onPress does nothing, so
	 * PlanToolbar.execute handles it by identity.
	 */
	private static class ToolbarCommand extends DefaultCommand {
		private final int iconResId;
		private final int titleResId;

		private ToolbarCommand(int iconResId, int titleResId) {
			this.iconResId = iconResId;
			this.titleResId = titleResId;
		}

		@Override
		public int getIconRes() {
			return iconResId;
		}

		@Override
		public boolean onEvent(Tool.Trigger trigger) {
			return false;
		}
		
		@Override
		public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] support) {
			return false;
		}
		
		@Override
		public int getTitleRes() {
			return titleResId;
		}
	}
}
