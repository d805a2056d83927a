/*
 * Converts dp to pixels and reads the screen width in pixels.
 */
package valnedex.com.linklive.utils;

import android.content.Context;

public class DensityUtil {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 is 27.5,
        // which gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 屏幕宽度（像素）
     */
    public static int deviceDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
