/*
 * Builds user-interface setup objects for ScriptApi callers. Each create method returns an Object
 * that is really a length hook, a ListConfigurer or a TableConsumer, and the caller must cast it
 * back before applying it to the preference it belongs to. The list configurers share the
 * summaryUpdater listener, which keeps a list preference's summary equal to the label of its
 * selected value. String resources for list entries are resolved through Platform.resources.
 */
package com.ml.planik.android.properties;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.android.LengthPreference;
import com.ml.planik.android.LengthPreference.DefaultLengthHook;
import com.ml.planik.android.LengthPreference.LengthHook;
import com.ml.planik.model.Model.Unit;
import com.ml.planik.platform.Platform;
import com.ml.planik.platform.ScriptApi;
import com.ml.planik.platform.ScriptApi.IntCallback;
import com.ml.planik.platform.ScriptApi.PairCallback;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Implements {@link ScriptApi} for the android user interface
 */
public class PreferenceFactory implements ScriptApi {

    /**
     * Deferred setup for a list preference, produced by createLayout and createArray and run once
     * the ListPreference exists.
     */
    public interface ListConfigurer {
        void configure(ListPreference preference);
    }

    /**
     * Deferred setup that passes table headers, rows and a click callback to a TablePreference
     * after it has been created.
     */
    public interface TableConsumer {
        void configureTable(TablePreference table);
    }

    /**
     * Resolves each string resource id to its display text and keeps index order, so entry i still
     * lines up with values[i] in createListConfigurerFor.
     */
    private CharSequence[] toCharSequences(int[] keys) {
        CharSequence[] p = new CharSequence[keys.length];
        for (int i = 0; i < keys.length; ++i) {
            p[i] = Platform.resources.getString(keys[i], new Object[0]);
        }
        return p;
    }

    @Override
    public Object createEmpty() {
        return new DefaultLengthHook();
    }

    /**
     * Hook for a length where zero means "use the default". A near-zero stored value displays as
     * defaultValue, uses the default-only summary and hides the remove icon. A non-zero value
     * shows both lengths and the icon, and clicking the icon resets the value to 0. For example,
     * with defaultValue 250, a stored 0 displays as 250.
     */
    @Override
    public Object createNumber(final double defaultValue) {
        return new LengthHook() {
            @Override
            public double toDisplayValue(double key) {
                // The test is near-zero rather than exactly zero, so a tiny rounding residue is
                // still treated as unset.
                return GeometryUtils.isNearZero(key) ? defaultValue : key;
            }

            @Override
            public int getIconRes() {
                return R.drawable.ic_action_content_remove;
            }

            @Override
            public String formatSummary(double value, Unit u, Context m) {
                String d = u.formatWholeWithUnit(defaultValue, true);
                return GeometryUtils.isNearZero(value) ?
                        m.getResources().getString(R.string.props_wall_height_value_as_level, d) :
                        m.getResources().getString(R.string.props_wall_height_value, u.formatWholeWithUnit(value, true), d);
            }

            @Override
            public boolean isEditable() {
                return false;
            }

            @Override
            public boolean onIconClicked(LengthPreference preference) {
                // Setting the value to 0 returns the preference to the default state and hides
                // this icon again.
                preference.adjustValue(0);
                return true;
            }

            @Override
            public int getWidgetLayoutRes() {
                return R.layout.preference_widget_icon;
            }

            @Override
            public boolean hasExtraRow() {
                return false;
            }

            @Override
            public boolean isIconVisible(double value) {
                return !GeometryUtils.isNearZero(value);
            }
        };
    }

    /**
     * Editing is allowed only when the range contains zero (leftExtent <= 0 <= rightExtent). The
     * extra row appears only when leftExtent is negative. For example, -5..10 is editable and has
     * the extra row, 0..10 is editable without it, and 2..10 is not editable.
     */
    @Override
    public Object createPair(final double leftExtent, final double rightExtent) {
        return new DefaultLengthHook() {
            @Override
            public boolean isEditable() {
                return leftExtent <= 0 && rightExtent >= 0;
            }

            @Override
            public boolean hasExtraRow() {
                return leftExtent < 0;
            }
        };
    }

