package com.ml.planik;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Copying between streams. No method closes a stream.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Copies until the end of the input.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Copies exactly length bytes, so the input stays positioned after them. Throws EOFException
     * when the input ends sooner.
     */
    public static void copyLimited(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[8192];
        while (length > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (n < 0) {
                throw new EOFException(length + " bytes missing");
            }
            out.write(buffer, 0, n);
            length -= n;
        }
    }

    /**
     * Copies until the end of the input and returns the SHA-1 of what was copied, as 40 lower
     * case hex digits.
     */
    public static String copyWithSha1(InputStream in, OutputStream out) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
            digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder(40);
        for (byte b : digest.digest()) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    public static void writeBytes(byte[] data, OutputStream out) throws IOException {
        out.write(data);
        out.flush();
    }

    /**
     * Writes the text as ASCII (other characters become '?').
     */
    public static void writeString(String text, OutputStream out) throws IOException {
        writeBytes(text.getBytes(StandardCharsets.US_ASCII), out);
    }
}
