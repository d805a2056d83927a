/*
 * Sends web-page shares and payment requests to the WeChat app through its open SDK. A share
 * builds its message inside a task handed to CoreContext, optionally downloading and shrinking a
 * thumbnail first, and then goes through send. A payment goes straight to send with the request's
 * own app id. send registers the app id, and if WeChat is missing or refuses the request, it shows
 * a toast on the main thread.
 */
package valnedex.com.linklive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import valnedex.com.linklive.constant.DomainConst;
import valnedex.com.linklive.core.context.CoreContext;
import valnedex.com.linklive.core.http.HttpService;

/**
 * 微信分享与支付，未安装微信或微信不可用时提示
 */
public class WeChatUtil {

    private static final int THUMB_SIZE = 120;

    /**
     * 分享网页给微信好友
     */
    public static void shareToWeChat(Context context, String url, String title, String description) {
        shareToWeChat(context, url, title, description, null, SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * 分享网页，scene为0时分享给好友，为1时分享到朋友圈；缩略图在后台下载
     */
    public static void shareToWeChat(Context context, String url, String title, String description,
                                     String thumbImageUrl, int scene) {
        // Only the application context is used inside the task, so the task never references the
        // caller itself.
        Context appContext = context.getApplicationContext();
        CoreContext.getInstance().executeAsyncTask(() -> {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage message = new WXMediaMessage(webpage);
            message.title = title;
            message.description = description;
            Bitmap thumb = downloadThumb(thumbImageUrl);
            if (thumb != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The thumbnail is scaled to 120 by 120 pixels and stored as JPEG at quality 80 in
                // thumbData. If nothing was downloaded, the message goes out without a thumbnail.
                Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true)
                        .compress(Bitmap.CompressFormat.JPEG, 80, out);
                message.thumbData = out.toByteArray();
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The millisecond timestamp gives each request a different transaction string.
            req.transaction = "webpage" + System.currentTimeMillis();
            req.message = message;
            // Any scene value other than 0 is sent as a timeline share.
            req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            send(appContext, DomainConst.APP_ID, req);
        });
    }

    /**
     * 发起微信支付，结果由wxapi.WXPayEntryActivity写入"pay_result"
     */
    public static void wxPayReq(Context context, PayReq req) {
        send(context.getApplicationContext(), req.appId, req);
    }

    private static void send(Context context, String appId, BaseReq req) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, false);
        api.registerApp(appId);
        if (!api.isWXAppInstalled() || !api.sendReq(req)) {
            // send can run inside the share task rather than on the UI thread, so the toast is
            // posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context, "无法打开微信，请确认已安装微信", Toast.LENGTH_SHORT).show());
        }
    }

    private static Bitmap downloadThumb(String url) {
        // No thumbnail address means no download and no thumbnail.
        if (url == null) {
            return null;
        }
        try {
            HttpURLConnection connection = HttpService.getInstance().open(url);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
