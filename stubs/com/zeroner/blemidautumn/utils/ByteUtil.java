// Stand-in for the zeroner watch SDK (not served): byte helpers.
package com.zeroner.blemidautumn.utils;

public final class ByteUtil {
    private ByteUtil() {
    }

    /** The bytes of a hex text, or null when it is null or not hex. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) return null;
        String digits = hex.replace(" ", "");
        if (digits.length() % 2 != 0) return null;
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) return null;
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
