/*
 * Static helpers for 2D plan geometry and for converting values to and from text. Most geometry
 * methods project a point p onto the line through a and b using t = ((p − a)·(b − a)) / |b − a|²,
 * where 0 is a and 1 is b, then clamp, filter or report t. Some write the foot point and t into a
 * caller-supplied Position, and some also put the squared distance in its angle field. Degenerate
 * segments and endpoint checks rely on the fixed 1e-9 tolerance in isNearZero. Formatting and
 * parsing come in mirrored pairs: joinNumbers/parseDoubles over comma lists, and
 * toLabel/parseFlagCode over hex labels with -1 and -2 as special values.
 */
package com.ml.planik;

import com.ml.planik.model.Position;
import com.ml.planik.model.PointSource;
import com.ml.planik.model.PlanPart;
import com.ml.planik.view.LockedOpeningView;
import com.ml.planik.view.OpeningView;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.collections.primitives.ArrayDoubleList;

/**
 * Holds only static members; the only mutable state is the two scratch arrays used by
 * isInsidePolygon.
 */
public final class GeometryUtils {
    /**
     * Powers 10^0 through 10^8 as ints. formatWithDigits indexes this by digit count, so digits
     * must lie in 0..8, and its leading-zero loop reads the lower entries.
     */
    private static final int[] POWERS_OF_TEN = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};
    /**
     * Scratch buffers that isInsidePolygon converts two vertices into on every edge instead of
     * allocating. Being static, they are shared by every call and only hold the last converted
     * vertices.
     */
    private static final double[] tmpPointA = new double[2];
    private static final double[] tmpPointB = new double[2];

    /**
     * Squared Euclidean length of (x, y). Most distance helpers here return this squared value, so
     * comparisons need no square root.
     */
    public static double squaredLength(double x, double y) {
        return (x * x) + (y * y);
    }

    public static double squaredDistance(double ax, double ay, double bx, double by) {
        return squaredLength(bx - ax, by - ay);
    }

    /**
     * Cosine of the angle at a between the rays a→b and a→p: the dot product of the two vectors
     * divided by both lengths. For a=(0,0), b=(1,0), p=(1,1) it gives 1/√2 ≈ 0.707.
     */
    public static double cosineBetween(double px, double py, double ax, double ay, double bx, double by) {
        return (((bx - ax) * (px - ax)) + ((by - ay) * (py - ay))) / length(bx - ax, by - ay) / length(px - ax, py - ay);
    }

    /**
     * Finds the point of segment ab nearest to p and writes it to out.x and out.y, with its
     * parameter t in out.scale, then returns the squared distance. A t outside 0..1 is clamped to
     * the nearer endpoint. Example: a=(0,0), b=(10,0), p=(4,3) give d=40, c1=100, t=0.4, foot
     * (4,0), scale 0.4 and result 9.
     */
    public static double closestPointDistance(double px, double py, double ax, double ay, double bx, double by, Position out) {
        double dx = bx - ax;
        double dy = by - ay;
        // A segment within tolerance of zero length on both axes would make c1 near zero, so it is
        // treated as the single point a with t=0.
        if (isNearZero(dx) && isNearZero(dy)) {
            out.x = ax;
            out.y = ay;
            out.scale = 0.0d;
            return squaredLength(px - ax, py - ay);
        }
        double wx = px - ax;
        double wy = py - ay;
        double d = (wx * dx) + (wy * dy);
        double c1 = squaredLength(dx, dy);
        // t is the projection of a→p onto a→b, measured in segment lengths: 0 at a, 1 at b.
        double t = d / c1;
        if (t < 0.0d) {
            out.x = ax;
            out.y = ay;
            out.scale = 0.0d;
            return squaredLength(wx, wy);
        }
        if (t > 1.0d) {
            out.x = bx;
            out.y = by;
            out.scale = 1.0d;
            return squaredLength(px - bx, py - by);
        }
        double px2 = ax + (t * dx);
        double py2 = ay + (t * dy);
        out.x = px2;
        out.y = py2;
        out.scale = t;
        return squaredLength(px - px2, py - py2);
    }

    /**
     * Returns the squared distance between the two positions, not the plain distance.
     */
    public static double pointDistance(Position point1, Position point2) {
        return squaredDistance(point1.x, point1.y, point2.x, point2.y);
    }

    /**
     * Null or empty text gives the default. Anything else is parsed as base 16, so a non-hex
     * string throws NumberFormatException.
     */
    public static int parseHexOr(String data, int defaultValue) {
        return (data == null || "".equals(data)) ? defaultValue : Integer.valueOf(data.toUpperCase(), 16).intValue();
    }

    /**
     * Linear scan for the entry closest to value. The strict comparison keeps the first index on
     * ties, and an empty array returns 0. For {0, 5, 10} and 7 the distances are 7, 2 and 3, so
     * index 1 is returned.
     */
    public static int nearestIndex(double[] values, double value) {
        int dsti = 0;
        double dst = Double.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            double d = Math.abs(values[i] - value);
            if (d < dst) {
                dsti = i;
                dst = d;
            }
        }
        return dsti;
    }

    public static int nearestIndexInt(int[] values, int value) {
        int dsti = 0;
        int dst = Integer.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            int d = Math.abs(values[i] - value);
            if (d < dst) {
                dsti = i;
                dst = d;
            }
        }
        return dsti;
    }

    /**
     * Projects p onto the line through a and b and returns a new Position built from the foot
     * point, its squared distance to p and t. It returns null when a and b coincide, or when
     * limitToSegment is set and t falls outside 0..1.
     */
    public static Position projectPoint(double px, double py, double ax, double ay, double bx, double by, boolean limitToSegment) {
        double dx = bx - ax;
        double dy = by - ay;
        if (isNearZero(dx) && isNearZero(dy)) {
            return null;
        }
        double d = ((px - ax) * dx) + ((py - ay) * dy);
        double c1 = squaredLength(dx, dy);
        double t = d / c1;
        if (limitToSegment && (t < 0.0d || t > 1.0d)) {
            return null;
        }
        double dx2 = ax + (t * dx);
        double dy2 = ay + (t * dy);
        return new Position(dx2, dy2, squaredLength(px - dx2, py - dy2), t);
    }

    public static String formatNumber(double value, boolean emptyForZero) {
        // Rounds to five decimal places before printing: 1.234567 becomes 123456.7, rounds to
        // 123457 and prints as 1.23457.
        double value2 = Math.round(value * 100000.0d) / 100000.0d;
        if (value2 == 0.0d && emptyForZero) {
            return "";
        }
        String s = null;
        try {
            s = Double.toString(value2);
        } catch (Exception e) {
        }
        // Falls back to integer-based formatting with five digits when no string was produced.
        if (s == null) {
            s = formatWithDigits(value2, emptyForZero, 5);
        }
        // Whole numbers lose the ".0" that Double.toString adds, so 2.0 prints as "2".
        if (s.endsWith(".0")) {
            return s.substring(0, s.length() - 2);
        }
        return s;
    }

    public static String formatWithPrecision(double value, boolean emptyForZero, double precision) {
        // precision is a scaling factor, not a digit count. With 100, the value 3.14159 becomes
        // 314.159, rounds to 314 and prints "3.14".
        double value2 = Math.round(value * precision) / precision;
        if (value2 == 0.0d && emptyForZero) {
            return "";
        }
        String s = Double.toString(value2);
        if (s.endsWith(".0")) {
            return s.substring(0, s.length() - 2);
        }
        return s;
    }

    /**
     * Builds the decimal text from integers: value is scaled by 10^digits and rounded, the
     * quotient gives the whole part and the remainder the fraction. With digits=2 and -3.05,
     * scaled is -305, the sign is emitted, km=3 and l=5, and one zero is inserted because 5 < 10,
     * giving "-3.05". A zero whole part is omitted, so 0.5 prints as ".5".
     */
    public static String formatWithDigits(double value, boolean emptyForZero, int digits) {
        StringBuilder sb = new StringBuilder();
        int power = POWERS_OF_TEN[digits];
        double scaled = Math.round(power * value);
        if (scaled < 0.0d) {
            sb.append('-');
            scaled = -scaled;
        }
        // With the sign stripped, z is the magnitude in units of 10^-digits; zero here means the
        // value rounded away entirely.
        long z = (long) scaled;
        if (z == 0) {
            return emptyForZero ? "" : "0";
        }
        long km = z / power;
        if (km != 0) {
            sb.append(km);
        }
        long l = z % power;
        if (l != 0) {
            sb.append('.');
            // leading zeros of the fractional part
            int nz = digits - 1;
            // l has at most digits places, and each lower power it falls short of needs one zero.
            // With digits=3 and l=10, one zero is added because 10 < 100 but not 10 < 10.
            while (nz > 0 && l < POWERS_OF_TEN[nz]) {
                sb.append('0');
                nz--;
            }
            // drop trailing zeros
            int nz2 = 0;
            // Stripping runs after the leading zeros are written, so digits=3 and l=10 print "0"
            // and then "1", giving ".01".
            while (nz2 < digits && l % 10 == 0) {
                l /= 10;
                nz2++;
            }
            sb.append(l);
        }
        return sb.toString();
    }

    /**
     * Keeps only the low 24 bits, dropping the top byte, and prints lowercase hex with no zero
     * padding, so 0xFF00FF00 becomes "ff00".
     */
    public static String toHex(int color) {
        return Integer.toHexString(color & 0xffffff);
    }

    /**
     * Cuts the text to maxLength characters. With ellipsis set, a single ellipsis character
     * follows them, so the result is maxLength + 1 long. Null passes through unchanged.
     */
    public static String truncateText(String text, int maxLength, boolean ellipsis) {
        if (text == null) {
            return null;
        }
        if (text.length() > maxLength) {
            return text.substring(0, maxLength) + (ellipsis ? "\u2026" : "");
        }
        return text;
    }

    /**
     * Writes two lowercase hex characters per byte, high nibble first. A nibble of 0–9 is added to
     * '0', and 10–15 is added to 'a' after subtracting ten. Byte -89 (0xA7) yields "a7".
     */
    public static String bytesToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (byte element : data) {
            // high nibble first, then low nibble
            int halfbyte = (element >>> 4) & 15;
            int halfbyte2 = 0;
            while (true) {
                if (halfbyte >= 0 && halfbyte <= 9) {
                    buf.append((char) (halfbyte + 48));
                } else {
                    buf.append((char) ((halfbyte - 10) + 97));
                }
                // The second pass of the loop takes the low nibble; halfbyte2 counts passes and
                // stops after two.
                halfbyte = element & 15;
                halfbyte2++;
                if (halfbyte2 >= 2) {
                    break;
                }
            }
        }
        return buf.toString();
    }

    /**
     * Comma-joins values formatted by formatNumber. With emptyForZero, zeros become empty fields,
     * so {1.5, 0, 2} gives "1.5,,2", which parseDoubles reads back as {1.5, 0, 2}.
     */
    public static String joinNumbers(double[] numbers, boolean emptyForZero) {
        StringBuilder sb = new StringBuilder();
        boolean wasFirst = true;
        for (double f : numbers) {
            if (!wasFirst) {
                sb.append(",");
            }
            wasFirst = false;
            sb.append(formatNumber(f, emptyForZero));
        }
        return sb.toString();
    }

    /**
     * Rotates the point in coords[0], coords[1] in place about (x, y) by angle radians,
     * counter-clockwise in a y-up frame. (1,0) rotated about the origin by π/2 lands at about
     * (0,1).
     */
    public static void rotateAround(double[] coords, double x, double y, double angle) {
        // Both new coordinates are computed before either is written, because the second formula
        // still needs the original coords[0].
        double ox = ((coords[0] - x) * Math.cos(angle)) - ((coords[1] - y) * Math.sin(angle));
        double oy = ((coords[0] - x) * Math.sin(angle)) + ((coords[1] - y) * Math.cos(angle));
        coords[0] = ox + x;
        coords[1] = oy + y;
    }

    /**
     * Absolute tolerance of 1e-9 behind the degenerate-segment, range-end and determinant checks
     * in this class.
     */
    public static boolean isNearZero(double a) {
        return Math.abs(a) < 1.0E-9d;
    }

    /**
     * Inclusive range test that accepts min and max in either order. Values within 1e-9 of either
     * bound count as inside, so 5 is in (10, 0) and 10.0000000001 is in (0, 10).
     */
    public static boolean isInRange(double test, double min, double max) {
        if (isNearZero(test - min) || isNearZero(test - max)) {
            return true;
        }
        if (min <= max) {
            return test >= min && test <= max;
        }
        return test >= max && test <= min;
    }

    /**
     * Checks only where p projects, not how far away it is: true when t lies in [margin, 1 −
     * margin]. With a=(0,0), b=(10,0), margin 0.1 and p=(0.5,7), t is 0.05, so the answer is
     * false. Degenerate segments give false.
     */
    public static boolean intersectsSegmentMargin(double px, double py, double ax, double ay, double bx, double by, double margin) {
        double dx = bx - ax;
        double dy = by - ay;
        if (isNearZero(dx) && isNearZero(dy)) {
            return false;
        }
        double d = ((px - ax) * dx) + ((py - ay) * dy);
        double c1 = squaredLength(dx, dy);
        double t = d / c1;
        return t >= margin && t <= 1.0d - margin;
    }

    /**
     * Works like hitsLine, but limitToSegment narrows the accepted t range to [margin, 1 −
     * margin]. On success out holds the foot point, the squared distance in out.angle and t in
     * out.scale. On failure out is left untouched.
     */
    public static boolean hitsSegmentMargin(double px, double py, double ax, double ay, double bx, double by, double margin, boolean limitToSegment, Position out) {
        double dx = bx - ax;
        double dy = by - ay;
        if (isNearZero(dx) && isNearZero(dy)) {
            return false;
        }
        double d = ((px - ax) * dx) + ((py - ay) * dy);
        double c1 = squaredLength(dx, dy);
        double t = d / c1;
        if (limitToSegment && (t < margin || t > 1.0d - margin)) {
            return false;
        }
        double px2 = (dx * t) + ax;
        double py2 = ay + (dy * t);
        out.x = px2;
        out.y = py2;
        out.angle = squaredLength(px - px2, py - py2);
        out.scale = t;
        return true;
    }

    /**
     * Finds the foot of the perpendicular from p onto line ab. It fails for a degenerate segment,
     * or for t outside 0..1 when limitToSegment is set. out.angle receives the squared distance,
     * not an angle.
     */
    public static boolean hitsLine(double px, double py, double ax, double ay, double bx, double by, boolean limitToSegment, Position out) {
        double dx = bx - ax;
        double dy = by - ay;
        if (isNearZero(dx) && isNearZero(dy)) {
            return false;
        }
        double d = ((px - ax) * dx) + ((py - ay) * dy);
        double c1 = squaredLength(dx, dy);
        double t = d / c1;
        if (limitToSegment && (t < 0.0d || t > 1.0d)) {
            return false;
        }
        double px2 = (dx * t) + ax;
        double py2 = ay + (dy * t);
        out.x = px2;
        out.y = py2;
        out.angle = squaredLength(px - px2, py - py2);
        out.scale = t;
        return true;
    }

    /**
     * The two flags select which t values are accepted. limitStart alone keeps 0 ≤ t ≤ 1, limitEnd
     * alone keeps t outside that range, both together accept any t, and neither always fails. On
     * success out is filled as in hitsLine.
     */
    public static boolean hitsSegmentMode(double px, double py, double ax, double ay, double bx, double by, boolean limitStart, boolean limitEnd, Position out) {
        if (!limitStart && !limitEnd) {
            return false;
        }
        double dx = bx - ax;
        double dy = by - ay;
        if (isNearZero(dx) && isNearZero(dy)) {
            return false;
        }
        double d = ((px - ax) * dx) + ((py - ay) * dy);
        double c1 = squaredLength(dx, dy);
        double t = d / c1;
        if (limitStart && !limitEnd && (t < 0.0d || t > 1.0d)) {
            return false;
        }
        if (!limitStart && limitEnd && t >= 0.0d && t <= 1.0d) {
            return false;
        }
        double dx2 = ax + (t * dx);
        double dy2 = ay + (t * dy);
        out.x = dx2;
        out.y = dy2;
        out.angle = squaredLength(px - dx2, py - dy2);
        out.scale = t;
        return true;
    }

    /**
     * Intersects two circles given by centre and radius. When the array is given, resultType[0] is
     * -1 if the circles are too far apart, 1 if one lies inside the other, and 0 otherwise.
     * Concentric circles return null with code 0.
     */
    public static double[] circleIntersections(double ax, double ay, double ar, double bx, double by, double br, int[] resultType) {
        double dist = distance(ax, ay, bx, by);
        if (dist > ar + br) {
            if (resultType != null) {
                resultType[0] = -1;
            }
            return null;
        }
        if (dist < Math.abs(ar - br)) {
            if (resultType != null) {
                resultType[0] = 1;
            }
            return null;
        }
        if (resultType != null) {
            resultType[0] = 0;
        }
        if (isNearZero(dist)) {
            return null;
        }
        // a is the distance from A's centre to the midpoint of the common chord, measured along
        // AB, and h is half the chord length. For A=(0,0) r5 and B=(8,0) r5, a=(25−25+64)/8/2=4
        // and h=3.
        double a = ((square(ar) - square(br)) + square(dist)) / dist / 2.0d;
        double h = Math.sqrt(square(ar) - square(a));
        double mx = (a * (bx - ax)) / dist;
        double my = (a * (by - ay)) / dist;
        double ir_x = mx + ax;
        double ir_y = ay + my;
        // The offset is AB turned a quarter turn and scaled to h. In the example it is (0,−3),
        // giving the points (4,−3) and (4,3). Touching circles give h=0, so the two returned
        // points coincide.
        double offset_x = ((by - ay) * h) / dist;
        double offset_y = ((-h) * (bx - ax)) / dist;
        double[] res = {ir_x + offset_x, ir_y + offset_y, ir_x - offset_x, ir_y - offset_y};
        return res;
    }

    /**
     * Allocates the output pair and returns it, or returns null when no intersection is accepted.
     * mergePerpendicular is passed as the limit for both lines and minSlack as the margin.
     */
    public static double[] segmentIntersectionCoords(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, boolean mergePerpendicular, double minSlack) {
        double[] i = new double[2];
        if (segmentIntersection(i, x1, y1, x2, y2, x3, y3, x4, y4, mergePerpendicular, minSlack)) {
            return i;
        }
        return null;
    }

    /**
     * Wraps each owner in a new LockedOpeningView, keeping the order. Null or empty input gives
     * null rather than an empty array.
     */
    public static OpeningView[] toViews(PlanPart... owners) {
        if (owners == null || owners.length == 0) {
            return null;
        }
        OpeningView[] a = new OpeningView[owners.length];
        for (int i = 0; i < owners.length; i++) {
            a[i] = new LockedOpeningView(owners[i]);
        }
        return a;
    }

    /**
     * Drops \ / : * ? " < > |, collapses whitespace runs to one space, trims and caps the result
     * at 180 characters, so "  a/b  c " becomes "ab c". Null becomes "unnamed", and a result of
     * "", "." or ".." becomes "project".
     */
    public static String sanitizeFileName(String source) {
        if (source == null) {
            source = "unnamed";
        }
        String name = source.replaceAll("[\\\\/:*?\"<>|]", "").replaceAll("\\s+", " ").trim();
        if (name.length() > 180) {
            name = name.substring(0, 180);
        }
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return "project";
        }
        return name;
    }

    public static double square(double v) {
        return v * v;
    }

    public static double length(double x, double y) {
        return Math.sqrt(squaredLength(x, y));
    }

    /**
     * With h = sagitta / r and k = 1 − h, acos(k) is the half central angle and k·√(h(2 − h)) is
     * its cosine times its sine, so the bracket is the segment area divided by r². The result
     * multiplies that bracket by fraction and by r. For sagitta = r, a half disc, the bracket is
     * π/2.
     */
    public static double circularSegmentArea(double fraction, double r, double sagitta) {
        double h = sagitta / r;
        double k = 1.0d - h;
        return fraction * r * (Math.acos(k) - (k * Math.sqrt(h * (2.0d - h))));
    }

    /**
     * Euclidean distance. When one delta is within tolerance of zero, the other delta's absolute
     * value is returned directly and the square root is skipped.
     */
    public static double distance(double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        if (isNearZero(dx)) {
            return Math.abs(dy);
        }
        if (isNearZero(dy)) {
            return Math.abs(dx);
        }
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * z-component of (b − a) × (p − a): positive when p is counter-clockwise of a→b in a y-up
     * frame, zero when collinear. For a=(0,0), b=(1,0), p=(0,1) it is 1.
     */
    public static double crossProduct(double px, double py, double ax, double ay, double bx, double by) {
        return ((bx - ax) * (py - ay)) - ((by - ay) * (px - ax));
    }

    /**
     * Returns the plain, unsquared distance between two positions.
     */
    public static double crossOfPoints(Position point1, Position point2) {
        return distance(point1.x, point1.y, point2.x, point2.y);
    }

    /**
     * Inverse of parseFlagCode: -1 gives "", -2 gives "b", and any other value gives its low 24
     * bits in hex.
     */
    public static String toLabel(int value) {
        if (value == -1) {
            return "";
        }
        if (value == -2) {
            return "b";
        }
        return toHex(value);
    }

    /**
     * Hashes the UTF-8 bytes of the text with SHA-1 and returns 40 lowercase hex characters via
     * bytesToHex.
     */
    public static String sha1Hex(String signingKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest mac = MessageDigest.getInstance("SHA-1");
        mac.update(signingKey.getBytes("utf8"));
        return bytesToHex(mac.digest());
    }

    /**
     * Direction of (dx, dy) in radians from the +x axis. atan covers the right half in (−π/2,
     * π/2), and adding π maps dx < 0 into (π/2, 3π/2). An exact dx of 0 returns π/2 for dy > 0 and
     * 3π/2 otherwise, including the zero vector. For (−1, 1), atan(−1) = −π/4, plus π gives 3π/4.
     */
    public static double angleOf(double dx, double dy) {
        if (dx == 0.0d) {
            return dy > 0.0d ? 1.5707963267948966d : 4.71238898038469d;
        }
        double angle = Math.atan(dy / dx);
        if (dx < 0.0d) {
            return angle + 3.141592653589793d;
        }
        return angle;
    }

    /**
     * Null or empty gives 0. Any other text must be a decimal integer, or Integer.valueOf throws
     * NumberFormatException.
     */
    public static int parseIntOrZero(String source) {
        if (source == null || "".equals(source)) {
            return 0;
        }
        return Integer.valueOf(source).intValue();
    }

    /**
     * Formats with formatNumber with emptyForZero on, so zero prints as "".
     */
    public static String formatDefault(double value) {
        return formatNumber(value, true);
    }

    /**
     * Zero maps to "", so an empty field and zero print the same.
     */
    public static String intToString(int v) {
        return v == 0 ? "" : String.valueOf(v);
    }

    /**
     * Parallel test independent of vector lengths: cross² < 1e-10·|v1|²·|v2|² means sin²θ < 1e-10,
     * roughly θ < 1e-5 radians. A zero-length vector makes both sides zero, so the strict test is
     * false.
     */
    public static boolean isParallel(double vx1, double vy1, double vx2, double vy2) {
        double dx = (vx1 * vy2) - (vy1 * vx2);
        double length1 = (vx1 * vx1) + (vy1 * vy1);
        double length2 = (vx2 * vx2) + (vy2 * vy2);
        return (dx * dx) < length1 * 1.0E-10d * length2;
    }

    /**
     * p must lie on line ab, or coincide with a, and also within ab's bounding box on each axis,
     * with 1e-9 slack at the ends. For a=(0,0), b=(4,4): (2,2) passes, (5,5) is parallel but out
     * of range, and (2,3) is not parallel.
     */
    public static boolean isPointOnSegmentLine(double px, double py, double ax, double ay, double bx, double by) {
        if (!(isNearZero(px - ax) && isNearZero(py - ay)) && !isParallel(bx - ax, by - ay, px - ax, py - ay)) {
            return false;
        }
        return isInRange(px, ax, bx) && isInRange(py, ay, by);
    }

    // Ramanujan's approximation of an ellipse perimeter
    public static double perimeterEllipse(double semiMinor, double semiMajor) {
        // Check with a circle: a=b=r gives π(6r − √(16r²)) = 2πr.
        return (((semiMinor + semiMajor) * 3.0d) - Math.sqrt(((semiMinor * 3.0d) + semiMajor) * (semiMinor + (semiMajor * 3.0d)))) * 3.141592653589793d;
    }

    /**
     * Same scaled test as isParallel but with the dot product: dot² < 1e-10·|v1|²·|v2|² means
     * cos²θ < 1e-10.
     */
    public static boolean isPerpendicular(double vx1, double vy1, double vx2, double vy2) {
        double d = (vx1 * vx2) + (vy1 * vy2);
        double length1 = (vx1 * vx1) + (vy1 * vy1);
        double length2 = (vx2 * vx2) + (vy2 * vy2);
        return (d * d) < length1 * 1.0E-10d * length2;
    }

    /**
     * Returns the squared distance from p to the segment, clamping t to 0..1 exactly as
     * closestPointDistance does, but without writing a foot point.
     */
    public static double distanceToSegmentClamped(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        if (isNearZero(dx) && isNearZero(dy)) {
            return squaredLength(px - ax, py - ay);
        }
        double wx = px - ax;
        double wy = py - ay;
        double d = (wx * dx) + (wy * dy);
        double c1 = squaredLength(dx, dy);
        double t = d / c1;
        if (t < 0.0d) {
            return squaredLength(wx, wy);
        }
        if (t > 1.0d) {
            return squaredLength(px - bx, py - by);
        }
        double px2 = ax + (t * dx);
        double py2 = ay + (t * dy);
        return squaredLength(px - px2, py - py2);
    }

    /**
     * Null or empty gives 0.0. Other text goes to Double.valueOf, which throws on anything
     * unparseable.
     */
    public static double parseDoubleOrZero(String source) {
        if (source == null || "".equals(source)) {
            return 0.0d;
        }
        return Double.valueOf(source).doubleValue();
    }

    /**
     * Unsigned difference between two angles, folded into [0, π]. a=0 and b=3π/2 give 3π/2, which
     * folds to π/2.
     */
    public static double normalizeAngle(double a, double b) {
        double diff = Math.abs(a - b) % 6.283185307179586d;
        if (diff > 3.141592653589793d) {
            diff = 6.283185307179586d - diff;
        }
        return diff;
    }

    /**
     * Squared distance from p to the infinite line through a and b, with t not clamped. For a
     * degenerate line it is the squared distance to a.
     */
    public static double distanceToLine(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        if (isNearZero(dx) && isNearZero(dy)) {
            return squaredLength(px - ax, py - ay);
        }
        double d = ((px - ax) * dx) + ((py - ay) * dy);
        double c1 = squaredLength(dx, dy);
        double t = d / c1;
        double px2 = ax + (t * dx);
        double py2 = ay + (t * dy);
        return squaredLength(px - px2, py - py2);
    }

    /**
     * split with limit −1 keeps trailing empty fields, and each empty field becomes 0. So "1,,2,"
     * yields {1, 0, 2, 0}, "" yields {0}, and null returns null.
     */
    public static double[] parseDoubles(String source) {
        if (source == null) {
            return null;
        }
        ArrayDoubleList ff = new ArrayDoubleList();
        String[] tok = source.split(",", -1);
        for (String element : tok) {
            ff.add(parseDoubleOrZero(element));
        }
        return ff.toArray();
    }

    /**
     * Signed difference a − b, wrapped into [−π, π]. Java's % keeps the sign of a − b, so one
     * correction in either direction suffices. a=0.1 and b=6.2 give −6.1, and adding 2π gives
     * about 0.183.
     */
    public static double angleDifference(double a, double b) {
        double diff = (a - b) % 6.283185307179586d;
        if (diff < -3.141592653589793d) {
            diff += 6.283185307179586d;
        }
        if (diff > 3.141592653589793d) {
            diff -= 6.283185307179586d;
        }
        return diff;
    }

    /**
     * Unsquared counterpart of distanceToLine: the plain distance from p to the line through a and
     * b.
     */
    public static double distanceToLineLength(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        if (isNearZero(dx) && isNearZero(dy)) {
            return length(px - ax, py - ay);
        }
        double d = ((px - ax) * dx) + ((py - ay) * dy);
        double c1 = squaredLength(dx, dy);
        double t = d / c1;
        return length(px - (ax + (t * dx)), py - (ay + (t * dy)));
    }

    /**
     * "b" maps to -2, null or empty to -1, and any other text is read as hex; toLabel reverses
     * this mapping.
     */
    public static int parseFlagCode(String flag) {
        return "b".equals(flag) ? -2 : parseHexOr(flag, -1);
    }

    /**
     * Equals the negated crossProduct of the same arguments, so it holds when that cross product
     * is zero or positive, collinear points included.
     */
    public static boolean isLeftOf(double px, double py, double ax, double ay, double bx, double by) {
        return ((px - ax) * (by - ay)) - ((py - ay) * (bx - ax)) <= 0.0d;
    }

    /**
     * Expands to the same value as crossProduct of the same arguments, and holds only when that
     * value is strictly positive.
     */
    public static boolean isRightOf(double px, double py, double ax, double ay, double bx, double by) {
        return ((ax - px) * (by - py)) - ((ay - py) * (bx - px)) > 0.0d;
    }

    /**
     * Null, empty and whitespace-only strings count as blank. The scan runs from the end and stops
     * at the first non-whitespace character.
     */
    public static boolean isBlank(String s) {
        if (s == null) {
            return true;
        }
        int l = s.length();
        for (int i = l - 1; i >= 0; i--) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two blank values (null, empty or whitespace-only) match each other. Otherwise exact,
     * case-sensitive equality is required.
     */
    public static boolean equalsOrBlank(String a, String b) {
        if (isBlank(a)) {
            return isBlank(b);
        }
        return a.equals(b);
    }

    // ray casting point-in-polygon test
    public static boolean isInsidePolygon(List<?> path, PointSource.PointConverter conv, double x, double y) {
        boolean inside = false;
        int l = path.size();
        for (int i1 = 0; i1 < l; i1++) {
            // Each vertex is paired with the previous one, and the first with the last, so the
            // closing edge is tested too. An empty path gives false.
            int i2 = i1 == 0 ? l - 1 : i1 - 1;
            conv.convert(path.get(i1), tmpPointA);
            conv.convert(path.get(i2), tmpPointB);
            // The half-open test (lower ≤ y < upper) counts a ray through a shared vertex once and
            // skips horizontal edges, so the division never sees equal y values. The x test asks
            // whether the crossing lies right of the point, and each crossing flips inside under
            // the even-odd rule.
            if (((tmpPointA[1] <= y && y < tmpPointB[1]) || (tmpPointB[1] <= y && y < tmpPointA[1])) && x < (((tmpPointB[0] - tmpPointA[0]) * (y - tmpPointA[1])) / (tmpPointB[1] - tmpPointA[1])) + tmpPointA[0]) {
                inside = !inside;
            }
        }
        return inside;
    }

    // ray casting test on interleaved x,y coordinates
    public static boolean isInsidePolyline(double[] path, double x, double y) {
        boolean inside = false;
        int l = path.length;
        for (int i1 = 0; i1 < l; i1 += 2) {
            int i2 = i1 == 0 ? l - 2 : i1 - 2;
            if (((path[i1 + 1] <= y && y < path[i2 + 1]) || (path[i2 + 1] <= y && y < path[i1 + 1])) && x < (((path[i2] - path[i1]) * (y - path[i1 + 1])) / (path[i2 + 1] - path[i1 + 1])) + path[i1]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Shorthand for segmentIntersectionPoint with the same limit applied to both lines.
     */
    public static boolean segmentIntersection(double[] intersection, double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy, boolean limitToSegment, double margin) {
        return segmentIntersectionPoint(intersection, ax, ay, bx, by, cx, cy, dx, dy, limitToSegment, limitToSegment, margin);
    }

    /**
     * Solves a + t(b − a) = c + u(d − c); denom is the cross product of the two directions and is
     * near zero for parallel or degenerate lines. Example: a=(0,0), b=(2,0), c=(1,−1), d=(1,1)
     * give denom 4, t=0.5 and u=0.5, so the point is (1,0). Results go into intersection[0] and
     * intersection[1].
     */
    public static boolean segmentIntersectionPoint(double[] intersection, double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy, boolean limitToAB, boolean limitToCD, double margin) {
        double denom = ((bx - ax) * (dy - cy)) - ((by - ay) * (dx - cx));
        if (isNearZero(denom)) {
            return false;
        }
        double t = (((dx - cx) * (ay - cy)) - ((dy - cy) * (ax - cx))) / denom;
        // With no limits, the line intersection is written straight away and u is never computed.
        if (!limitToAB && !limitToCD) {
            intersection[0] = ax + (t * (bx - ax));
            intersection[1] = ay + (t * (by - ay));
            return true;
        }
        // margin trims both ends of the accepted range to [margin, 1 − margin]; a negative margin
        // widens it instead.
        if (limitToAB && (t < margin || t > 1.0d - margin)) {
            return false;
        }
        double u = (((bx - ax) * (ay - cy)) - ((by - ay) * (ax - cx))) / denom;
        if (limitToCD && (u < margin || u > 1.0d - margin)) {
            return false;
        }
        intersection[0] = ax + (t * (bx - ax));
        intersection[1] = ay + (t * (by - ay));
        return true;
    }

    /**
     * Each line's pair of flags picks its accepted parameter range. Start alone keeps [margin, 1 −
     * margin], end alone keeps values outside it, both accept any value, and neither fails at
     * once.
     */
    public static boolean segmentIntersectionMode(double[] intersection, double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy, boolean limitAStart, boolean limitAEnd, boolean limitBStart, boolean limitBEnd, double margin) {
        if (!limitAStart && !limitAEnd) {
            return false;
        }
        if (!limitBStart && !limitBEnd) {
            return false;
        }
        double denom = ((bx - ax) * (dy - cy)) - ((by - ay) * (dx - cx));
        if (isNearZero(denom)) {
            return false;
        }
        double t = (((dx - cx) * (ay - cy)) - ((dy - cy) * (ax - cx))) / denom;
        if (limitAStart && !limitAEnd && (t < margin || t > 1.0d - margin)) {
            return false;
        }
        if (!limitAStart && limitAEnd && t >= margin && t <= 1.0d - margin) {
            return false;
        }
        // Line CD accepts any u in this case, so u is not needed.
        if (limitBStart && limitBEnd) {
            intersection[0] = ax + (t * (bx - ax));
            intersection[1] = ay + (t * (by - ay));
            return true;
        }
        double u = (((bx - ax) * (ay - cy)) - ((by - ay) * (ax - cx))) / denom;
        if (limitBStart && !limitBEnd && (u < margin || u > 1.0d - margin)) {
            return false;
        }
        if (!limitBStart && limitBEnd && u >= margin && u <= 1.0d - margin) {
            return false;
        }
        intersection[0] = ax + (t * (bx - ax));
        intersection[1] = ay + (t * (by - ay));
        return true;
    }

    // The names below are the ones most callers use; each hands on to the method that does the work.

    public static String format(double value) {
        return formatDefault(value);
    }

    public static String format(double value, boolean emptyForZero) {
        return formatNumber(value, emptyForZero);
    }

    /**
     * Zero becomes "", following intToString.
     */
    public static String format(int value) {
        return intToString(value);
    }

    public static String formatHex(int color) {
        return toHex(color);
    }

    public static String formatColor(int color) {
        return toHex(color);
    }

    public static boolean isZero(double a) {
        return isNearZero(a);
    }

    public static boolean isEmpty(String s) {
        return isBlank(s);
    }

    public static String truncate(String text, int maxLength, boolean ellipsis) {
        return truncateText(text, maxLength, ellipsis);
    }

    public static boolean intersectLines(double[] intersection, double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy, boolean limitToAB, boolean limitToCD, double margin) {
        return segmentIntersectionPoint(intersection, ax, ay, bx, by, cx, cy, dx, dy, limitToAB, limitToCD, margin);
    }

    public static Position closestPoint(double px, double py, double ax, double ay, double bx, double by, boolean limitToSegment) {
        return projectPoint(px, py, ax, ay, bx, by, limitToSegment);
    }

    /**
     * Overload of projectPoint that fills out instead of allocating, and reports success as a
     * boolean.
     */
    public static boolean projectPoint(double px, double py, double ax, double ay, double bx, double by, boolean limitToSegment, Position out) {
        return hitsLine(px, py, ax, ay, bx, by, limitToSegment, out);
    }

    /**
     * Offset of a rotation handle from what it turns, in plan units: four times the view scale, as furniture places
     * its rotation handle.
     */
    public static double scaledPadding(double scale) {
        // Grows linearly with scale: a scale of 2.5 gives 10 plan units.
        return 4 * scale;
    }

    /**
     * Middle of the first wall: a wall drag lists the dragged wall first, then its neighbours, and shows this point
     * before the wall moves.
     */
    public static Position getPosition(com.ml.planik.model.Wall2[] walls) {
        // Only walls[0] is read; the array must not be empty.
        return new Position((walls[0].start.posX + walls[0].end.posX) / 2, (walls[0].start.posY + walls[0].end.posY) / 2);
    }
}
