/*
 * A UrlImageView whose drawing is clipped to an oval outline, with the image cropped to fill it.
 */
package valnedex.com.linklive.view;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * 圆形头像
 */
public class AvatarCircleView extends UrlImageView {

    public AvatarCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The oval spans the view's current bounds, so the avatar is a circle only when
                // width equals height.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
    }
}
