/*
 * Entry point of the SDK. initialize keeps the configuration that scanners and the updater read
 * through getConfig, creates the install and temp folders and loads the engine library;
 * isInitialized reports whether all of that succeeded. The engine is libmavapi.so, loaded with
 * System.load from the config's libPath or, before any config exists (MavapiAPC loads it on its
 * own), from the app's nativeLibraryDir, where the package installer puts an app's native code.
 */
package com.brarilia.mavapi;

import android.content.Context;

import java.io.File;

public final class Mavapi {
    public static final String NATIVE_LIBRARY = "mavapi";

    public static MavapiConfig config;
    public static boolean initialized = false;

    /**
     * Initializes the SDK with the given configuration.
     *
     * @return true when the folders exist and the engine library is loaded
     */
    public static synchronized boolean initialize(Context context, MavapiConfig config) {
        Mavapi.config = config;
        initialized = createFolder(config.getInstallPath())
                && createFolder(config.getTempPath())
                && loadNativeLibs(context);
        return initialized;
    }

    public static MavapiConfig getConfig() {
        return config;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Loads the engine library. Loading it again from the same path does nothing.
     *
     * @return false when the library is missing or cannot be loaded
     */
    public static synchronized boolean loadNativeLibs(Context context) {
        String libPath = config != null ? config.getLibPath() : context.getApplicationInfo().nativeLibraryDir;
        try {
            System.load(new File(libPath, "lib" + NATIVE_LIBRARY + ".so").getAbsolutePath());
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    private static boolean createFolder(String path) {
        File folder = new File(path);
        return folder.exists() || folder.mkdirs();
    }
}
