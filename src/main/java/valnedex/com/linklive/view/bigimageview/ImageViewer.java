package valnedex.com.linklive.view.bigimageview;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import valnedex.com.linklive.view.UrlImageView;

/**
 * 全屏查看图片：左右翻页、双指缩放、点击关闭；图片地址可以是http://或file://
 */
public class ImageViewer {

    /**
     * The builder is held as Builder<?> because the viewer only needs addresses, and urlAt
     * produces those from any item type.
     */
    private final Builder<?> mBuilder;
    private Dialog mDialog;

    private ImageViewer(Builder<?> builder) {
        mBuilder = builder;
    }

    public static class Builder<T> {
        private final Context mContext;
        private final List<T> mImages;
        /**
         * With the String.valueOf default, a List<String> of addresses works without calling
         * setFormatter.
         */
        private Formatter<T> mFormatter = String::valueOf;
        private boolean mSwipeToDismiss = true;
        private int mStartPosition;
        private boolean mHideStatusBar = true;

        public Builder(Context context, List<T> images) {
            mContext = context;
            mImages = images;
        }

        public Builder<T> setFormatter(Formatter<T> formatter) {
            mFormatter = formatter;
            return this;
        }

        public Builder<T> allowSwipeToDismiss(boolean allow) {
            mSwipeToDismiss = allow;
            return this;
        }

        public Builder<T> setStartPosition(int position) {
            mStartPosition = position;
            return this;
        }

        public Builder<T> hideStatusBar(boolean hide) {
            mHideStatusBar = hide;
            return this;
        }

        /**
         * Indexes straight into the caller's list, so the position must lie between 0 and size
         * minus 1.
         */
        String urlAt(int position) {
            return mFormatter.format(mImages.get(position));
        }

        public ImageViewer show() {
            ImageViewer viewer = new ImageViewer(this);
            viewer.show();
            return viewer;
        }
    }

    public interface Formatter<T> {
        String format(T t);
    }

    private void show() {
        Context context = mBuilder.mContext;
        // The fullscreen theme hides the status bar, and the flag is cleared only when
        // hideStatusBar(false) was called.
        mDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        if (!mBuilder.mHideStatusBar) {
            mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mBuilder.mImages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                UrlImageView imageView = new UrlImageView(context, null);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String url = mBuilder.urlAt(position);
                if (url.startsWith("file://")) {
                    imageView.setImageURI(Uri.parse(url));
                } else {
                    imageView.setImageUrl(url);
                }
                ScaleGestureDetector detector = new ScaleGestureDetector(context,
                        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                            @Override
                            public boolean onScale(ScaleGestureDetector d) {
                                // The new scale is clamped to the range 1 to 4. At scale 2 with a
                                // gesture factor of 3, the product 6 becomes 4; a pinch down to
                                // 0.5 becomes 1.
                                float scale = Math.max(1f, Math.min(4f, imageView.getScaleX() * d.getScaleFactor()));
                                imageView.setScaleX(scale);
                                imageView.setScaleY(scale);
                                return true;
                            }
                        });
                imageView.setOnTouchListener((v, event) -> {
                    detector.onTouchEvent(event);
                    // Returning true while pinching or zoomed in skips the image view's own touch
                    // handling, including its click, so a tap on a zoomed image does not close the
                    // dialog. At scale 1 the event falls through and a tap reaches the click
                    // listener below.
                    return detector.isInProgress() || imageView.getScaleX() > 1f;
                });
                imageView.setOnClickListener(v -> {
                    // With swipe-to-dismiss off, taps do nothing; the dialog can still close with
                    // the back key because it is cancelable.
                    if (mBuilder.mSwipeToDismiss) {
                        mDialog.dismiss();
                    }
                });
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // This is set after the adapter so the page exists; false jumps straight to it without
        // animation.
        pager.setCurrentItem(mBuilder.mStartPosition, false);
        mDialog.setContentView(pager);
        mDialog.setCancelable(true);
        mDialog.show();
    }
}
