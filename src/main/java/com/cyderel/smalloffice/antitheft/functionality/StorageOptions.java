package com.cyderel.smalloffice.antitheft.functionality;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the storage roots the wipe command empties: the primary external storage and every
 * existing secondary card the system names in SECONDARY_STORAGE (paths separated by ':').
 */
public class StorageOptions {

    public static String[] determineStorageOptions() {
        ArrayList<String> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(":")) {
                if (!path.isEmpty() && new File(path).exists() && !roots.contains(path)) {
                    roots.add(path);
                }
            }
        }
        return roots.toArray(new String[0]);
    }
}
