/*
 * Wraps an Activity's content so that a rightward drag starting near the left edge slides the
 * content along. attach must run once the decor view already has its content child, which it moves
 * into this layout. onInterceptTouchEvent decides whether a drag has started, and onTouchEvent
 * then moves the content and, on release, either closes the Activity or snaps the content back.
 */
package valnedex.com.linklive.view;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 右滑返回：从屏幕左边缘向右拖动超过三分之一屏宽时关闭界面
 **/
public class SwipeBackLayout extends FrameLayout {

    private final Activity mActivity;
    private final int mEdgeSize;
    private final int mTouchSlop;
    private boolean mEnableGesture = true;
    private boolean mTracking;
    private boolean mDragging;
    private float mDownX;

    private SwipeBackLayout(Activity activity) {
        super(activity);
        mActivity = activity;
        // The edge zone is 20dp wide; at density 3, a touch must start within 60 pixels of the
        // left edge.
        mEdgeSize = (int) (20 * activity.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    /**
     * 把界面的内容包进一个SwipeBackLayout
     */
    public static SwipeBackLayout attach(Activity activity) {
        SwipeBackLayout layout = new SwipeBackLayout(activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        layout.addView(content);
        decor.addView(layout);
        return layout;
    }

    public void setEnableGesture(boolean enable) {
        mEnableGesture = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mEnableGesture) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                // Only touches that begin inside the edge zone can start a swipe.
                mTracking = mDownX < mEdgeSize;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the finger has moved right by more than the touch slop, returning true
                // takes the rest of the gesture away from the children.
                mDragging = mTracking && ev.getX() - mDownX > mTouchSlop;
                break;
            default:
                mTracking = false;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            // Claiming a DOWN while tracking lets this layout keep receiving the gesture when no
            // child consumed it.
            return mTracking && ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        View content = getChildAt(0);
        float dx = Math.max(0, ev.getX() - mDownX);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mTracking = false;
                // For a 1080-pixel-wide layout, the content must be dragged past 360 pixels to
                // finish; otherwise it snaps back.
                if (dx > getWidth() / 3f) {
                    mActivity.finish();
                    mActivity.overridePendingTransition(0, 0);
                } else {
                    content.setTranslationX(0);
                }
                break;
        }
        return true;
    }
}
