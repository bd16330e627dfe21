/*
 * Backs the 3D tour drawer list with a fixed block of action rows followed by one checkbox row per
 * level. Action rows read their text, icon and click handler from parallel arrays indexed by
 * position. Level rows map position to a level in reverse model order through levelAt. Ticking a
 * level's checkbox shows or hides that level in the SceneRenderer by its id. Two view types keep
 * recycled action rows and level rows apart.
 */
package com.ml.planik.android.activity.tour3d;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.render.SceneRenderer;

class LevelDrawerAdapter extends BaseAdapter {
	/**
	 * One instance is shared by every level row; it identifies the level from the checkbox tag
	 * rather than from the row position.
	 */
	private class DrawerLevelCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			// The tag holds the level's getId value, which is set in getView.
			final int sectionNumber = (Integer) buttonView.getTag();
			view.setSectionVisible(sectionNumber, isChecked);
		}
	}

	/**
	 * Position 0 opens the export dialog and position 1 resets the view; actionTexts and
	 * actionIcons must keep the same length and order, since getView indexes all three arrays with
	 * one position.
	 */
	private final View.OnClickListener[] actionListeners = {
			new View.OnClickListener() { // export
				@Override
				public void onClick(final View v) {
					activity.showExportDialog();
				}
			}, // reset
			new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					activity.selectAndCloseDrawer();
				}
			} };
	private final int[] actionTexts = {
			R.string.tour3d_share,
			R.string.tour3d_reset
	};
	private final int[] actionIcons = {
			R.drawable.ic_action_share_light,
			R.drawable.ic_action_aspect_ratio_light
	};

	private final Tour3dActivity activity;
	private final DrawerLevelCheckChangeListener checkListener = new DrawerLevelCheckChangeListener();
	private final Model model;
	private final SceneRenderer view;
	private final LayoutInflater inflater;
	// padding between the icon and the text of the action rows
	private final int paddingPx;

	LevelDrawerAdapter(final Tour3dActivity activity, final Model model, final SceneRenderer view) {
		this.activity = activity;
		this.model = model;
		this.view = view;
		this.inflater = LayoutInflater.from(activity);
		// 10 dp converted to pixels for the current screen, for example 20 px at a density of 2.
		this.paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
	}

	private Level levelAt(final int position) {
		// Skips the action rows and counts from the end: with 2 action rows and 3 levels, position
		// 2 gives index 3-1-0=2 and position 4 gives index 0, so the last level in the model's
		// list is listed first.
		return model.getLevels().get(model.getLevelCount() - 1 - (position - actionListeners.length));
	}

	/**
	 * Returns the position itself, boxed; getItem hands this out as the row's item.
	 */
	public Integer boxPosition(final int position) {
		return position;
	}

	@Override
	public int getCount() {
		return actionListeners.length + model.getLevelCount();
	}

	@Override
	public Object getItem(final int position) {
		return boxPosition(position);
	}

	@Override
	public long getItemId(final int position) {
		// Level rows use the level's getId value as their id.
		return position < actionListeners.length ? position : levelAt(position).getId();
	}

	@Override
	public int getItemViewType(final int position) {
		// Type 0 is an action row and type 1 a level row; both must stay below getViewTypeCount.
		return position < actionListeners.length ? 0 : 1;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final int type = getItemViewType(position);
		View view = convertView;
		if (view == null) {
			// convertView, when given, is of the same type as this row because the type is
			// reported per position, so only a null view needs choosing a layout.
			view = inflater.inflate(type == 0 ? R.layout.tour3d_drawer_action_row : R.layout.tour3d_drawer_level_row, parent, false);
		}
		if (type == 0) {
			final TextView text = (TextView) view.findViewById(R.id.tour3d_drawer_text);
			text.setText(actionTexts[position]);
			text.setOnClickListener(actionListeners[position]);
			text.setCompoundDrawablesWithIntrinsicBounds(actionIcons[position], 0, 0, 0);
			text.setCompoundDrawablePadding(paddingPx);
		} else {
			final Level level = levelAt(position);
			final CheckBox cb = (CheckBox) view.findViewById(R.id.tour3d_drawer_checkbox);
			cb.setText(level.getLabel());
			cb.setTag(level.getId());
			// The listener is detached while the checked state is restored, so reusing a row does
			// not call setSectionVisible; it is reattached afterwards for real user taps.
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(this.view.isSectionVisible(level.getId()));
			cb.setOnCheckedChangeListener(checkListener);
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
