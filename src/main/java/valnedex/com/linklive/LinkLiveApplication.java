/*
 * Registers the application with the picture selector library and supplies one image engine that
 * shows local gallery images in ImageViews. The same engine instance goes into the selector's
 * static imageEngine field in onCreate, is returned from createEngine, and is put back whenever an
 * activity resumes and finds that field null. LocalImageEngine sends every loading variant through
 * one method, which builds a file Uri for absolute paths and parses anything else as a Uri.
 */
package valnedex.com.linklive;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.luck.picture.lib.app.IApp;
import com.luck.picture.lib.app.PictureAppMaster;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.engine.PictureSelectorEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;


/**
 * 图片选择器需要加载本地图片的ImageEngine：启动时提供给它，选择器关闭后（它会清空）再次提供
 */
public class LinkLiveApplication extends Application implements IApp, PictureSelectorEngine {

    /**
     * One shared instance, so onCreate, the resume hook and createEngine all hand the selector the
     * same object.
     */
    private final ImageEngine mImageEngine = new LocalImageEngine();

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this object as the IApp, through which the library reaches getAppContext and
        // getPictureSelectorEngine below.
        PictureAppMaster.getInstance().setApp(this);
        PictureSelectionConfig.imageEngine = mImageEngine;
        // Only onActivityResumed does work; the other callbacks are empty because the interface
        // requires them.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // If the static field has been set to null, it gets the engine back, so a selector
                // opened after this resume has one; a non-null engine is left as it is.
                if (PictureSelectionConfig.imageEngine == null) {
                    PictureSelectionConfig.imageEngine = mImageEngine;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public Context getAppContext() {
        return this;
    }

    @Override
    public PictureSelectorEngine getPictureSelectorEngine() {
        return this;
    }

    @Override
    public ImageEngine createEngine() {
        return mImageEngine;
    }

    @Override
    public OnResultCallbackListener<LocalMedia> getResultCallbackListener() {
        // No global result listener is supplied.
        return null;
    }

    /**
     * 显示相册中的本地图片（路径或content://地址）
     */
    private static class LocalImageEngine implements ImageEngine {

        @Override
        public void loadImage(Context context, String url, ImageView imageView) {
            imageView.setImageURI(url.startsWith("/") ? Uri.fromFile(new java.io.File(url)) : Uri.parse(url));
        }

        @Override
        public void loadImage(Context context, String url, ImageView imageView,
                              SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
            // The long-image view is ignored and the callback is not called here; the image is
            // shown only in the plain ImageView.
            loadImage(context, url, imageView);
        }

        @Override
        public void loadFolderImage(Context context, String url, ImageView imageView) {
            // Folder covers load the full image through the same Uri path, with no resizing.
            loadImage(context, url, imageView);
        }

        @Override
        public void loadGridImage(Context context, String url, ImageView imageView) {
            // Grid thumbnails also load the full image, the same way as folder covers.
            loadImage(context, url, imageView);
        }
    }
}
