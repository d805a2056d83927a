/*
 * Static helper that makes a rounded-rectangle copy of a bitmap by painting it through a clamped
 * BitmapShader onto a new ARGB_8888 bitmap of the same size.
 */
package valnedex.com.linklive.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class BitmapUtil {

    /**
     * 圆角图片，src为null时返回null
     */
    public static Bitmap getRoundRectBitmap(Bitmap src, float radius) {
        if (src == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Pixels outside the rounded corners stay transparent in the result. radius applies to
        // both corner axes, and the source bitmap is not modified.
        new Canvas(result).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
        return result;
    }
}
