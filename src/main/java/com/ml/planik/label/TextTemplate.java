/*
 * Splits a template string into an ordered list of literal text and tag placeholders, then renders
 * that list against a group's measures, a level and a unit. setTemplate does the splitting,
 * matching each "<...>" against the tags given to the constructor. render asks each distinct
 * placeholder's Tag to refresh its text, then joins all parts. Placeholders cache the last value
 * and unit they formatted.
 */
package com.ml.planik.label;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Formats the items in the label template.
 */
public final class TextTemplate {

	/**
	 * Its text comes from its tag at render time, and toString gives null until the tag has been
	 * applied once.
	 */
	public static final class Placeholder extends LiteralPart {

		private final TextTemplate.Tag tag;
		private final String key;
		private double lastValue = Double.MAX_VALUE;
		private Model.Unit unit;
		private String text2;

		private Placeholder(final TextTemplate.Tag tag, final String key) {
			super(key);
			this.tag = tag;
			// The colon index comes from the pattern but is applied to the matched text: for
			// "<count:*>", ':' is at 6, so "<count:doors>" gives the key "doors". Tags without ':'
			// get a null key.
			final int existingKeySeparatorAt = tag.pattern.indexOf(':');
			this.key = existingKeySeparatorAt == -1 ? null : key.substring(existingKeySeparatorAt + 1, key.length() - 1);
		}

		public String toString() {
			return text2;
		}
	}

	private static class LiteralPart {

		protected final String text;

		private LiteralPart(final String text) {
			this.text = text;
		}

		public String toString() {
			return text;
		}
	}

	/**
	 * Supported tags. With enum name, pattern used to match tags, and label
	 * text.
	 */
	public enum Tag {

