package com.ml.planik;

import com.ml.planik.model.Model;

import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reads a length typed on the keypad or sent by a laser meter, and gives it in centimetres.
 * Accepted: a plain number in the given unit ("2.5" with metres is 250 cm); a number with a unit
 * suffix mm, cm, m, in or ft ("123.4 cm", "1.234m"); or feet and inches as the imperial units
 * print them ("5'3 1/2\"", "5'", "3\u00bd\"", "3/4"). A leading '-' negates.
 */
public final class LengthParser {
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d*)?|\\.\\d+");
    private static final String[] SUFFIXES = {"mm", "cm", "in", "ft", "m"};
    private static final double[] SUFFIX_CM = {0.1, 1, 2.54, 30.48, 100};

    private LengthParser() {
    }

    public static double parse(String text, Model.Unit unit) throws ParseException {
        String s = text.trim();
        boolean negative = s.startsWith("-");
        if (negative) {
            s = s.substring(1).trim();
        }
        double cm;
        String lower = s.toLowerCase(Locale.ENGLISH);
        int suffix = -1;
        for (int i = 0; i < SUFFIXES.length && suffix < 0; i++) {
            if (lower.endsWith(SUFFIXES[i])) {
                suffix = i;
            }
        }
        if (suffix >= 0) {
            cm = number(s.substring(0, s.length() - SUFFIXES[suffix].length()).trim(), text) * SUFFIX_CM[suffix];
        } else if (s.indexOf('\'') >= 0 || s.indexOf('"') >= 0 || s.indexOf('/') >= 0
                || s.indexOf(' ') >= 0 || s.matches(".*[\u00bc\u00bd\u00be].*")) {
            cm = feetAndInches(s, text) * 2.54;
        } else {
            cm = number(s, text) * unit.scale;
        }
        return negative ? -cm : cm;
    }

    /** Inches in text such as 5'3 1/2" or 3/4. */
    private static double feetAndInches(String s, String text) throws ParseException {
        double inches = 0;
        int feetMark = s.indexOf('\'');
        if (feetMark >= 0) {
            inches = 12 * number(s.substring(0, feetMark).trim(), text);
            s = s.substring(feetMark + 1);
        }
        s = s.trim();
        if (s.endsWith("\"")) {
            s = s.substring(0, s.length() - 1);
        }
        s = s.replace("\u00bc", " 1/4").replace("\u00bd", " 1/2").replace("\u00be", " 3/4").trim();
        if (s.isEmpty()) {
            if (feetMark < 0) {
                throw new ParseException("No length in \"" + text + "\"", 0);
            }
            return inches;
        }
        String[] parts = s.split("\\s+");
        if (parts.length > 2) {
            throw new ParseException("Not a length: \"" + text + "\"", 0);
        }
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            int slash = part.indexOf('/');
            if (slash >= 0) {
                // only the last part may be a fraction
                double denominator = number(part.substring(slash + 1), text);
                if (i != parts.length - 1 || denominator == 0) {
                    throw new ParseException("Not a length: \"" + text + "\"", 0);
                }
                inches += number(part.substring(0, slash), text) / denominator;
            } else if (i == 0) {
                inches += number(part, text);
            } else {
                throw new ParseException("Not a length: \"" + text + "\"", 0);
            }
        }
        return inches;
    }

    private static double number(String s, String text) throws ParseException {
        if (!NUMBER.matcher(s).matches()) {
            throw new ParseException("Not a number: \"" + text + "\"", 0);
        }
        return Double.parseDouble(s);
    }
}
