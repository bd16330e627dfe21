/*
 * Walks the user through a list of conflicting plan versions one at a time, showing two swipeable
 * pages per conflict and recording which one to keep. Page 0 shows the item's remote title, date
 * and model, and page 1 shows its own title, date and model. Each page's view is tagged with its
 * page index, so the activity reaches it through findViewWithTag. Selecting a page writes that
 * index into the current item's state. On the last item, the Done button applies all recorded
 * choices and starts the Synchronize service.
 */
package com.ml.planik.android.activity.collision;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.command.PlanController;
import com.ml.planik.android.HelpActivity;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.PlanDatabase.PendingPlan;
import com.ml.planik.android.SettingsActivity;
import com.ml.planik.android.activity.list.Synchronize;
import com.ml.planik.android.activity.plan.DrawView;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Model.Unit;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.PlanView.RenderMode;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Displays conflicting design approaches and let user choose which version
 * should be used.
 */
public class CollisionResolverActivity extends AppCompatActivity {
	/**
	 * Shared static list that onCreate and onResume read; when it is null, the activity finishes
	 * immediately.
	 */
	public static List<PendingPlan> conflicts;
	private static DateFormat dateFormat = DateFormat
			.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private ViewPager pager;
	/**
	 * Index of the conflict currently shown within items; both pages always render
	 * items.get(position).
	 */
	private List<PendingPlan> items;
	private int position;
	private PlanDatabase manager;

