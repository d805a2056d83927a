/*
 * Adds pull-down-to-refresh to a FrameLayout by watching vertical drags over its content and
 * showing a small ProgressBar at the top, which the constructor adds. Touches are intercepted only
 * when the layout is not refreshing and the target cannot scroll further up. A downward drag past
 * the touch slop is taken over, and a release further than the trigger distance below the down
 * point calls setRefreshing(true). setRefreshing records the state at once and posts the progress
 * bar change, then the listener call, to the main thread.
 */
package valnedex.com.linklive.view.swipe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import valnedex.com.linklive.R;

/**
 * 下拉刷新：内容（id为swipe_target或第一个子View）已在顶部时下拉超过64dp触发刷新。
 * setRefreshing(true)会显示刷新进度并回调OnRefreshListener；两个方法都可以在任意线程调用。
 **/
public class SwipeToLoadLayout extends FrameLayout {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ProgressBar mProgressBar;
    private final int mTouchSlop;
    /**
     * 64dp in pixels: at density 3 this is 192.
     */
    private final int mTriggerDistance;
    private OnRefreshListener mListener;
    /**
     * volatile so a value that setRefreshing writes on another thread is seen by touch handling on
     * the main thread.
     */
    private volatile boolean mRefreshing;
    private float mDownY;
    private boolean mDragging;

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = (int) (64 * context.getResources().getDisplayMetrics().density);
        mProgressBar = new ProgressBar(context);
        mProgressBar.setVisibility(GONE);
        int size = (int) (36 * context.getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, size, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // The bar is 36dp square and sits a third of its size below the top: 108 and 36 pixels at
        // density 3.
        params.topMargin = size / 3;
        addView(mProgressBar, params);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        mMainHandler.post(() -> {
            mProgressBar.setVisibility(refreshing ? VISIBLE : GONE);
            // Children inflated from XML are added after the constructor's progress bar and would
            // draw over it; bringToFront moves the bar to the top of the drawing order.
            mProgressBar.bringToFront();
        });
        if (refreshing && mListener != null) {
            // Posted after the visibility change to the same handler, so the listener runs on the
            // main thread once the bar is already shown. It runs on every call with true, even
            // when already refreshing.
            mMainHandler.post(mListener::onRefresh);
        }
    }

    private View getTarget() {
        View target = findViewById(R.id.swipe_target);
        // Without a swipe_target child, the content is the first child that is not the progress
        // bar; the bar is child 0 until bringToFront moves it to the end.
        return target != null ? target : getChildAt(0) == mProgressBar ? getChildAt(1) : getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View target = getTarget();
        if (mRefreshing || target == null || target.canScrollVertically(-1)) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward motion past the slop counts as a drag; upward moves leave it false
                // and the child keeps the events.
                mDragging = ev.getY() - mDownY > mTouchSlop;
                break;
            default:
                mDragging = false;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mDragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            mDragging = false;
            // Distance is measured from the down point: with a 192-pixel trigger, releasing 200
            // pixels lower refreshes and 150 does not.
            if (action == MotionEvent.ACTION_UP && ev.getY() - mDownY > mTriggerDistance) {
                setRefreshing(true);
            }
        }
        // Returning true for ACTION_DOWN makes this view receive the rest of a gesture that no
        // child consumed; after that, events are kept only while a drag is in progress.
        return mDragging || action == MotionEvent.ACTION_DOWN;
    }
}
