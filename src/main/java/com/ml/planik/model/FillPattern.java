/*
 * Defines the fill styles an area can take. Each style has a short code for lookup, flags for
 * whether it is filled and hatched, and a hatch image file name where one applies; fromCode turns
 * a stored code back into a style.
 */
package com.ml.planik.model;

public enum FillPattern {
    TRANSPARENT("trans", false, false, null),
    SOLID("", true, false, null),
    RIGHT("right", true, true, "hatch02.png"),
    HOR_VER("03", true, true, "hatch03.png"),
    CROSS("04", true, true, "hatch04.png"),
    LEFT("05", true, true, "hatch05.png"),
    HORIZONTAL("06", true, true, "hatch06.png"),
    VERTICAL("07", true, true, "hatch07.png"),
    CROSS_RED("cross", true, true, "red-pattern.png");

    public final String code;
    public final boolean filled;
    public final boolean hatched;
    public final String imageFile;

    private FillPattern(final String code, final boolean filled,
            final boolean hatched, final String imageFile) {
        this.code = code;
        this.filled = filled;
        this.hatched = hatched;
        this.imageFile = imageFile;
    }

    /**
     * Scans values() in declaration order for an exact code match, so "04" gives CROSS; null or an
     * unmatched code such as "xyz" falls back to SOLID.
     */
    public static FillPattern fromCode(final String code) {
        if (code != null) {
            for (final FillPattern pattern : values()) {
                if (code.equals(pattern.code)) {
                    return pattern;
                }
            }
        }
        return SOLID;
    }

}
