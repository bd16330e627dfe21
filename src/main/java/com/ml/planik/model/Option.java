/*
 * Describes a user setting picked from a fixed list of labelled values and stored by index through
 * Preferences. OptionKind pairs each kind's allowed integer values with a ValueFormat that renders
 * them as the labels offered for choice.
 */
package com.ml.planik.model;

import java.util.Locale;

import com.ml.planik.command.Preferences;

public interface Option {

    enum OptionKind {
        FONT_SIZE(new int[] { 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27,
                29, 31, 33, 35, 37, 39, 41, 43, 46, 51, 56, 63, 77, 100, 150, 200, 250, 300 }, ValueFormat.INTEGER), HATCH_SCALE(
                new int[] { 1, 2, 5, 10, 20, 50 }, ValueFormat.SINGLE), TRANSPARENCY(new int[] { 0,
                5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 95 }, ValueFormat.PERCENT);
        public final int[] values;
        private final ValueFormat format;
        private String[] labels;

        private OptionKind(final int[] values, final ValueFormat format) {
            this.values = values;
            this.format = format;
        }

        /**
         * Builds the labels on first call and caches them in the field, so later calls return the
         * same array; label i always matches values[i].
         */
        public String[] getLabels() {
            if (labels == null) {
                labels = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    labels[i] = format.format(values[i]);
                }
            }
            return labels;
        }

    }

    enum ValueFormat {
        INTEGER {
            @Override
            String format(final int val) {
                return String.valueOf(val);
            }
        },
        SINGLE {
            @Override
            String format(final int val) {
                // Values count tenths, so 5 renders as "0.5" and 20 as "2.0"; the English locale
                // keeps the decimal separator a dot.
                return String.format(Locale.ENGLISH, "%.1f", val / 10.0);
            }
        },
        PERCENT {
            @Override
            String format(final int val) {
                // A value of 30 renders as "30%".
                return String.valueOf(val) + "%";
            }
        };
        abstract String format(int val);
    }

	String[] getOptionLabels();

	int getValueIndex();

	void setValue(int i, Preferences prefs);

	int getOptionTitleRes();

}
