/*
 * Draws a column of index letters spread evenly over the view's height and turns touches into a
 * choice of letter. The touch's Y position picks a letter, which is highlighted, reported to the
 * listener once per change, and shown in an optional TextView. Lifting the finger or a cancel
 * clears the highlight and hides that TextView. The letters come from setIndexText; with none, the
 * view draws nothing and ignores touches.
 */
package valnedex.com.linklive.view.selector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 右侧的字母索引条，触摸时回调所在的字母，并在中间显示
 */
public class SideBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> mLetters = new ArrayList<>();
    private OnTouchingLetterChangedListener mListener;
    private TextView mTextDialog;
    /**
     * Index of the highlighted letter, or -1 when no letter is being touched.
     */
    private int mChoose = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setIndexText(List<String> letters) {
        mLetters = letters;
        invalidate();
    }

    public void setTextView(TextView dialog) {
        mTextDialog = dialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLetters.isEmpty()) {
            return;
        }
        float itemHeight = (float) getHeight() / mLetters.size();
        for (int i = 0; i < mLetters.size(); i++) {
            mPaint.setColor(i == mChoose ? Color.parseColor("#fda414") : Color.parseColor("#666666"));
            // Each baseline sits at 70% of its slot: with a height of 260 and 26 letters, each
            // slot is 10 high and letter i is drawn at y = 10i + 7.
            canvas.drawText(mLetters.get(i), getWidth() / 2f, itemHeight * i + itemHeight * 0.7f, mPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mLetters.isEmpty()) {
            return false;
        }
        // Y maps to a slot: Y 135 in a bar 260 high with 26 letters gives 13. A touch past the
        // bottom gives an index at or past size, which the range check below skips.
        int index = (int) (event.getY() / getHeight() * mLetters.size());
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mChoose = -1;
            if (mTextDialog != null) {
                mTextDialog.setVisibility(INVISIBLE);
            }
        } else if (index != mChoose && index >= 0 && index < mLetters.size()) {
            mChoose = index;
            if (mListener != null) {
                mListener.onTouchingLetterChanged(mLetters.get(index));
            }
            if (mTextDialog != null) {
                mTextDialog.setText(mLetters.get(index));
                mTextDialog.setVisibility(VISIBLE);
            }
        }
        invalidate();
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
