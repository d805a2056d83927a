/*
 * Renders text as a QR code bitmap for Android. Both createQRCode overloads encode with ZXing into
 * a BitMatrix, then copy each module into an ARGB pixel array row by row, at index y * width + x,
 * and wrap that array in a Bitmap. The two-argument form leaves light modules transparent. The
 * logo form paints light modules white, returns null on empty content or on an encoding failure,
 * and passes the result through addLogo to overlay a centred image scaled to a fifth of the code's
 * width.
 */
package valnedex.com.linklive.google.zxing.encoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public final class EncodingHandler {

    private static final int BLACK = 0xff000000;

    public static Bitmap createQRCode(String str, int widthAndHeight)
            throws WriterException {
        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix = new MultiFormatWriter().encode(str,
                BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hints);
        // Sizes are read from the matrix rather than the request, so the pixel array matches what
        // was encoded.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // The array starts all zero, which in ARGB_8888 is fully transparent, so only dark modules
        // need writing.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = BLACK;
                }

            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    public static Bitmap createQRCode(String content, int widthPix, int heightPix, Bitmap logoBm) {
        try {
            if (content == null || "".equals(content)) {
                return null;
            }
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level H is the highest QR error correction, so the code can still scan with the most
            // modules lost, for example under the logo.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);

            // This loop indexes by the requested size and writes every pixel, so light modules
            // come out opaque white.
            int[] pixels = new int[widthPix * heightPix];

            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * widthPix + x] = BLACK;
                    } else {
                        pixels[y * widthPix + x] = Color.WHITE;
                    }
                }
            }

            Bitmap qrcodeBitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            qrcodeBitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);

            if (logoBm != null) {
                qrcodeBitmap = addLogo(qrcodeBitmap, logoBm);
            }

            return qrcodeBitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Bitmap addLogo(Bitmap qrcodeBitmap, Bitmap logoBm) {

        if (qrcodeBitmap == null) {
            return null;
        }

        if (logoBm == null) {
            return qrcodeBitmap;
        }

        int qrcodeWidth = qrcodeBitmap.getWidth();
        int qrcodeHeight = qrcodeBitmap.getHeight();

        int logoWidth = logoBm.getWidth();
        int logoHeight = logoBm.getHeight();

        if (qrcodeWidth == 0 || qrcodeHeight == 0) {
            return null;
        }

        if (logoWidth == 0 || logoHeight == 0) {
            return qrcodeBitmap;
        }

        // Example: a 500-pixel code and a 200-pixel logo give 500 / 5 / 200 = 0.5, so the logo
        // shows 100 pixels wide; the width ratio is used on both axes, keeping the logo's aspect
        // ratio.
        final float scaleFactor = qrcodeWidth * 1.0f / 5 / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(qrcodeWidth, qrcodeHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(qrcodeBitmap, 0, 0, null);
            canvas.save();
            // Scaling pivots on the code's centre, and the logo is drawn centred in unscaled
            // coordinates, so it stays centred: in the example it is drawn from 150 to 350 and
            // lands from 200 to 300 on each axis.
            canvas.scale(scaleFactor, scaleFactor, qrcodeWidth / 2, qrcodeHeight / 2);
            canvas.drawBitmap(logoBm, (qrcodeWidth - logoWidth) / 2, (qrcodeHeight - logoHeight) / 2, null);
            canvas.restore();
        } catch (Exception e) {
            // Any drawing failure yields null rather than a partial image.
            bitmap = null;
            e.getStackTrace();
        }

        return bitmap;
    }
}
