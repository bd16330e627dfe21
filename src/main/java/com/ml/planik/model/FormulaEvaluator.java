/*
 * Evaluates arithmetic formulas in which each identifier stands for the number of items in the
 * level that carry that tag. Tag counts are rebuilt lazily on the first evaluate call after
 * markDirty or invalidateFor. Each formula's result is then cached by its exact source text until
 * the next rebuild clears the cache.
 */
package com.ml.planik.model;

import com.ml.planik.GeometryUtils;
import com.ml.planik.furniture.Shape;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import java.util.HashMap;
import java.util.Map;

public class FormulaEvaluator {
    private final Level project;
    /**
     * Tag to item count, rebuilt by recount; a tag with no counted item is absent rather than
     * zero.
     */
    private final Map<String, Integer> counts = new HashMap<String, Integer>();
    /**
     * Results keyed by the raw formula text, including the 0.0 given for formulas that fail.
     */
    private final Map<String, Double> values = new HashMap<String, Double>();
    private boolean dirty = true;

    FormulaEvaluator(final Level project) {
        this.project = project;
    }


    /**
     * Copies the literal text between firstS and firstV, then the count for the identifier
     * spanning firstV to firstCurrent, writing 0 when the tag is unknown.
     */
    private void append(StringBuilder s, final String src, int firstS, int firstV, int firstCurrent) {
        s.append(src.substring(firstS, firstV));
        final Integer count = counts.get(src.substring(firstV, firstCurrent));
        s.append(count == null ? 0 : count);

    }

    /**
     * An identifier starts with a letter or underscore, and digits are allowed only after its
     * first character.
     */
    private static boolean isChar(final char charAt, final boolean alphanumeric) {
        return charAt == '_' || Character.isLetter(charAt) || (alphanumeric && Character.isDigit(charAt));
    }

    /**
     * Counts tags on non-resizable shapes and on doors with a positive right value, skipping blank
     * tags; clearing values here keeps cached results from using stale counts.
     */
    private void recount() {
        counts.clear();
        values.clear();
        for (final Shape fs : this.project.items.getAll()) {
            if (!fs.isResizable()) {
                final String description = fs.getTag();
                if (GeometryUtils.isBlank(description)) {
                    continue;
                }
                final Integer value = counts.get(description);
                counts.put(description, value == null ? 1 : 1 + value);
            }
        }
        for (final Door p : project.sortedPoints.items()) {
            if (p.getRight() > 0) {
                final String description = p.getTag();
                if (GeometryUtils.isBlank(description)) {
                    continue;
                }
                // A door whose offset lies beyond its wall's length is left out of the count.
                if (p.getOffset() > p.getWall().getLength()) {
                    continue;
                }
                final Integer value = counts.get(description);
                counts.put(description, value == null ? 1 : 1 + value);
            }
        }
        dirty = false;
    }

    /**
     * For example, with three items tagged chair, "2*chair+1" becomes "2*3+1" and yields 7.0.
     */
    public double evaluate(final String src) {
        if (dirty) {
            recount();
        }
        final Double value = values.get(src);
        if (value != null) {
            return value;
        }
        final StringBuilder s = new StringBuilder();

        int firstS = 0;
        int firstV = -1;
        // firstV is -1 outside an identifier; a non-identifier character ends the identifier, and
        // text from that character onward is kept literally.
        for (int i = 0; i < src.length(); i++) {
            final char charAt = src.charAt(i);
            if (firstV == -1) {
                if (isChar(charAt, false)) {
                    firstV = i;
                }
            } else {
                if (!isChar(charAt, true)) {
                    append(s, src, firstS, firstV, i);
                    firstS = i;
                    firstV = -1;
                }
            }
        }
        // Flushes an identifier that runs to the end of the text, or the literal tail otherwise.
        if (firstV == -1) {
            s.append(src.substring(firstS));
        } else {
            append(s, src, firstS, firstV, src.length());
        }
        double result;
        try {
            // Commas become dots so that "1,5" parses as 1.5.
            Expression e = new ExpressionBuilder(s.toString().replace(',', '.')).build();
            if (e.validate(false).isValid()) {
                result = e.evaluate();
            } else {
                result = 0.0;
            }
        } catch (Exception ex) {
            result = 0.0;
        }
        values.put(src, result);
        return result;
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * A single part holding a tagged item is enough to force a recount; null parts are skipped.
     */
    public void invalidateFor(final PlanPart... es) {
        for (final PlanPart e : es) {
            if (e != null) {
                for (final Door dp : e.getItemIndex().items()) {
                    if (!GeometryUtils.isBlank(dp.getTag())) {
                        markDirty();
                        return;
                    }
                }
            }
        }
    }
}
