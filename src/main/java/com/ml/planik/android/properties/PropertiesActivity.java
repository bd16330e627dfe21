/*
 * A preference-screen activity that edits a list of Property items passed as parcels in the launch
 * intent and returns the selected ones as its result. onCreate decodes the properties and gives
 * them to an ItemVisitor chosen by the "controller" extra. The ItemEditor callbacks build the
 * screen (setItems), the action bar menu (setChoices) and the result (setSelection), while menu
 * taps, Home and Back are routed back to that visitor. setItems creates one non-persistent
 * preference per property, keyed by the property's name, and readValue finds it again by that key.
 * While the activity is resumed, broadcast measurements go into the keypad of the open length
 * dialog.
 */
package com.ml.planik.android.properties;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.baas.tg302.R;
import com.ml.planik.android.AppCompatPreferenceActivity;
import com.ml.planik.android.ColorPreference;
import com.ml.planik.android.DatePreference;
import com.ml.planik.android.LengthPreference;
import com.ml.planik.android.LengthPreference.DefaultLengthHook;
import com.ml.planik.android.SelectAllTextPreference;
import com.ml.planik.android.activity.plan.ProjectSource;
import com.ml.planik.android.activity.plan.KeypadController;
import com.ml.planik.android.activity.plan.bluetooth.BluetoothPermissions;
import com.ml.planik.android.activity.plan.bluetooth.BluetoothService;
import com.ml.planik.android.properties.PreferenceFactory.ListConfigurer;
import com.ml.planik.android.properties.PreferenceFactory.TableConsumer;
import com.ml.planik.model.Model.Unit;
import com.ml.planik.c.measure.ItemEditor;
import com.ml.planik.c.measure.ItemEditor.Choice;
import com.ml.planik.c.measure.ItemVisitor;
import com.ml.planik.c.measure.Property;
import com.ml.planik.c.measure.ValueCodec;
import com.ml.planik.c.measure.ValueCodec.DecodeResult;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.ViewSettings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of properties as preferences and returns the edited values
 * as the activity result.
 */
public class PropertiesActivity extends AppCompatPreferenceActivity implements LengthPreference.LengthDialogListener, ItemEditor {
    /**
     * Intent extra to transport properties
     */
    public static final String PROPERTIES_EXTRA = "props";
	
	/**
	 * The properties currently shown. getDelegate writes the edited values back into these same
	 * objects.
	 */
	private List<? extends Property> items;
	/**
	 * Created in onCreate from the "controller" extra. It receives the menu, Home and Back
	 * actions.
	 */
	private ItemVisitor controller;
	/** Items for the action bar menu */
	private List<Choice> menuItems;
	
	/**
	 * Keypad of the currently open length dialog, set in onDialogBound. While it is null,
	 * laserReceiver ignores readings.
	 */
	private KeypadController planner;
	/**
	 * LENGTH preferences from the last setItems, kept so that a unit change can reach all of them.
	 * ANGLE, NUMBER and PERCENT preferences are not added and stay on Unit.RAW.
	 */
	private List<LengthPreference> lengthPreferences = new ArrayList<LengthPreference>();

	/**
	 * Checks whether the invoker of the properties activity matches the given
	 * {@link ProjectSource}.
	 * 
	 * @return the invoking parameters, or null if they belong to another project
	 */
	public static PropertiesArgs matchArgs(Intent i, ProjectSource project) {
		// Only the project keys are compared. Type and id are read afterwards for the caller.
		ProjectSource wpi = ProjectSource.fromIntent(i, null);
		return wpi.getKey().equals(project.getKey()) ? new PropertiesArgs(i) : null;
	}
	public static final class PropertiesArgs {
		/**
		 * Type of object in plan
		 */
		public final String type;
		/**
		 * Internal id of the object on plan
		 */
		public final int id;
		private PropertiesArgs(Intent i) {
			type = i.getStringExtra("type");
			// id defaults to -1 when the intent has no id extra.
			id = i.getIntExtra("id", -1);
		}
	}
	
	/**
	 * Fills the intent with the parameters to launch the properties activity.
	 */
	public static void putLaunchExtras(Intent i, ProjectSource project, String type, int id, int title, int listKind) {
		// These extra names must match the ones read by PropertiesArgs, onCreate ("title",
		// "controller") and setSelection.
		project.writeToIntent(i);
		i.putExtra("type", type);
		i.putExtra("id", id);
		i.putExtra("title", title);
		i.putExtra("controller", listKind);
	}