		AREA("<area>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				// Area measures are divided by 100 * 100 = 10000 before formatting, so 250000
				// becomes 25, while lengths are passed on unscaled.
				formatArea(placeholder, unit, group.area() / (100 * 100));
			}
		},
		PERIMETER("<perimeter>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				formatLength(placeholder, unit, group.perimeter());
			}
		},
		WIDTH("<width>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				formatLength(placeholder, unit, group.width());
			}
		},
		HEIGHT("<height>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				formatLength(placeholder, unit, group.height());
			}
		},
		AREA_LEVEL("<levelarea>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				formatArea(placeholder, unit, level.getArea() / (100 * 100));
			}
		},
		PERIMETER_LEVEL("<levelperimeter>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				formatLength(placeholder, unit, level.getPerimeter());
			}
		},
		GROSS_AREA_LEVEL("<grosslevelarea>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				formatArea(placeholder, unit, level.getGrossArea() / (100 * 100));
			}
		},
		COUNT("<count:*>", "<count:>", 7) {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				// Only the value is cached here, so a change of unit does not reformat. "#.###"
				// keeps up to three fraction digits, so 2.5 gives "2.5" and 3.0 gives "3".
				final double currentStateValue = level.openings.evaluate(placeholder.key);
				if (currentStateValue != placeholder.lastValue) {
					placeholder.text2 = new DecimalFormat("#.###").format(currentStateValue);
					placeholder.lastValue = currentStateValue;
				}
			}
		},
		WALL_AREA("<wallarea>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				formatArea(placeholder, unit, group.wallArea() / (100 * 100));
			}
		},
		WALL_TOTAL_AREA("<walltotalarea>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				formatArea(placeholder, unit, group.wallTotalArea() / (100 * 100));
			}
		},
		WALL_AREA_LEVEL("<levelwallarea>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				formatArea(placeholder, unit, level.getVolume() / (100 * 100));
			}
		},
		DOOR_AREA("<doorarea>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				formatArea(placeholder, unit, group.doorArea() / (100 * 100));
			}
		},
		WINDOW_AREA("<windowarea>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				formatArea(placeholder, unit, group.windowArea() / (100 * 100));
			}
		},
		TITLE("<title>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				placeholder.text2 = level.building.getTitle();
			}
		},
		DATE("<date>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures group, final Level level, final Model.Unit unit) {
				final Calendar now = Calendar.getInstance();
				// The sum of year and day of year is the cache value, so the medium date text is
				// rebuilt only when that sum changes.
				final double currentStateValue = now.get(Calendar.YEAR) + now.get(Calendar.DAY_OF_YEAR);
				if (currentStateValue != placeholder.lastValue) {
					placeholder.text2 = DateFormat.getDateInstance(DateFormat.MEDIUM,
							Locale.getDefault()).format(now.getTime());
					placeholder.lastValue = currentStateValue;
				}
			}
		},
		LEVEL("<level>") {
			@Override
			void apply(final Placeholder placeholder, final ItemGroup.Measures measures, final Level level, final Model.Unit unit) {
				placeholder.text2 = level.getLabel();
			}
		};

		public final String pattern;
		public final String label;
		public final int length;

		Tag(final String pattern) {
			this(pattern, pattern, pattern.length());
		}

		Tag(final String pattern, final String label, final int length) {
			this.pattern = pattern;
			this.label = label;
			this.length = length;
		}

		abstract void apply(Placeholder placeholder, ItemGroup.Measures measures, Level level, Model.Unit unit);

		private static void formatArea(final Placeholder placeholder, final Model.Unit unit, final double currentStateValue) {
			// Units are compared by reference. If neither the value nor the unit changed, the
			// previous text2 is kept.
			if (currentStateValue != placeholder.lastValue || unit != placeholder.unit) {
				placeholder.text2 = unit.formatArea(currentStateValue);
				placeholder.lastValue = currentStateValue;
				placeholder.unit = unit;
			}
		}

		private static void formatLength(final Placeholder placeholder, final Model.Unit unit, final double currentStateValue) {
			if (currentStateValue != placeholder.lastValue || unit != placeholder.unit) {
				placeholder.text2 = unit.formatWholeWithUnit(currentStateValue, true);
				placeholder.lastValue = currentStateValue;
				placeholder.unit = unit;
			}
		}
	}

	/**
	 * Keyed by the exact tag text, so "<area>" appearing twice maps to one placeholder, and render
	 * applies it once.
	 */
	private final Map<String, Placeholder> placeholders = new HashMap<String, TextTemplate.Placeholder>();
	private final List<LiteralPart> parts = new ArrayList<TextTemplate.LiteralPart>();
	private final Tag[] tags;
	private String template;

	/**
	 * If specified tags is null, the supplied text template will be always used
	 * as the complete text.
	 */
	public TextTemplate(final Tag... tags) {
		// A varargs call with no tags gives an empty array, not null, so nothing matches and the
		// whole template becomes one literal part.
		this.tags = tags;
	}

	/**
	 * This is a simplistic implementation of matching, only * supported, no
	 * escaping etc.
	 */
	private boolean matches(final String pattern, final String tag) {
		// Literal characters must match one to one. At '*', tag characters are skipped until one
		// equals the pattern character after the '*', and the result is then pIndex != tIndex,
		// meaning true only if the star consumed at least one character. "<count:>" reaches '>'
		// with both indices at 7, so it fails, while "<count:ab>" ends with tIndex at 9, so it
		// matches.
		int pIndex = 0;
		int tIndex = 0;
		while (pIndex < pattern.length()) {
			if (tIndex >= tag.length()) {
				return false;
			}
			final char p = pattern.charAt(pIndex);
			final char t = tag.charAt(tIndex);
			if (p == '*') {
				if (t == pattern.charAt(pIndex + 1)) {
					return pIndex != tIndex;
				}
			} else {
				if (p != t) {
					return false;
				}
				pIndex++;
			}
			tIndex++;
		}
		// A candidate from setTemplate contains '>' only at its end, so a full match of a pattern
		// ending in '>' means the two strings are equal.
		return true;
	}

	private Placeholder findPlaceholder(final Tag tag, final String key) {
		if (!matches(tag.pattern, key)) {
			return null;
		}
		Placeholder placeholder = placeholders.get(key);
		if (placeholder == null) {
			placeholder = new Placeholder(tag, key);
			placeholders.put(key, placeholder);
		}
		return placeholder;
	}

	public String getTemplate() {
		return template;
	}

	public String render(final ItemGroup group, final Level level, final Model.Unit areaUnit) {
		if (tags == null) {
			return template;
		}
		// Parts is empty after setTemplate(null), after an empty template, or before setTemplate
		// is first called, and render then returns null.
		if (parts.isEmpty()) {
			return null;
		}
		for (final Placeholder placeholder : placeholders.values()) {
			placeholder.tag.apply(placeholder, group.getMeasures(), level, areaUnit);
		}
		if (parts.size() == 1) {
			return parts.get(0).toString();
		}
		final StringBuilder sb = new StringBuilder();
		for (final LiteralPart part : parts) {
			sb.append(part.toString());
		}
		return sb.toString();
	}

	public void setTemplate(final String template) {
		this.template = template;
		parts.clear();
		placeholders.clear();
		if (template == null) {
			return;
		}
		// last is where the pending literal text starts, and rewindTo is the latest unclosed '<',
		// or -1 when there is none.
		int last = 0;
		int rewindTo = -1;
		for (int i = 0; i < template.length(); i++) {
			final char c = template.charAt(i);
			if (c == '<') {
				// Each '<' restarts the candidate, so in "<<area>" only "<area>" is tried and the
				// first '<' stays literal.
				rewindTo = i;
			}
			if (rewindTo >= 0) {
				if (c == '>') {
					final String tag = template.substring(rewindTo, i + 1);
					for (final Tag knownTag : tags) {
						final Placeholder p = findPlaceholder(knownTag, tag);
						if (p == null) {
							continue;
						}
						// The check skips an empty literal between two adjacent tags.
						if (rewindTo - last > 0) {
							parts.add(new LiteralPart(template.substring(last, rewindTo)));
						}
						parts.add(p);
						// Unmatched "<...>" text is not consumed and stays in the next literal, so
						// "a <x> <area>" yields "a <x> " followed by the area placeholder.
						last = i + 1;
					}
					rewindTo = -1;
				}
			}
		}
		// Text after the last matched tag, or the whole template if no tag matched, becomes the
		// final literal.
		if (last < template.length()) {
			parts.add(new LiteralPart(template.substring(last)));
		}
	}
}
