/*
 * A UrlImageView that fills its bounds and clips the image to rounded corners.
 */
package valnedex.com.linklive.view;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * 圆角的网络图片
 */
public class RoundImageView extends UrlImageView {

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The corner radius is 5dp in pixels; at density 3 it is 15 pixels.
        float radius = 5 * context.getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.CENTER_CROP);
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Bounds are read each time the outline is built, so the corners follow size
                // changes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
    }
}