	@Override
	public void onDialogBound(KeypadController planner) {
		this.planner = planner;
	}
	
	@Override
	public void setStyle(Unit style) {
		// Applies the unit to every LENGTH preference from the last setItems.
		for (LengthPreference e : lengthPreferences)
			e.setUnit(style, false);
	}

	@Override
	public void onUnitSelected(Unit newStyle, LengthPreference preference) {
		// The preference that triggered the change is skipped, and only the other length
		// preferences are updated.
		for (LengthPreference e : lengthPreferences)
			if (e != preference)
				e.setUnit(newStyle, false);
	}

	@Override
	public void setProperty(String name, ValueCodec model) {
		// name must key an existing ListPreference, and the codec's describe() must return a
		// ListConfigurer, otherwise the casts throw ClassCastException.
		ListPreference e = (ListPreference) findPreference(name);
		ListConfigurer setup = (ListConfigurer) model.describe();
		setup.configure(e);
	}

	@Override
	public void setFlag(String name, boolean enabled) {
		Preference p = findPreference(name);
		// Names with no matching preference are ignored.
		if (p != null) {
			p.setEnabled(enabled);
		}
	}

	@Override
	@SuppressWarnings({ "deprecation", "unchecked" })
	public void setItems(List<? extends Property> items) {
		// Each call rebuilds the whole screen, replacing the previous preference screen and
		// clearing the shared length list.
		this.items = items;
		lengthPreferences.clear();
		// Every preference is set non-persistent, so values live only in the widgets and are read
		// back through readValue.
		PreferenceScreen s = getPreferenceManager().createPreferenceScreen(this);
        for (final Property item : items) {
        	// Each case casts item.value to the type its widget needs: Boolean for BOOL, Double
        	// for the numeric kinds, Long for DATE, Integer for COLOR and String for TEXT. A value
        	// of another type throws ClassCastException.
        	switch(item.type) {
                case TABLE: {
                    TablePreference p = new TablePreference(this);
                    p.setPersistent(false);
                    p.setKey(item.name);
                    // The codec supplies the table contents, and its describe() must return a
                    // TableConsumer here.
                    TableConsumer setup = (TableConsumer) item.codec.describe();
                    setup.configureTable(p);
                    s.addPreference(p);
                    break;
                }
                case SELECT_ONE: {
                    ListPreference p = new ListPreference(this);
                    p.setPersistent(false);
                    p.setKey(item.name);
                    p.setTitle(item.id);
                    p.setDialogTitle(item.id);
                    // The value is stored as a string so ListPreference can match it against the
                    // entry values. readValue turns numeric strings back into Integer.
                    p.setValue(String.valueOf(item.value));
                    ListConfigurer setup = (ListConfigurer) item.codec.describe();
                    // Configured after setValue so the configurer sees the item's value. A
                    // configurer from createListConfigurerFor replaces an unknown value with the
                    // first entry.
                    setup.configure(p);
                    s.addPreference(p);
                    break;
                }
                case BOOL: {
                    CheckBoxPreference p = new CheckBoxPreference(this);
                    p.setPersistent(false);
                    p.setKey(item.name);
                    p.setTitle(item.id);
                    p.setChecked((Boolean) item.value);
                    s.addPreference(p);
                    break;
                }
                case LENGTH: {
                    LengthPreference p = new LengthPreference(this);
                    p.setDialogLayoutResource(R.layout.keyboard_dialog);
                    p.setKey(item.name);
                    p.setPersistent(false);
                    p.setTitle(item.id);
                    p.adjustValue((Double) item.value);
                    p.setLengthModel(item.codec);
                    p.setListener(this);
                    // Only LENGTH preferences join the shared-unit list.
                    lengthPreferences.add(p);
                    s.addPreference(p);
                    break;
                }
                case ANGLE: {
                    LengthPreference p = new LengthPreference(this);
                    p.setDialogLayoutResource(R.layout.keyboard_dialog);
                    p.setKey(item.name);
                    p.setPersistent(false);
                    p.setTitle(item.id);
                    p.adjustValue((Double) item.value);
                    p.setLengthModel(item.codec);
                    p.setListener(this);
                    // Fixed to Unit.RAW and kept out of lengthPreferences, so unit changes
                    // elsewhere never reach it.
                    p.setUnit(Unit.RAW, false);
                    p.setHook(new DefaultLengthHook() {
                        // The quoted degree sign is a literal suffix, with at most two decimals
                        // and no trailing zeros. For example, 30 becomes "30°" and 12.5 becomes
                        // "12.5°".
                        DecimalFormat f = new DecimalFormat("#.##'°'");

                        @Override
                        public String formatSummary(double value, Unit unit, Context m) {
                            return f.format(value);
                        }

                        @Override
                        public boolean isEditable() {
                            return true;
                        }
                    });
                    s.addPreference(p);
                    break;
                }
                case NUMBER: {
                    LengthPreference p = new LengthPreference(this);
                    p.setDialogLayoutResource(R.layout.keyboard_dialog);
                    p.setKey(item.name);
                    p.setPersistent(false);
                    p.setTitle(item.id);
                    p.adjustValue((Double) item.value);
                    p.setLengthModel(item.codec);
                    p.setListener(this);
                    p.setUnit(Unit.RAW, false);
                    s.addPreference(p);
                    break;
                }
                case PERCENT: {
                    LengthPreference p = new LengthPreference(this);
                    p.setDialogLayoutResource(R.layout.keyboard_dialog);
                    p.setKey(item.name);
                    p.setPersistent(false);
                    p.setTitle(item.id);
                    p.adjustValue((Double) item.value);
                    p.setLengthModel(item.codec);
                    p.setListener(this);
                    p.setUnit(Unit.RAW, false);
                    p.setHook(new DefaultLengthHook() {
                        // The quoted '%' is a literal suffix, so the value is not multiplied by
                        // 100 as an unquoted % pattern character would do. For example, 12.5
                        // becomes "12.5%".
                        DecimalFormat f = new DecimalFormat("#.##'%'");

                        @Override
                        public String formatSummary(double value, Unit unit, Context m) {
                            return f.format(value);
                        }

                        @Override
                        public boolean isEditable() {
                            return true;
                        }
                    });
                    s.addPreference(p);
                    break;
                }
                case TEXT: {
                    SelectAllTextPreference p = new SelectAllTextPreference(this);
                    p.setKey(item.name);
                    p.setPersistent(false);
                    p.setTitle(item.id);
                    p.setDialogTitle(item.id);
                    p.setText((String) item.value);
                    p.setSummary((String) item.value);
                    // Selecting all the text on focus lets a new entry replace the old text in one
                    // step.
                    p.getEditText().setSelectAllOnFocus(true);
                    p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The codec validates the input. Returning false for an invalid entry
                            // makes the preference keep its previous text and summary.
                            DecodeResult result = item.codec.validate(newValue);
                            if (result.valid) {
                                // The summary shows the decoded value's string form, or an empty
                                // string when the value is null.
                                p.setSummary(result.value == null ? "" : result.value.toString());
                            }
                            return result.valid;
                        }
                    });
                    s.addPreference(p);
                    break;
                }
                case DATE: {
                    DatePreference p = new DatePreference(this);
                    p.setPersistent(false);
                    p.setKey(item.name);
                    p.setTitle(item.id);
                    p.setDate((Long) item.value);
                    s.addPreference(p);
                    break;
                }
                case COLOR: {
                    ColorPreference p = new ColorPreference(this);
                    p.setPersistent(false);
                    p.setKey(item.name);
                    p.setTitle(item.id);
                    p.setColor((Integer) item.value);
                    p.setInline(true);
                    s.addPreference(p);
                    break;
                }
                // Other types get no preference, and readValue throws IllegalStateException if it
                // is ever asked for such an item.
                default:
                    break;
            }
        }
		setPreferenceScreen(s);
	}

	/**
	 * @return the parameterized properties
	 */
	@Override
	public List<? extends Property> getDelegate() {
		// Overwrites each item's value with the widget's current value and returns the same list,
		// so callers see the edits in place.
		for (Property e : items) {
			e.value = readValue(e);
		}
		return items;
	}
	/**
	 * Gets the current value from a preference item.
	 */
	private Object readValue(Property item) {
		// Each preference is looked up by item.name, so setItems must have built a preference of
		// the matching class under that key.
		switch (item.type) {
		case BOOL:
			return ((CheckBoxPreference) findPreference(item.name)).isChecked();
		case DATE:
			return ((DatePreference) findPreference(item.name)).getDate();
		case LENGTH:
		case ANGLE:
		case PERCENT:
		case NUMBER:
			return ((LengthPreference) findPreference(item.name)).getValue(false);
		case SELECT_ONE:
			ListPreference p = (ListPreference) findPreference(item.name);
			try {
				// Numeric entry values come back as Integer and all others as the raw string. For
				// example, "3" gives 3 and "left" gives "left".
				return Integer.valueOf(p.getValue());
			} catch (NumberFormatException t) {
				return p.getValue();
			}
		case TEXT:
			return ((SelectAllTextPreference) findPreference(item.name)).getText();
		case COLOR:
			return ((ColorPreference) findPreference(item.name)).getColor();
		case TABLE:
			// A table holds no edited value, so the item's value becomes null.
			return null;
		}
		// Reached only for a type that has no case above.
		throw new IllegalStateException();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setChoices(List<Choice> items) {
		this.menuItems = items;
		// Invalidating the menu makes the system call onCreateOptionsMenu again, which adds the
		// new choices.
		invalidateOptionsMenu();
	}

	@Override
	public void setSelection(List<? extends Property> selectedProperties) {
		// Plain properties are wrapped in PropertyParcel so they can travel in the result intent.
		// The project, type and id from the launching intent are echoed back so that matchArgs and
		// PropertiesArgs can identify the target. Here id defaults to 0, not -1.
		ArrayList<PropertyParcel> ps = new ArrayList<>(selectedProperties.size());
		for (Property p : selectedProperties) {
			ps.add(p instanceof PropertyParcel ? ((PropertyParcel) p) : new PropertyParcel(p));
		}
		Intent i = new Intent().putParcelableArrayListExtra(PROPERTIES_EXTRA, ps);
		ProjectSource.fromIntent(getIntent(), null).writeToIntent(i);
		i.putExtra("type", getIntent().getStringExtra("type"));
		i.putExtra("id", getIntent().getIntExtra("id", 0));
		setResult(Activity.RESULT_OK, i);
		// The caller receives RESULT_OK with these extras, and the activity closes.
		finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Platform.init runs before the controller is created. PreferenceFactory's list
		// configurers read Platform.resources.
		Platform.init(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent i = getIntent();
		ArrayList<PropertyParcel> props = i.getParcelableArrayListExtra(PROPERTIES_EXTRA);
		// The "controller" code chooses the ItemVisitor kind, and both it and the title default to
		// 0 when absent.
		controller = ItemVisitor.ListKind.fromCode(i.getIntExtra("controller", 0)).create(
				props, i.getIntExtra("title", 0));
		controller.applyTitle(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is shown until setChoices has supplied items.
		if (menuItems == null)
			return false;
		menu.clear();
		int id = 0;
		for (Choice m : menuItems) {
			// Items get ids 0..n-1 in list order, and the same number sets their order, so
			// onOptionsItemSelected can index menuItems by item id. m.rank is passed as the title
			// and m.count as the icon.
			MenuItem item = menu.add(Menu.FIRST, id, id, m.rank).setIcon(m.count);
			// Show-as-action flags are set only on API level 14 or higher.
			if (Build.VERSION.SDK_INT >= 14)
				item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			++id;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items added in onCreateOptionsMenu use group Menu.FIRST, and their id is the index into
		// menuItems.
		if (item.getGroupId() == Menu.FIRST) {
			controller.applyProperty(menuItems.get(item.getItemId()).label, this);
		} else if (item.getItemId() == android.R.id.home) {
			// Home goes to applyFooter, the same as Back, instead of the default up navigation.
			controller.applyFooter(this);
		}
		// Returns true for every item, so every selection is treated as handled here.
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		// super is not called, so Back does not finish the activity by itself. Closing is left to
		// applyFooter.
		controller.applyFooter(this);
	}

	/**
	 * Receives broadcasts matching BluetoothService.broadcastFilter, and only between onResume and
	 * onPause.
	 */
	private BroadcastReceiver laserReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && planner != null) {
				// The default of -1 together with the > 0 check drops broadcasts that lack a
				// positive "value" extra.
				double value = intent.getDoubleExtra("value", -1);
				if (value > 0) {
                    planner.setValue(value, ViewSettings.showAngles);
					BluetoothPermissions.playNotificationSound(PropertiesActivity.this);
				}
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(laserReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration here pairs with unregistration in onPause, so readings arrive only while
		// the screen is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(laserReceiver, BluetoothService.broadcastFilter);
	}
}
