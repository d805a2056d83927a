/*
 * Makes a ListView measure tall enough to show every row instead of scrolling.
 */
package valnedex.com.linklive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在ScrollView中的ListView，高度展开为全部内容
 */
public class AutoHeightListView extends ListView {

    public AutoHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The huge AT_MOST height makes ListView measure every row. Shifting it right by two keeps
        // the value clear of the MeasureSpec mode bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