    /**
     * keys and values are array resource ids, and a value of zero or less leaves the preference's
     * existing entries or entry values unchanged. When setAndUpdated is given, it receives the new
     * value together with p.getValue(), which still holds the old value while the change listener
     * runs, and only then is the summary refreshed.
     */
    @Override
    public Object createLayout(final int keys, final int values, final PairCallback setAndUpdated) {
        return new ListConfigurer() {
            @Override
            public void configure(ListPreference p) {
                if (keys > 0) {
                    p.setEntries(keys);
                }
                if (values > 0) {
                    p.setEntryValues(values);
                }
                if (setAndUpdated == null) {
                    p.setOnPreferenceChangeListener(summaryUpdater);
                } else {
                    p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            setAndUpdated.accept((String) newValue, p.getValue());
                            return summaryUpdater.onPreferenceChange(preference, newValue);
                        }
                    });
                }
                // Sets the summary for the current value immediately, because the listener fires
                // only on later changes.
                summaryUpdater.onPreferenceChange(p, p.getValue());
            }
        };
    }

    @Override
    public Object createShape(final boolean isEditable, final boolean isExtraRow,
                              final String format, double leftExtent, double rightExtent) {
        return new LengthHook() {
            // Built once per hook and reused for every summary. DecimalFormat throws
            // IllegalArgumentException when it is constructed with an invalid pattern.
            final NumberFormat formatter = new DecimalFormat(format);

            @Override
            public double toDisplayValue(double value) {
                return value;
            }

            @Override
            public int getIconRes() {
                return 0;
            }

            @Override
            public int getWidgetLayoutRes() {
                return 0;
            }

            @Override
            public boolean isEditable() {
                return isEditable;
            }

            @Override
            public boolean hasExtraRow() {
                return isExtraRow;
            }

            @Override
            public boolean isIconVisible(double value) {
                return false;
            }

            @Override
            public boolean onIconClicked(LengthPreference preference) {
                return false;
            }

            @Override
            public String formatSummary(double value, Unit u, Context m) {
                return formatter.format(value);
            }
        };
    }

    /**
     * Shared listener that shows the entry label matching newValue as the summary, or clears the
     * summary when findIndexOfValue returns -1. It always accepts the change.
     */
    private final Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference p = (ListPreference) preference;
            int i = p.findIndexOfValue((String) newValue);
            preference.setSummary(i < 0 ? null : p.getEntries()[i]);
            return true;
        }
    };
    /**
     * keys and values are parallel arrays: keys[i] is the string id shown for values[i]. A current
     * value that is blank or not among values is replaced by the first entry, so values needs at
     * least one element. For example, values {"a","b"} with a current value of "c" becomes "a".
     */
    private ListConfigurer createListConfigurerFor(final int[] keys, final String[] values) {
        return new ListConfigurer() {
            @Override
            public void configure(ListPreference preference) {
                preference.setEntries(toCharSequences(keys));
                preference.setEntryValues(values);

                if (!GeometryUtils.isBlank(preference.getValue())) {
                    boolean f = false;
                    for (String v : values) {
                        // The assignment inside the condition means f ends true only when the loop
                        // broke on a match.
                        if (f = preference.getValue().equals(v)) {
                            break;
                        }
                    }
                    if (!f) {
                        preference.setValueIndex(0);
                    }
                } else {
                    preference.setValueIndex(0);
                }
                preference.setOnPreferenceChangeListener(summaryUpdater);
                summaryUpdater.onPreferenceChange(preference, preference.getValue());
            }
        };
    }

    @Override
    public Object createArray(int[] keys, String[] values) {
        return createListConfigurerFor(keys, values);
    }

    @Override
    public Object createTable(final int[] headers, final String[][] rows, final IntCallback callback) {
        return new TableConsumer() {
            @Override
            public void configureTable(TablePreference table) {
                table.setData(headers, rows, callback);
            }
        };
    }

    /**
     * Length hook whose summary shows the normal formatted length for positive values and the "set
     * all" text for zero or negative values.
     */
    @Override
    public Object getResult() {
        return new DefaultLengthHook() {
            @Override
            public String formatSummary(double value, Unit unit, Context m) {
                return value > 0 ? super.formatSummary(value, unit, m) : m.getResources().getString(R.string.project_settings_wall_thickness_set_all);
            }
        };
    }
}