	/**
	 * Builds one page: an empty Model wired to a DrawView through a PlanController with no other
	 * collaborators, with the canvas suspended, then filled by populateItem. The page index is
	 * stored as the view tag after populating, so the activity can find this view later.
	 */
	public static class CollisionItemFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.collision_item, container,
					false);
			Model model = new Model();
			DrawView drawView = (DrawView) layout
					.findViewById(R.id.collision_plan);
			drawView.setPlan(new PlanController(null, model, drawView, null,
					null), model);
			drawView.getCanvas().setSuspended(true);

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			configurePlan(drawView, preferences);

			((CollisionResolverActivity) getActivity()).populateItem(layout, getArguments().getInt("position"), false);
			layout.setTag(getArguments().getInt("position"));

			return layout;
		}
	}

	public class CollisionPagerAdapter extends FragmentPagerAdapter {
		public CollisionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			CollisionItemFragment fragment = new CollisionItemFragment();
			Bundle args = new Bundle();
			args.putInt("position", position);
			fragment.setArguments(args);
			return fragment;

		}

		@Override
		public int getCount() {
			// Exactly two pages per conflict: index 0 for the remote side and index 1 for the
			// local side.
			return 2;
		}

		@Override
		public float getPageWidth(int position) {
			// A width below 1 lets the neighbouring page stay partly visible, so the alternative
			// version can be seen beside the chosen one.
			return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.9f
					: 0.8f;
		}
	}

	/**
	 * Fills a page for the current item; state is the page index and selects which side's data is
	 * read. If that side is deleted, modified stays null and no model is loaded.
	 */
	private void populateItem(View view, int state, boolean center) {
		PendingPlan item = items.get(position);
		String modified = null;
		PlanView pv = ((DrawView) view.findViewById(R.id.collision_plan))
				.getCanvas();
		if (state == 0) {
			((TextView) view.findViewById(R.id.collision_item_head))
					.setText(item.getRemoteTitle(manager));
			((TextView) view.findViewById(R.id.collision_item_head2))
					.setText(dateFormat.format(new Date(item
							.getRemoteModified(manager))));
			if (!item.isRemoteDeleted(manager)) {
				modified = item.getRemoteModel(manager);
			}
		} else if (state == 1) {
			((TextView) view.findViewById(R.id.collision_item_head))
					.setText(item.getTitle());
			((TextView) view.findViewById(R.id.collision_item_head2))
					.setText(dateFormat.format(new Date(item.getModified())));
			if (!item.isDeleted()) {
				modified = item.getModel();
			}
		}

		// The model string is Base64 (flag 0 is Base64.DEFAULT) and holds a serialized level,
		// decoded here straight into the canvas's model.
		if (modified != null) {
			LevelLoader.readLevel(new ByteArrayInputStream(Base64.decode(
					modified, 0)), pv.model, new IdGenerator());
		}
		// Deleted versions hide the plan and show the deleted marker instead.
		view.findViewById(R.id.collision_plan).setVisibility(
				modified == null ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.collision_plan_deleted).setVisibility(
				modified == null ? View.VISIBLE : View.GONE);

		// Shows the first level; this needs the model to hold at least one level.
		pv.setPlan(pv.model.selectLevel(pv.model.getLevels().get(0).getId()),
				false);
		Spinner levels = (Spinner) view.findViewById(R.id.collision_item_level);
		// The level picker appears only when there is more than one level to choose from.
		levels.setVisibility(pv.model.getLevelCount() > 1 ? View.VISIBLE
				: View.GONE);
		if (pv.model.getLevelCount() > 1) {
			List<String> lvlLabels = new ArrayList<String>();
			for (Level m : pv.model) {
				lvlLabels.add(m.getLabel());
			}
			levels.setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, lvlLabels));
			levels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					Level cur = pv.model.getCurrentLevel();
					Level m = pv.model.getLevels().get(pos);
					// Selecting the level already shown would only redraw the same plan, so it is
					// skipped.
					if (cur == m) { // Same level
						return;
					}
					pv.setPlan(pv.model.selectLevel(m.getId()), false);
					// Draws once in QUICK mode, then switches back to CACHE for later redraws; the
					// same sequence is used after centering.
					pv.setRenderMode(RenderMode.QUICK);
					pv.refresh(true);
					pv.setRenderMode(RenderMode.CACHE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		if(center) {
			// When the viewport is recentered, it centers on the room bounding box of the current
			// level; a null box leaves the view reset but not centered.
			pv.resetViewport();
			BoundingBox volume = pv.model.getCurrentLevel().getRoomViews();
			if (volume != null) {
				pv.centerOn(volume.getCenterX(), volume.getCenterY());
				pv.setRenderMode(RenderMode.QUICK);
				pv.refresh(true);
				pv.setRenderMode(RenderMode.CACHE);
			}
		}

		// A page counts as chosen when the item's recorded state equals this page's index.
		updateFooter(view, item.getState(manager) == state, state == 0);
	}

	/**
	 * Sets the footer text, background and touch input of one page; view is null when the pager
	 * has not created that page yet. Example: the local page while state is 0 gives correct false
	 * and, if not deleted, "DISCARD THIS REMOTE VERSION".
	 */
	private void updateFooter(View view, boolean correct, boolean local) {
		if (view == null) {
			return;
		}
		TextView txt = (TextView) view.findViewById(R.id.collision_item_footer);
		PendingPlan item = items.get(position);
		String lStr = local ? "LOCAL" : "REMOTE";
		// The deletion check follows the flag: when local is true it tests the remote deletion,
		// otherwise the item's own deletion.
		if (local ? item.isRemoteDeleted(manager) : item.isDeleted()) {
			txt.setText(correct ? "KEEP THIS PLAN DELETED" : "IGNORE THIS "
					+ lStr + " DELETION");
		} else {
			txt.setText((correct ? "USE THIS " : "DISCARD THIS ") + lStr
					+ " VERSION");
		}
		view.findViewById(R.id.collision_item_layout).setBackgroundResource(
				correct ? R.drawable.collision_use
						: R.drawable.collision_ignore);
		// Disable touch handler for wrong version
		((DrawView) view.findViewById(R.id.collision_plan))
				.setInputEnabled(correct);
	}

	/**
	 * Refreshes navigation for the current position. Example: position 1 of 5 items shows Prev,
	 * "Next" and "Resolving 2 of 5". Pass updateData as true after position changes, so both pages
	 * are repopulated and recentered.
	 */
	private void updateControls(boolean updateData) {
		findViewById(R.id.collision_prev).setVisibility(
				position == 0 ? View.INVISIBLE : View.VISIBLE);
		((TextView) findViewById(R.id.collision_next)).setText(position == items
				.size() - 1 ? R.string.collision_button_done
				: R.string.collision_button_next);
		((TextView) findViewById(R.id.collision_status))
				.setText("Resolving " + (position + 1) + " of " + items.size());
		if (updateData) {
			populateItem(pager.findViewWithTag(0), 0, true);
			populateItem(pager.findViewWithTag(1), 1, true);
		}
		PendingPlan item = items.get(position);
		// Jumps without animation to the page matching the stored choice; a page change fires
		// onPageSelected, which writes the same state back.
		pager.setCurrentItem(item.getState(manager), false);
	}

	/**
	 * Applies drawing, unit and level-visibility preferences to one page. The page may not exist
	 * yet, hence the null check. Units default to centimetres.
	 */
	private static void configurePlan(View context, SharedPreferences prefs) {
		if(context == null) {
			return;
		}
		DrawView view = ((DrawView) context.findViewById(R.id.collision_plan));
		PlanMieszkaniaActivity.applyDrawPreferences(view, prefs);
		view.getCanvas().setUnit(
				Unit.fromKey(prefs.getString("units", Unit.CM.key)), false);
		view.getCanvas().model.setMultipleLevelsAllowed(
				prefs.getBoolean("lowerVisible", true));
		view.getCanvas().refresh(true);
	}

	@Override
	public void onBackPressed() {
		// Leaving this way keeps the unresolved conflicts, so the user is warned before the
		// activity closes.
		Toast.makeText(this, R.string.collision_incomplete, Toast.LENGTH_LONG)
				.show();

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (conflicts == null) {
			finish();
			return;
		}
		items = conflicts;
		position = 0;
		setContentView(R.layout.collision_resolver);
		manager = PlanDatabase.getInstance(this);

		// Cancel notification
		int notificationId = getIntent().getIntExtra("notifiId", -1);
		if (notificationId != -1) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				nm.cancel(notificationId);
			}
		}

		pager = (ViewPager) findViewById(R.id.collision_pager);
		pager.setAdapter(new CollisionPagerAdapter(getSupportFragmentManager()));
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
			public void onPageSelected(int id) {
				// Both footers are updated at once, because selecting one page makes the other one
				// the discarded side.
				updateFooter(pager.findViewWithTag(0), id == 0, true);
				updateFooter(pager.findViewWithTag(1), id==1, false);
				// Records the choice for the item at the current position only; earlier and later
				// items keep their own state.
				items.get(position).setState(id);
			}

			@Override
			public void onPageScrolled(int pos, float offset, int offsetPixels) {
				// nothing to do
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// nothing to do
			}
		});

		findViewById(R.id.collision_prev).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (position > 0) {
							position--;
							updateControls(true);
						}
					}
				});
		findViewById(R.id.collision_next).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Advances until the last item; the same button then acts as Done.
						if (position < items.size() - 1) {
							position++;
							updateControls(true);
						} else {
							// Done, start sync service
							manager.openDatabase().applySyncChanges(items);
							manager.endSession();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CollisionResolverActivity.this);
							String email = prefs.getString(
									"syncEmail", null);
							String pass = prefs.getString(
									"syncPass", null);
							Intent intent = new Intent(
									CollisionResolverActivity.this,
									Synchronize.class);
							intent.putExtra("email", email);
							intent.putExtra("pass", pass);
							intent.putExtra("project", getIntent().getLongExtra(
									"project", -1));
							startService(intent);
							finish();
						}
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.collision, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Toast.makeText(this, R.string.collision_incomplete,
					Toast.LENGTH_LONG).show();
			finish();
		} else if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(CollisionResolverActivity.this,
					SettingsActivity.class));
		} else if (item.getItemId() == R.id.help) {
			startActivity(new Intent(this, HelpActivity.class).putExtra("page",
					"sync.html#conflict"));
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (conflicts == null) {
			finish();
			return;
		}
		// Re-reads the shared list on every resume and clamps position, in case the list shrank
		// while the activity was paused.
		items = conflicts;
		if (position > items.size() - 1) {
			position = items.size() - 1;
		}
		// Passes false, so the existing page contents are kept and only the buttons and selected
		// page are refreshed.
		updateControls(false);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferences are reapplied here so that changes made through the settings screen reach
		// both pages on return.
		configurePlan(pager.findViewWithTag(0), prefs);
		configurePlan(pager.findViewWithTag(1), prefs);

		// The explanation dialog appears on each resume unless the user ticked the checkbox to
		// hide it, which stores this flag.
		if (prefs.getBoolean("collision_dialog_hidden", false)) {
			return;
		}
		final View dialogView = getLayoutInflater().inflate(
				R.layout.collision_dialog, null);
		new AlertDialog.Builder(this).setTitle(R.string.collision_head)
				.setView(dialogView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (((CheckBox) dialogView
								.findViewById(R.id.collision_dialog_checkbox))
								.isChecked()) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("collision_dialog_hidden", true);
							editor.apply();
						}
					}
				}).show();
	}
}
