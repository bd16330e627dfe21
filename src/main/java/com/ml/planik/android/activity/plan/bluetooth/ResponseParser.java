package com.ml.planik.android.activity.plan.bluetooth;

/**
 * Commands and replies of the line-text protocol that {@link RfcommMeter} speaks with a laser meter
 * over a serial (SPP) link.
 * <p>
 * Host to meter: one command a line; RfcommMeter adds CR LF. Commands are numbered:
 * <ul>
 * <li>5 - switch the laser on ("o"), sent once connected; the meter then measures on its own key;</li>
 * <li>9 - send again the command still waiting for its reply, after the meter refused it.</li>
 * </ul>
 * Meter to host: lines ended by CR, split on whitespace into words; each word is one reply:
 * <ul>
 * <li>"?" - the waiting command is done (status 0);</li>
 * <li>"@E&lt;code&gt;" - the meter refused the command or failed a measurement, code e.g. 203 or 255;</li>
 * <li>"!&lt;code&gt;" - the meter's status, 0 = ready;</li>
 * <li>a GSI data word: 2-digit word index, 4 info characters (the last is the unit), sign, digits,
 * e.g. "31..00+00001234" = a distance of 1.234 m. Word indices 31-33 are lengths.</li>
 * </ul>
 */
public class ResponseParser {
    public static final int RESULT_NONE = 0;
    public static final int RESULT_DISTANCE = 1;
    public static final int RESULT_ACK = 2;
    public static final int RESULT_STATUS = 3;
    public static final int RESULT_DATA = 4;

    public static final int COMMAND_LASER_ON = 5;
    public static final int COMMAND_REPEAT = 9;

    /** kind of the last parsed word, one of RESULT_* */
    public int resultType;
    /** the last distance, in mm */
    public double distance;
    /** commands sent and not yet answered with "?" */
    public int pending;
    /** the last status (error) code the meter sent, 0 after an acknowledgement */
    public int lastStatus;
    private int lastCommand = -1;

    public boolean canSend(int command) {
        switch (command) {
            case COMMAND_LASER_ON:
                return true;
            case COMMAND_REPEAT:
                return pending > 0 && lastCommand >= 0;
            default:
                return false;
        }
    }

    /**
     * The text of a command that {@link #canSend} accepts; counts it as pending.
     */
    public String buildCommand(int command) {
        if (command == COMMAND_REPEAT) {
            // the repeated command is still the one pending
            return buildText(lastCommand);
        }
        lastCommand = command;
        pending++;
        return buildText(command);
    }

    private static String buildText(int command) {
        if (command == COMMAND_LASER_ON) {
            return "o";
        }
        throw new IllegalArgumentException("command " + command);
    }

    /**
     * Parses one reply word; sets resultType, and distance, pending or lastStatus as it tells.
     * Empty and malformed words give RESULT_NONE and change nothing else.
     */
    public void parse(String word) {
        resultType = RESULT_NONE;
        if (word == null || word.isEmpty()) {
            return;
        }
        char first = word.charAt(0);
        if (first == '?') {
            if (word.length() == 1) {
                if (pending > 0) {
                    pending--;
                }
                lastStatus = 0;
                resultType = RESULT_ACK;
            }
        } else if (first == '@' || first == '!') {
            int start = first == '@' && word.length() > 1 && word.charAt(1) == 'E' ? 2 : 1;
            Integer code = parseDigits(word, start, word.length());
            if (code != null) {
                lastStatus = code;
                resultType = RESULT_STATUS;
            }
        } else {
            parseDataWord(word);
        }
    }

    private void parseDataWord(String word) {
        // WI (2) + info (4) + sign + at least one digit
        if (word.length() < 8) {
            return;
        }
        Integer index = parseDigits(word, 0, 2);
        char sign = word.charAt(6);
        if (index == null || (sign != '+' && sign != '-')) {
            return;
        }
        Long value = parseLong(word, 7, word.length());
        if (value == null) {
            return;
        }
        if (index < 31 || index > 33) {
            resultType = RESULT_DATA;
            return;
        }
        double mm;
        switch (word.charAt(5)) {
            case '0': // m, last digit mm
            case '.':
                mm = value;
                break;
            case '1': // ft, last digit 1/1000 ft
                mm = value * 0.3048;
                break;
            case '6': // m, last digit 1/10 mm
                mm = value / 10.;
                break;
            case '7': // ft, last digit 1/10000 ft
                mm = value * 0.03048;
                break;
            case '8': // m, last digit 1/100 mm
                mm = value / 100.;
                break;
            default: // an angle or an unknown unit
                resultType = RESULT_DATA;
                return;
        }
        distance = sign == '-' ? -mm : mm;
        resultType = RESULT_DISTANCE;
    }

    private static Integer parseDigits(String s, int start, int end) {
        Long v = end - start > 9 ? null : parseLong(s, start, end);
        return v == null ? null : v.intValue();
    }

    private static Long parseLong(String s, int start, int end) {
        if (start >= end || end - start > 18) {
            return null;
        }
        long v = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
            v = v * 10 + (c - '0');
        }
        return v;
    }
}
