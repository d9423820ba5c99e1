// Stand-in for the QN scale SDK (a device SDK): decrypts the SDK's config files and server answers. Their key is the maker's and is not here, so nothing decrypts (null).
package com.kitnew.ble.utils;

public class EncryptUtils {
    public static String decrypt(String content) {
        return null;
    }
}
