/*
 * Wraps the platform WebView so that JavaScript and DOM storage are on, a JsBridge object is
 * registered under JS_INTERFACE_NAME, and every URL passes through HttpService.resolveUrl before
 * loading. Data moves both ways as a JsData object with a flag and a data payload, converted by
 * one shared Jackson mapper. Calls from the page into JsBridge are parsed and handed to the
 * WebViewCallback, while appToJs serializes a JsData and posts a script to the UI thread. The same
 * callback hears page start and finish from the installed WebViewClient, and a separate listener
 * receives scroll changes.
 */
package valnedex.com.linklive.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import valnedex.com.linklive.core.http.HttpService;

/**
 * 网页与App通过JSON数据{"flag","data"}交互：
 * 页面调用 window.linklive.jsToApp(json) 把数据交给App（回调WebViewCallback.onJsData），
 * App调用页面的 appToJs(json) 把数据交给页面。
 **/
public class X5WebView extends WebView {

    public static final String JS_INTERFACE_NAME = "linklive";
    /**
     * One mapper serves both directions, appToJs and the bridge thread, so both sides map JsData
     * to and from JSON the same way.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private WebViewCallback mWebViewCallback;
    private OnScrollChangeListener mOnScrollChangeListener;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Each page event reads mWebViewCallback when it fires, so a callback set after
        // construction still receives it.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (mWebViewCallback != null) {
                    mWebViewCallback.onPageStart();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mWebViewCallback != null) {
                    mWebViewCallback.onPageFinished();
                }
            }
        });
        // The bridge is registered in the constructor, before any page can load, so every page
        // shown here can call window.linklive.jsToApp.
        addJavascriptInterface(new JsBridge(), JS_INTERFACE_NAME);
    }

    public void setWebviewCallback(WebViewCallback callback) {
        mWebViewCallback = callback;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        mOnScrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangeListener != null) {
            mOnScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public void loadUrl(String url) {
        // Both loadUrl overloads hand the URL to HttpService.resolveUrl first, so every load
        // through this view uses the resolved form.
        super.loadUrl(HttpService.resolveUrl(url));
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(HttpService.resolveUrl(url), additionalHttpHeaders);
    }

    /**
     * 把数据交给页面，可在任意线程调用
     */
    public void appToJs(JsData data) {
        try {
            String json = MAPPER.writeValueAsString(data);
            // The JSON text is serialized a second time as a JSON string, which is also a valid
            // JavaScript string literal; a flag "x" with data 1 becomes
            // appToJs("{\"flag\":\"x\",\"data\":1}"), so the page receives a string that it must
            // parse itself.
            String script = "appToJs(" + MAPPER.writeValueAsString(json) + ")";
            // evaluateJavascript has to run on the view's thread, so the script is posted; this is
            // what lets appToJs be called from any thread.
            post(() -> evaluateJavascript(script, null));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 页面通过window.linklive调用，运行在JavaBridge线程
     */
    public class JsBridge {
        @JavascriptInterface
        public void jsToApp(String json) {
            try {
                // Malformed JSON, or JSON with fields other than flag and data, makes Jackson
                // throw; the exception is only logged and the callback is not called.
                JsData data = MAPPER.readValue(json, JsData.class);
                if (mWebViewCallback != null) {
                    // This runs on the JavaBridge thread, not the UI thread, so a callback that
                    // touches views has to move that work to the main thread.
                    mWebViewCallback.onJsData(data);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public interface WebViewCallback {
        void onJsData(JsData data);

        void onPageStart();

        void onPageFinished();
    }

    public interface OnScrollChangeListener {
        void onScrollChanged(int x, int y, int oldX, int oldY);
    }

    /**
     * A plain bean with a no-argument constructor and accessors, so Jackson can build and read it;
     * data holds whatever JSON value the page sent, as maps, lists, strings or numbers.
     */
    public static class JsData {
        private String flag;
        private Object data;

        public JsData() {
        }

        public String getFlag() {
            return flag;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }
}
