/*
 * Lays out a list row whose first child fills the width and whose optional second child sits just
 * past the right edge. The nested listener finds the row under a touch and reveals that child by
 * scrolling the row horizontally, up to the child's width. Touching a different row closes the row
 * touched before it.
 */
package valnedex.com.linklive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 左滑显示菜单的列表项：第一个子View为内容，第二个子View为右侧隐藏的菜单（例如删除）
 */
public class SwipeItemLayout extends ViewGroup {

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A first child is required, and the row's height is always the content's measured height.
        View content = getChildAt(0);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = content.getMeasuredHeight();
        if (getChildCount() > 1) {
            // The menu takes its natural width and exactly the content's height.
            getChildAt(1).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0);
        content.layout(0, 0, r - l, content.getMeasuredHeight());
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            // The menu starts at the right edge, outside the visible area, and comes into view as
            // the row's scrollX grows.
            menu.layout(r - l, 0, r - l + menu.getMeasuredWidth(), menu.getMeasuredHeight());
        }
    }

    int getMenuWidth() {
        // With no menu the width is 0, so a drag clamps the scroll at 0 and nothing opens.
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    /**
     * 交给RecyclerView：横向滑动时拖动列表项，松手时超过菜单一半宽度则展开，否则收起；点击照常传递
     */
    public static class OnSwipeItemTouchListener implements RecyclerView.OnItemTouchListener {

        private final int mTouchSlop;
        private SwipeItemLayout mTarget;
        private float mDownX;
        private float mDownY;
        private int mStartScroll;
        private boolean mDragging;

        public OnSwipeItemTouchListener(Context context) {
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    SwipeItemLayout target = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
                    // A touch on another row, or off any row, scrolls the previously touched row
                    // back to closed.
                    if (mTarget != null && mTarget != target) {
                        mTarget.scrollTo(0, 0);
                    }
                    mTarget = target;
                    mDownX = e.getX();
                    mDownY = e.getY();
                    // Starting from the row's current scroll lets an already open row be dragged
                    // from where it is.
                    mStartScroll = target == null ? 0 : target.getScrollX();
                    mDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getX() - mDownX;
                    // Only movement that exceeds the touch slop horizontally and is larger than
                    // the vertical movement counts as a swipe, which leaves vertical scrolling to
                    // the RecyclerView.
                    mDragging = mTarget != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(e.getY() - mDownY);
                    break;
            }
            return mDragging;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            if (mTarget == null) {
                return;
            }
            int menuWidth = mTarget.getMenuWidth();
            // Moving left increases the scroll, clamped to 0 through menuWidth. With a 200-pixel
            // menu and a 150-pixel left drag from closed, the scroll is 150; on release it exceeds
            // 100 and opens to 200.
            int scroll = (int) Math.max(0, Math.min(menuWidth, mStartScroll + mDownX - e.getX()));
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    mTarget.scrollTo(scroll, 0);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTarget.scrollTo(scroll > menuWidth / 2 ? menuWidth : 0, 0);
                    mDragging = false;
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
