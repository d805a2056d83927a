/*
 * Adds a disk cache to UrlImageView.
 */
package valnedex.com.linklive.view;

import android.content.Context;
import android.util.AttributeSet;

import java.io.File;

/**
 * 网络图片，另有磁盘缓存
 */
public class CachedImageView extends UrlImageView {

    public CachedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected File getDiskCacheFile(String url) {
        // The file name is the URL's hash code in hex, inside the cache directory, so
        // CacheCleanUtil.clearAllCache removes these files too.
        return new File(getContext().getCacheDir(), "images/" + Integer.toHexString(url.hashCode()));
    }
}
