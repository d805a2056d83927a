/*
 * Shows an image fetched from a URL, checking a process-wide memory cache first, then an optional
 * disk cache, then the network. Decoding runs in a background task, and the result is cached in
 * memory. It is posted back to the view only if the view still wants that URL, and subclasses
 * supply the disk file through getDiskCacheFile.
 */
package valnedex.com.linklive.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.LruCache;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import valnedex.com.linklive.core.context.CoreContext;
import valnedex.com.linklive.core.http.HttpService;

/**
 * 加载网络图片的ImageView：在后台下载（地址按linklive.server改写），内存缓存；
 * 加载期间再次设置图片时，之前的加载结果不再显示。失败时不做处理。
 */
public class UrlImageView extends AppCompatImageView {

    /**
     * Holds up to 16 MiB of bitmaps shared by all instances, with each entry counted by its byte
     * size.
     */
    private static final LruCache<String, Bitmap> MEMORY_CACHE = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private String mUrl;

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        mUrl = url;
        // A null URL leaves the current image in place, and because mUrl is now null, any pending
        // load will not show.
        if (url == null) {
            return;
        }
        Bitmap cached = MEMORY_CACHE.get(url);
        if (cached != null) {
            show(cached, url);
            return;
        }
        // The cache file is resolved here, on the calling thread, and passed into the static
        // loader.
        File diskCache = getDiskCacheFile(url);
        CoreContext.getInstance().executeAsyncBackgroundTask(() -> {
            Bitmap bitmap = load(url, diskCache);
            if (bitmap == null) {
                return;
            }
            MEMORY_CACHE.put(url, bitmap);
            post(() -> {
                // mUrl changes when another URL is set, or is cleared by setImageDrawable or
                // setImageResource, so a slower earlier load is dropped here.
                if (url.equals(mUrl)) {
                    show(bitmap, url);
                }
            });
        });
    }

    /**
     * setImageBitmap goes through setImageDrawable, which forgets the url; it is kept here.
     */
    private void show(Bitmap bitmap, String url) {
        setImageBitmap(bitmap);
        mUrl = url;
    }

    /**
     * 磁盘缓存文件，没有磁盘缓存时为null
     */
    protected File getDiskCacheFile(String url) {
        return null;
    }

    private static Bitmap load(String url, File diskCache) {
        if (diskCache != null && diskCache.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(diskCache.getPath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        try {
            HttpURLConnection connection = HttpService.getInstance().open(url);
            try (InputStream in = connection.getInputStream()) {
                byte[] bytes = in.readAllBytes();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // The downloaded bytes are written to disk only when they decoded into a bitmap.
                if (bitmap != null && diskCache != null) {
                    diskCache.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(diskCache)) {
                        out.write(bytes);
                    }
                }
                return bitmap;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Clearing mUrl makes any load still running for an earlier URL skip its display step.
        mUrl = null;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        mUrl = null;
        super.setImageResource(resId);
    }
}
