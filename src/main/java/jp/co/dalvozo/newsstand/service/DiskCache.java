/*
 * Points at a picasso-cache folder inside the app's cache directory and can report whether it
 * exists or delete it with everything in it.
 */
package jp.co.dalvozo.newsstand.service;

import android.content.Context;

import java.io.File;

/**
 * Manages the on-disk cache directory for Picasso image cache.
 */
public class DiskCache {

    private final File cacheDir;

    /**
     * Only builds the path; nothing is created on disk.
     */
    public DiskCache(Context context) {
        File parentDir = context.getCacheDir();
        cacheDir = new File(parentDir, "picasso-cache");
    }

    private void deleteRecursive(File dir) {
        // Children go first because File.delete fails on a directory that still has entries.
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteRecursive(child);
            }
        }
        dir.delete();
    }

    public boolean exists() {
        return cacheDir.exists();
    }

    public void clear() {
        deleteRecursive(cacheDir);
    }
}
