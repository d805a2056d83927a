/*
 * Shows a row of banner pages in a ViewPager that fills this layout, creating an AutoLoadImageView
 * for each page and asking the XBannerAdapter to fill it with the model at that position. setData
 * replaces the models and returns to page 0. While the view is attached, a task moves forward one
 * page every 3000 ms and wraps from the last page to the first. A click reports that page's
 * position to the OnItemClickListener.
 */
package valnedex.com.linklive.xbanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.view.AutoLoadImageView;

/**
 * 轮播图：每页是一个AutoLoadImageView，由XBannerAdapter加载内容；显示时每3秒自动翻页。
 * 回调中的position是数据的下标。
 */
public class XBanner extends RelativeLayout {

    private static final long AUTO_PLAY_INTERVAL = 3000;

    private final ViewPager mViewPager;
    private final List<Object> mModels = new ArrayList<>();
    private XBannerAdapter mBannerAdapter;
    private OnItemClickListener mOnItemClickListener;

    private final Runnable mAutoPlayTask = new Runnable() {
        @Override
        public void run() {
            if (mModels.size() > 1) {
                // Wraps around: with 3 models, page 2 moves to (2 + 1) % 3 = 0. With one model or
                // none the page stays, but the task still reschedules itself.
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mModels.size());
            }
            // Rescheduling inside run keeps the cycle going until onDetachedFromWindow removes it.
            postDelayed(this, AUTO_PLAY_INTERVAL);
        }
    };

    public XBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewPager.setAdapter(new BannerPagerAdapter());
    }

    public void setBannerAdapter(XBannerAdapter adapter) {
        mBannerAdapter = adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * @param tips 每页的提示文字，可以为null
     */
    public void setData(List<?> models, List<String> tips) {
        mModels.clear();
        mModels.addAll(models);
        // The models are copied into the owned list, and because getItemPosition returns
        // POSITION_NONE, this notify rebuilds every existing page with the new data.
        mViewPager.getAdapter().notifyDataSetChanged();
        mViewPager.setCurrentItem(0, false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first leaves only one task pending when the view is attached again, so the
        // interval never shortens.
        removeCallbacks(mAutoPlayTask);
        postDelayed(mAutoPlayTask, AUTO_PLAY_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mAutoPlayTask);
        super.onDetachedFromWindow();
    }

    private class BannerPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mModels.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            AutoLoadImageView view = new AutoLoadImageView(getContext(), null);
            // The listener captures this page's position, which stays equal to the model index
            // because the pages are rebuilt whenever the data changes.
            view.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(XBanner.this, position);
                }
            });
            // Without an adapter the page stays an empty image view, and an adapter set later
            // affects only pages created after that.
            if (mBannerAdapter != null) {
                mBannerAdapter.loadBanner(XBanner.this, mModels.get(position), view, position);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }

    public interface XBannerAdapter {
        void loadBanner(XBanner banner, Object model, View view, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(XBanner banner, int position);
    }
}
