/*
 * Decodes hexadecimal text into bytes, two uppercase digits per byte, high digit first.
 */
package com.ml.planik;

public class HexCodec {
    public static byte hexDigitValue(char symbol) {
        return (byte) "0123456789ABCDEF".indexOf(symbol);
    }

    public static byte[] hexToBytes(String hex) {
        // A trailing odd digit is ignored.
        byte[] hexBytes = new byte[hex.length() / 2];
        char[] chars = hex.toCharArray();
        for (int i = 0; i < hexBytes.length; i++) {
            hexBytes[i] = (byte)((hexDigitValue(chars[i * 2]) << 4) | (hexDigitValue(chars[i * 2 + 1])));
        }
        return hexBytes;
    }
}
