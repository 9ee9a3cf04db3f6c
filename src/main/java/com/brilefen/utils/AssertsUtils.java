package com.brilefen.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * The app's assets (the native programs for each CPU) on the file system.
 */
public class AssertsUtils {
    private static final Logger logger = Logger.getLogger(AssertsUtils.class.getName());

    /**
     * The preferred ABI of this device, such as "arm64-v8a"; null when it tells none.
     */
    public static String getArchName() {
        return Build.SUPPORTED_ABIS.length == 0 ? null : Build.SUPPORTED_ABIS[0];
    }

    /**
     * Copies every asset into the app's files folder, keeping the folders, and makes each copy
     * executable. An asset that cannot be copied is logged and skipped.
     */
    public static void extractAsserts(Context context) {
        extract(context.getAssets(), "", context.getFilesDir());
    }

    private static void extract(AssetManager assets, String path, File target) {
        String[] names;
        try {
            names = assets.list(path);
        } catch (IOException e) {
            names = null;
        }
        if (names != null && names.length > 0) {
            for (String name : names)
                extract(assets, path.isEmpty() ? name : path + "/" + name, new File(target, name));
            return;
        }
        // a listing may name a file by its whole path, so its folders are made here
        target.getParentFile().mkdirs();
        try (InputStream input = assets.open(path); OutputStream output = new FileOutputStream(target)) {
            IoUtils.copyStream(input, output);
        } catch (IOException e) {
            logger.warning("can not extract asset " + path + ": " + e.getMessage());
            return;
        }
        if (!target.setExecutable(true))
            logger.warning("can not make " + target + " executable.");
    }
}
