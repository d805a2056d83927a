/*
 * Measures and empties the app's internal and external cache directories by walking each one
 * recursively. A missing directory, such as a null external cache dir, counts as zero bytes and is
 * skipped.
 */
package valnedex.com.linklive.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class CacheCleanUtil {

    /**
     * 内部与外部缓存的大小，例如"1.25MB"
     */
    public static String getTotalCacheSize(Context context) throws Exception {
        long size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
        // Bytes are divided by 1024 twice, so 1,310,720 bytes gives "1.25MB". Locale.US keeps the
        // decimal separator a dot.
        return String.format(Locale.US, "%.2fMB", size / 1024D / 1024D);
    }

    public static void clearAllCache(Context context) {
        delete(context.getCacheDir());
        delete(context.getExternalCacheDir());
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * 删除目录中的内容，保留目录本身
     */
    private static void delete(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                delete(child);
            }
            // Subdirectories are emptied first because File.delete does not remove a directory
            // that still has entries.
            child.delete();
        }
    }
}
