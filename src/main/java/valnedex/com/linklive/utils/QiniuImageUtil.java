/*
 * Builds image-processing query suffixes for image addresses, converting dp sizes to pixels for
 * the current screen.
 */
package valnedex.com.linklive.utils;

import android.content.Context;

/**
 * 七牛图片处理参数，拼接在图片地址之后
 */
public class QiniuImageUtil {

    private static int px(Context context, int dp) {
        // Without a context, the dp value is used unchanged as the pixel value.
        return context == null ? dp : DensityUtil.dip2px(context, dp);
    }

    /**
     * 固定高度，宽度等比缩放
     */
    public static String getFixHeightAppender(Context context, int heightDp) {
        return "?imageView2/2/h/" + px(context, heightDp);
    }

    /**
     * 固定宽高，居中裁剪
     */
    public static String getFixSizeRectImageAppender(Context context, int widthDp, int heightDp) {
        return "?imageView2/1/w/" + px(context, widthDp) + "/h/" + px(context, heightDp);
    }

    public static String getFixSizeSquareImageAppender(Context context, int sizeDp) {
        return getFixSizeRectImageAppender(context, sizeDp, sizeDp);
    }

    /**
     * 正方形缩略图，压缩质量
     */
    public static String getFixSizeSquareThumbnailAppender(Context context, int sizeDp) {
        // At density 3, a sizeDp of 40 gives "?imageView2/1/w/120/h/120/q/75".
        return getFixSizeSquareImageAppender(context, sizeDp) + "/q/75";
    }
}
