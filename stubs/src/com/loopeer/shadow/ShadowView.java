/*
 * Stand-in for the ShadowView library (com.loopeer.shadow), which no registry here serves.
 * Only the members the app calls: a card frame with rounded corners and an elevation shadow.
 */
package com.loopeer.shadow;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

public class ShadowView extends FrameLayout {

    private float mCornerRadius;

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setElevation(4 * context.getResources().getDisplayMetrics().density);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mCornerRadius);
            }
        });
    }

    /**
     * The same radius is given for every corner by the app; the largest one is used.
     */
    public void setCornerRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        mCornerRadius = Math.max(Math.max(topLeft, topRight), Math.max(bottomRight, bottomLeft));
        invalidateOutline();
    }
}
