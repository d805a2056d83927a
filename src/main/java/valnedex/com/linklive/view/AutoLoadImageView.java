/*
 * A UrlImageView that scales its picture to fill the view and crops the overflow.
 */
package valnedex.com.linklive.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 网络图片（轮播图、公告封面、来电抓拍）
 */
public class AutoLoadImageView extends UrlImageView {

    public AutoLoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }
}
