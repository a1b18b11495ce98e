/*
 * File helpers for the updater: writing text, renaming a list of files to and from a backup
 * extension, and deleting files.
 */
package com.brarilia.mavapi.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSink;
import okio.Okio;

public final class FileUtils {

    /**
     * Writes text as UTF-8 to path, replacing any earlier contents.
     */
    public static File writeTextToFile(String path, String text) throws IOException {
        File file = new File(path);
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeUtf8(text);
        }
        return file;
    }

    /**
     * Renames each existing file to its name plus extension; files that do not exist are left out.
     *
     * @return the renamed files, or null when a rename failed, after undoing the earlier renames
     */
    public static List<File> addExtension(List<File> files, String extension) {
        List<File> renamed = new ArrayList<>();
        for (File file : files) {
            if (!file.exists()) {
                continue;
            }
            File target = new File(file.getPath() + extension);
            if (!file.renameTo(target)) {
                removeExtension(renamed, extension);
                return null;
            }
            renamed.add(target);
        }
        return renamed;
    }

    /**
     * Renames each file ending in extension back to its name without it, replacing any file of that
     * name. A failed rename does not stop the others.
     *
     * @return the renamed files, or null when any rename failed
     */
    public static List<File> removeExtension(List<File> files, String extension) {
        List<File> renamed = new ArrayList<>();
        boolean allRenamed = true;
        for (File file : files) {
            String path = file.getPath();
            if (!path.endsWith(extension)) {
                continue;
            }
            File target = new File(path.substring(0, path.length() - extension.length()));
            if (file.renameTo(target)) {
                renamed.add(target);
            } else {
                allRenamed = false;
            }
        }
        return allRenamed ? renamed : null;
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static void deleteFiles(List<File> files) {
        for (File file : files) {
            deleteFile(file);
        }
    }
}
