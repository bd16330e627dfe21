/*
 * Converts colors between HSL and packed 24-bit RGB, and parses codes made of four digits, a dash
 * and a hue letter, optionally followed by two digits and a second letter, into HSL. Both rgbToHsl
 * and parseColorCode fill a caller's array with hue in degrees, saturation and lightness, which is
 * the order hslToRgb takes.
 */
package com.ml.planik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColorConverter {
    /**
     * Returns a fixed base hue in degrees for each of the four letters and throws for anything
     * else. The pattern in parseColorCode only admits these letters after lowercasing.
     */
    private static float hueForLetter(char symbol) {
        switch (symbol) {
            case 'r':
                return 345;
            case 'g':
                return 160;
            case 'y':
                return 50;
            case 'b':
                return 197;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Converts HSL color to RGB value.
     *
     * @param hue       Hue in 0..360 range
     * @param saturation Saturation in 0..1 range
     * @param lightness Luminosity in 0..1 range
     * @return Packed RGB (24 bit)
     */
    public static int hslToRgb(float hue, float saturation, float lightness) {
        float chroma = (1 - Math.abs(2 * lightness - 1)) * saturation;
        float m = lightness - chroma / 2;
        // x is the middle channel within the sector. At hue 90, (90/60) % 2 is 1.5, so x = chroma
        // * 0.5.
        float x = chroma * (1 - Math.abs((hue / 60) % 2 - 1));
        float red;
        float green;
        float blue;
        // The cast truncates, so hues from -59 to 359 pick sectors 0 to 5. Case 6 gives hues from
        // 360 up to 420 the sector-5 mix, and any other hue gives black.
        switch ((int) hue / 60) {
            case 0:
                red = chroma + m;
                green = x + m;
                blue = m;
                break;
            case 1:
                red = x + m;
                green = chroma + m;
                blue = m;
                break;
            case 2:
                red = m;
                green = chroma + m;
                blue = x + m;
                break;
            case 3:
                red = m;
                green = x + m;
                blue = chroma + m;
                break;
            case 4:
                red = x + m;
                green = m;
                blue = chroma + m;
                break;
            case 5:
            case 6:
                red = chroma + m;
                green = m;
                blue = x + m;
                break;
            default:
                red = green = blue = 0;
                break;

        }
        // Each channel is scaled to 0..255, rounded and clamped, then packed with red in bits
        // 16-23 and blue in the low byte.
        return (Math.max(0, Math.min(255, Math.round(red * 255))) << 16) |
                (Math.max(0, Math.min(255, Math.round(green * 255))) << 8) |
                (Math.max(0, Math.min(255, Math.round(blue * 255))));
    }

    /**
     * Converts RGB color to HSL value
     * @param array Array to store the result in
     */
    public static void rgbToHsl(int red, int green, int blue, float[] array) {
        float r = red / 255f;
        float g = green / 255f;
        float b = blue / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));

        float l = (max + min) / 2;
        float d = max - min;

        float h;
        float s;

        if (max == min) {
            h = s = 0;
        } else {
            if (max == r) {
                // A red maximum can give a negative hue. For r=1, g=0, b=0.5 this is -0.5, or -30
                // degrees, which the wrap below turns into 330.
                h = (g - b) / d % 6;
            } else if (max == g) {
                h = 2 + (b - r) / d;
            } else {
                h = 4 + (r - g) / d;
            }
            s = d / (1 - Math.abs(2 * l - 1));
        }
        h = ((h * 60) % 360 + 360) % 360;
        array[0] = h;
        array[1] = s;
        array[2] = l;
    }

    /**
     * Converts RGB color to HSL value
     * @param array Array to store the result in
     */
    public static void packedRgbToHsl(int rgb, float[] array) {
        rgbToHsl((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, array);
    }

    /**
     * Returns false for null, or when no code is found anywhere in the text after lowercasing and
     * removing whitespace. On success it fills hsl.
     */
    public static boolean parseColorCode(String colorCode, float[] hsl) {
        if (colorCode == null) {
            return false;
        }

        Matcher matcher = Pattern.compile("\\d{4}-[rgby](\\d{2}[rgby])?")
                .matcher(colorCode.toLowerCase().replaceAll("\\s+",""));
        if (!matcher.find()) {
            return false;
        }
        String colorSpec = matcher.group();
        // The first two digits set lightness to one minus their percentage, and the next two set
        // saturation. "2030-y" gives lightness 0.8 and saturation 0.3.
        hsl[2] = 1 - Integer.parseInt(colorSpec.substring(0, 2)) / 100f;
        hsl[1] = Integer.parseInt(colorSpec.substring(2, 4)) / 100f;
        String hueSpec = colorSpec.substring(5);
        float hueStart = hueForLetter(hueSpec.charAt(0));
        float hue;
        if (hueSpec.length() == 1) {
            hue = hueStart;
        } else {
            float hueEnd = hueForLetter(hueSpec.charAt(3));
            // When the two base hues are within 180 degrees, they blend linearly by the middle
            // digits. "g50b" gives 0.5*160 + 0.5*197 = 178.5.
            if (Math.abs(hueEnd - hueStart) <= 180) {
                float hueEndRatio = Integer.parseInt(hueSpec.substring(1, 3)) * 0.01f;
                hue = (1 - hueEndRatio) * hueStart + hueEndRatio * hueEnd;
            } else {
                float hueEndRatio = Integer.parseInt(hueSpec.substring(1, 3)) * 0.01f;
                float factor = 0;
                // When they are farther apart, the lower hue is lifted by 360 so the blend goes
                // the short way round. "y50r" gives 0.5*345 + 0.5*410 = 377.5, which wraps to
                // 17.5.
                if (hueStart < hueEnd) {
                    factor = hueEnd * hueEndRatio;
                    hueStart += 360;
                } else {
                    factor = (hueEnd + 360) * hueEndRatio;
                }
                hue = factor + (1 - hueEndRatio) * hueStart;
                if (hue > 360) {
                    hue -= 360;
                }
            }
        }
        hsl[0] = hue;
        return true;
    }
}
