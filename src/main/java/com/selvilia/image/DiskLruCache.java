package com.selvilia.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * A cache folder on disk, bounded by a size in bytes.
 */
public class DiskLruCache {
    private final File mCacheDir;
    private final long mMaxCacheByteSize;

    private DiskLruCache(File cacheDir, long maxByteSize) {
        mCacheDir = cacheDir;
        mMaxCacheByteSize = maxByteSize;
    }

    /**
     * Opens the cache in the folder, made if missing; null when the folder cannot be written or
     * lacks the room.
     */
    public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
        if (!cacheDir.exists())
            cacheDir.mkdirs();
        if (cacheDir.isDirectory() && cacheDir.canWrite() && cacheDir.getUsableSpace() > maxByteSize)
            return new DiskLruCache(cacheDir, maxByteSize);
        return null;
    }

    /**
     * The folder for a cache: under the external cache folder when external storage is mounted,
     * else under the app's own cache folder.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(base, uniqueName);
    }
}
