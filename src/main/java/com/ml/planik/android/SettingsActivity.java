/*
 * Builds the settings screen from the preference XML and attaches change listeners that keep each
 * summary showing the current choice, enable or disable dependent preferences, and reject invalid
 * input. Most list preferences go through bindListPreference, which installs a summary-updating
 * wrapper and calls it once with the stored value, so summaries and dependent states are right
 * from the start. Length dialogs report their KeypadController back through a listener. While the
 * activity is resumed, a local broadcast receiver enters values from the Bluetooth service into
 * that keypad. A banner is created only when three conditions hold, and its pause, resume and
 * destroy follow the activity lifecycle.
 */
package com.ml.planik.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.GeometryUtils;
import com.ml.planik.android.activity.plan.KeypadController;
import com.ml.planik.android.activity.plan.bluetooth.BluetoothPermissions;
import com.ml.planik.android.activity.plan.bluetooth.BluetoothService;
import com.ml.planik.model.Model.Unit;
import com.ml.planik.view.ViewSettings;

import java.text.DecimalFormat;

public class SettingsActivity extends AppCompatPreferenceActivity {

	/**
	 * Returns null for a blank URI string and when RingtoneManager throws. It uses the application
	 * context rather than the calling activity.
	 */
	public static Ringtone loadRingtone(String uriString, Context context) {
        if (GeometryUtils.isBlank(uriString)) {
            return null;
        }
        try {
			return RingtoneManager.getRingtone(context.getApplicationContext(), Uri.parse(uriString));
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
	}

    private AdBanner adBanner;
	/**
	 * Set by onDialogBound and null until a length dialog has been bound; the receiver ignores
	 * broadcasts while it is null.
	 */
	private KeypadController planView;

	private BroadcastReceiver valueReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || planView == null) {
				return;
			}
			// A missing extra defaults to -1, so missing, zero and negative values are all
			// ignored. Only a positive value is entered and plays the notification sound.
			double value = intent.getDoubleExtra("value", -1);
			if (value > 0) {
				planView.setValue(value, ViewSettings.showAngles);
				BluetoothPermissions.playNotificationSound(SettingsActivity.this);
			}
		}
	};

	private void showToast(int msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.settings);

		addPreferencesFromResource(R.xml.preferences);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// bindSummaryPreference casts to ListPreference, so every key passed to it must be a list
		// preference.
		bindSummaryPreference("input");

		final LengthPreference snapSpacing = (LengthPreference)findPreference("snapSpacing");
		snapSpacing.setCompactFormat(true);

		final LengthPreference pageMargins = (LengthPreference)findPreference("pageMargins");
		
		// Both length preferences switch to the newly chosen unit. Because bindListPreference
		// fires this listener once at bind time, they also start in the stored unit.
		bindListPreference("units", new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				if (value != null) {
					snapSpacing.setUnit(Unit.fromKey(value.toString()), false);
					pageMargins.setUnit(Unit.fromKey(value.toString()), false);
				}
				return true;
			}
		});

		pageMargins.setCompactFormat(true);
		LengthPreference.LengthDialogListener lengthListener = new LengthPreference.LengthDialogListener() {
			// A summary-only wrapper: picking a unit inside a length dialog refreshes the units
			// summary text, but the listener above does not run and nothing is stored.
			OnPreferenceChangeListener unitListener = wrapSummaryListener(null);
			final ListPreference unitsPreference = (ListPreference)findPreference("units");

			@Override
			public void onDialogBound(KeypadController planView) {
				SettingsActivity.this.planView = planView;
			}

			@Override
			public void onUnitSelected(Unit unit, LengthPreference preference) {
				unitListener.onPreferenceChange(unitsPreference, unit.key);
			}
		};
		snapSpacing.setListener(lengthListener);
		pageMargins.setListener(lengthListener);

		bindSummaryPreference("imageSize");
		bindSummaryPreference("fontsize");
		bindSummaryPreference("labelfontsize");
		
		{
			final EditTextPreference syncEmailPreference = (EditTextPreference)findPreference("syncEmail");
			syncEmailPreference.setSummary(syncEmailPreference.getText());
			syncEmailPreference
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
				// don't allow invalid email entry
						if (newValue != null && newValue.toString().trim().length() > 0 && newValue.toString().indexOf('@') < 0) {
							showToast(R.string.settings_sync_email_error);
							return false;
						}
						syncEmailPreference
							.setSummary(newValue == null ? null : newValue
								.toString());
						return true;
					}
				});
		}

		{
			final EditTextPreference syncPassPreference = (EditTextPreference)findPreference("syncPass");
			syncPassPreference
				.setSummary(passwordSummary(syncPassPreference.getText()));
			syncPassPreference
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						syncPassPreference
							.setSummary(passwordSummary(newValue == null ? null : newValue
								.toString()));
						return true;
					}
				});
		}
		
		{
			final CheckBoxPreference doorDimAllPreference = (CheckBoxPreference)findPreference("doorDimAll");
			doorDimAllPreference
					.setSummary(doorDimAllPreference.isChecked() ? R.string.settings_dimensions_door_ref_summary_on
							: R.string.settings_dimensions_door_ref_summary_off);
			doorDimAllPreference
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// A CheckBoxPreference passes its new state as a Boolean, so the cast
							// holds.
							doorDimAllPreference
									.setSummary(((Boolean)newValue).booleanValue() ? R.string.settings_dimensions_door_ref_summary_on
											: R.string.settings_dimensions_door_ref_summary_off);
							return true;
						}
					});
		}

		bindSummaryPreference("exportRoomTransparency");

		final LengthPreference gridSizePreference = (LengthPreference)findPreference("gridSize");
		gridSizePreference.setCompactFormat(true);
		bindListPreference("gridType", new OnPreferenceChangeListener() {
			final CheckBoxPreference gridExportPreference = (CheckBoxPreference)findPreference("gridExport");

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Any value other than "0" enables both grid size and grid export; the call made
				// at bind time applies this to the stored value.
				final boolean enabled = !"0".equals(newValue);
				gridSizePreference.setEnabled(enabled);
				gridExportPreference.setEnabled(enabled);
				return true;
			}
		});

		bindSummaryPreference("pdfPageOrientation");
		bindSummaryPreference("pdfPageSize");
		
		final LengthPreference scalePreference = (LengthPreference)findPreference("scale");
		final MultiSelectListPreference scalesPreference = (MultiSelectListPreference)findPreference("scales");
		scalePreference.setUnit(Unit.RAW, false);
		scalePreference.setHook(new LengthPreference.DefaultLengthHook() {
			// The quoted part is literal text, so 100 formats as "1 : 100" and 2.5 as "1 : 2.5",
			// with up to five decimals.
			DecimalFormat decimalFormat = new DecimalFormat("'1 : '#.#####");
			@Override
			public String formatSummary(double rawValue, Unit unit, Context context) {
				return decimalFormat.format(rawValue);
			}

		});
		bindListPreference("pageScaling", new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// "fixed" enables only the single scale and "auto" only the scale list; any other
				// value disables both.
				scalePreference.setEnabled("fixed".equals(newValue));
				scalesPreference.setEnabled("auto".equals(newValue));
				return true;
			}
		});

        final RingtonePreference ringtonePreference = (RingtonePreference) findPreference("bluetoothNotificationRingtone");
		ringtonePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value is cast to String and turned into a summary; a blank or unloadable
                // URI gives an empty summary.
                Ringtone ringtone = loadRingtone((String)newValue, SettingsActivity.this);
                try {
                    ringtonePreference.setSummary(ringtone == null ? "" : ringtone.getTitle(SettingsActivity.this));
                } catch (Exception e) {
                    ringtonePreference.setSummary("");
                }
				return true;
			}
		});

		// Load current ringtone
		final Ringtone ringtone = loadRingtone(
                ringtonePreference.getSharedPreferences().getString(ringtonePreference.getKey(), Settings.System.DEFAULT_NOTIFICATION_URI.toString()), this);
		// If no ringtone is stored, the system default notification URI supplies the initial
		// summary. getTitle may throw, which also leaves the summary empty.
		try {
            ringtonePreference.setSummary(ringtone == null ? "" : ringtone.getTitle(this));
        } catch (Exception e) {
            ringtonePreference.setSummary("");
		}
		
		// The banner needs all three: the application enabled, no EULA required, and a feature
		// store that still shows ads.
		if (((PlanikApplication)getApplication()).getEnabled() &&
				EulaActivity.isEulaNotRequired(PreferenceManager.getDefaultSharedPreferences(this), this) &&
				FeatureManager.fromStore(SharedPreferencesStore.getInstance(this)).showsAds()) {
			// The view is created 150 ms after onCreate, and a loaded ad is shown 1000 ms later.
			adBanner = new AdBanner(150, this, R.id.adList, "ca-app-pub-0000000000000000/0000000000", new AdBanner.AdDisplayCallback() {
				@Override
				public int getDelayMs() {
					return 1000;
				}

				@Override
				public void onAdFinished() {
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adBanner != null) {
			adBanner.destroy();
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adBanner != null) {
			adBanner.pause();
		}
		// The receiver is registered only between onResume and onPause, so values are not entered
		// while the screen is in the background.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(valueReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adBanner != null) {
			// The feature store is read again on each resume, so a purchase made elsewhere removes
			// the banner here.
			adBanner.resumeUnlessPurchased(FeatureManager.fromStore(SharedPreferencesStore.getInstance(this)));
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(valueReceiver, BluetoothService.broadcastFilter);
	}
	
	private void bindSummaryPreference(String key) {
		bindListPreference(key, null);
	}

	private void bindListPreference(String key, OnPreferenceChangeListener wrappedListener) {
		ListPreference p = (ListPreference) findPreference(key);
		OnPreferenceChangeListener updateSummaryListener = wrapSummaryListener(wrappedListener);
		p.setOnPreferenceChangeListener(updateSummaryListener);

		// This one call with the stored value sets the first summary and runs the wrapped
		// listener's side effects; its return value is ignored.
		updateSummaryListener.onPreferenceChange(p, p.getValue());
	}

	static private OnPreferenceChangeListener wrapSummaryListener(final OnPreferenceChangeListener wrappedListener) {
		return new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				ListPreference listPreference = (ListPreference)preference;
				// A value that matches no entry gives index -1 and clears the summary.
				int index = listPreference.findIndexOfValue((String) value);
				// ListPreference passes its summary through String.format, so a literal % in an
				// entry such as "50%" is written as "50%%".
				listPreference.setSummary(index < 0 ? null : listPreference.getEntries()[index].toString()
						.replace("%", "%%"));
				// The change is accepted when nothing is wrapped; otherwise the wrapped listener
				// decides.
				return wrappedListener == null || wrappedListener.onPreferenceChange(preference, value);
			}
		};
	}

	/**
	 * Returns a string resource id: the undefined text for null or empty, the defined text
	 * otherwise.
	 */
	private static int passwordSummary(String value) {
		return value == null || value.length() == 0 ? R.string.settings_sync_pass_undefined
				: R.string.settings_sync_pass_defined;
	}
}
