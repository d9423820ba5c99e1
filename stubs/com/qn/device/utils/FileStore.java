// Stand-in for the QN scale SDK (a device SDK): config files: file:///android_asset/ paths are read from the app's assets, others from disk; the server's file is kept in the app's files.
package com.qn.device.utils;

import android.content.Context;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileStore {
    private static final String ASSET = "file:///android_asset/";

    public static String getDataFilePath(Context context) {
        return new File(context.getFilesDir(), "qn_config.qn").getAbsolutePath();
    }

    public static boolean hasDataFile(Context context) {
        return new File(getDataFilePath(context)).isFile();
    }

    public static boolean writeDataFile(Context context, String content) {
        try (FileOutputStream out = new FileOutputStream(getDataFilePath(context))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean exists(Context context, String path) {
        return readFile(context, path) != null;
    }

    public static String readFile(Context context, String path) {
        try (InputStream in = path.startsWith(ASSET) ? context.getAssets().open(path.substring(ASSET.length()))
                : new FileInputStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
