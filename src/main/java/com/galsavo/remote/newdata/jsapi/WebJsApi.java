package com.galsavo.remote.newdata.jsapi;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.dornemex.kis.cloud.views.JsWebView;
import com.galsavo.remote.bean.PubProductItemBean;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

/**
 * The object the web page calls (registered with addJavascriptObject). Each page call has a
 * JavascriptInterface entry point named as the page calls it; the entry point turns the page's
 * argument into the hook's type and runs the hook of the same name on the main thread. The screen
 * overrides the hooks; the defaults do nothing.
 *
 * Results sent back to the page are built by getHandleJson: {"code", "msg", "data", "isFinish"}.
 */
public class WebJsApi {

    /** Sent to the page when its argument cannot be read. */
    public static final String ARG_ERROR = "参数错误";

    private final JsWebView mWebView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** The address the page was first loaded from (the root page). */
    private String mRootUrl;
    private volatile boolean mCanceled;

    public WebJsApi(JsWebView webView) {
        mWebView = webView;
    }

    /**
     * Called right after the page's address is loaded: that address is the root page.
     */
    public void startLoad() {
        mCanceled = false;
        mRootUrl = mWebView.getUrl();
    }

    /**
     * True when Back should leave the app rather than go back in the page: at the root page, with
     * no page history, or after the page failed to load.
     */
    public boolean canBackInApp() {
        if (mWebView.loadFailed || !mWebView.canGoBack()) {
            return true;
        }
        String url = mWebView.getUrl();
        return url != null && url.equals(mRootUrl);
    }

    /**
     * Stops serving the page: the object leaves the web view and calls not yet run are dropped.
     */
    public void cancel() {
        mCanceled = true;
        mMainHandler.removeCallbacksAndMessages(null);
        mWebView.removeJavascriptObject(null);
    }

    /**
     * msg "" means success, any other text is shown to the user. isFinish is false only for a
     * progress report; data may be null (sent as []).
     */
    public static JSONObject getHandleJson(String msg, JSONArray data, boolean isFinish) {
        String text = msg == null ? "" : msg;
        JSONObject json = new JSONObject();
        try {
            // A progress text is not an error: only a final answer with a text fails.
            json.put("code", (isFinish && text.length() > 0) ? 1 : 0);
            json.put("msg", text);
            json.put("data", data == null ? new JSONArray() : data);
            json.put("isFinish", isFinish);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The final answer of a call.
     */
    public static JSONObject getHandlerResultJson(String msg, JSONArray data) {
        return getHandleJson(msg, data, true);
    }

    // ---------------------------------------------------------------------------------------
    // Entry points called by the page. Asynchronous calls take (argument, handler), synchronous
    // ones take (argument).
    // ---------------------------------------------------------------------------------------

    /** Argument: the private cloud's host or id (text or number). */
    @JavascriptInterface
    public void loginForPrivateCloud(Object arg, CompletionHandler<JSONObject> handler) {
        String host = toText(arg);
        runOnMain(() -> loginForPrivateCloud(host, handler));
    }

    /** Argument: the product's 1-based position (number or numeric text). */
    @JavascriptInterface
    public void clickProductItem(Object arg, CompletionHandler<JSONObject> handler) {
        final int position;
        try {
            position = toInt(arg);
        } catch (IllegalArgumentException e) {
            answerArgError(handler);
            return;
        }
        runOnMain(() -> clickProductItem(position, handler));
    }

    /** No argument. */
    @JavascriptInterface
    public void loginOut(Object arg, CompletionHandler<JSONObject> handler) {
        runOnMain(() -> loginOut(handler));
    }

    /** Argument: an object {host, code, browserid, isOpen} (or its JSON text). */
    @JavascriptInterface
    public void showPubProductItem(Object arg, CompletionHandler<JSONObject> handler) {
        final PubProductItemBean bean;
        try {
            bean = toBean(arg);
        } catch (RuntimeException e) {
            answerArgError(handler);
            return;
        }
        runOnMain(() -> showPubProductItem(bean, handler));
    }

    /** Synchronous. Argument: the text to copy. */
    @JavascriptInterface
    public void copyToPastBoard(Object arg) {
        String text = toText(arg);
        runOnMain(() -> copyToPastBoard(text));
    }

    /** Synchronous. Argument: "light" or "dark". */
    @JavascriptInterface
    public void changeStatusBarColor(Object arg) {
        String name = toText(arg);
        runOnMain(() -> changeStatusBarColor(name));
    }

    /** No argument; answered with {"isHasNew": boolean}. */
    @JavascriptInterface
    public void checkUpdate(Object arg, CompletionHandler<JSONObject> handler) {
        runOnMain(() -> checkUpdate(handler));
    }

    /** No argument. */
    @JavascriptInterface
    public void clearCache(Object arg, CompletionHandler<JSONObject> handler) {
        runOnMain(() -> clearCache(handler));
    }

    // ---------------------------------------------------------------------------------------
    // Hooks, run on the main thread. The screen overrides them.
    // ---------------------------------------------------------------------------------------

    public void loginForPrivateCloud(String host, CompletionHandler<JSONObject> handler) {
    }

    public void clickProductItem(int position, CompletionHandler<JSONObject> handler) {
    }

    public void loginOut(CompletionHandler<JSONObject> handler) {
    }

    public void showPubProductItem(PubProductItemBean bean, CompletionHandler<JSONObject> handler) {
    }

    public void copyToPastBoard(String text) {
    }

    public void changeStatusBarColor(String name) {
    }

    public void checkUpdate(CompletionHandler<JSONObject> handler) {
    }

    public void clearCache(CompletionHandler<JSONObject> handler) {
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Page calls come on the web view's bridge thread; the hooks make Handlers, toasts and
     * dialogs, so they run on the main thread (at once when already there).
     */
    private void runOnMain(Runnable task) {
        if (mCanceled) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        mMainHandler.post(() -> {
            if (!mCanceled) {
                task.run();
            }
        });
    }

    private void answerArgError(CompletionHandler<JSONObject> handler) {
        if (handler != null && !mCanceled) {
            handler.complete(getHandlerResultJson(ARG_ERROR, null));
        }
    }

    /** Missing argument gives "", a whole number gives its digits, anything else its text. */
    public static String toText(Object arg) {
        if (arg == null || arg == JSONObject.NULL) {
            return "";
        }
        if (arg instanceof Number) {
            double d = ((Number) arg).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return String.valueOf(((Number) arg).longValue());
            }
        }
        return String.valueOf(arg);
    }

    public static int toInt(Object arg) {
        if (arg instanceof Number) {
            return ((Number) arg).intValue();
        }
        if (arg instanceof String) {
            // NumberFormatException is an IllegalArgumentException.
            return (int) Double.parseDouble(((String) arg).trim());
        }
        throw new IllegalArgumentException("not a number: " + arg);
    }

    public static PubProductItemBean toBean(Object arg) {
        if (arg == null || arg == JSONObject.NULL) {
            throw new IllegalArgumentException("no product");
        }
        PubProductItemBean bean = new Gson().fromJson(String.valueOf(arg), PubProductItemBean.class);
        if (bean == null) {
            throw new IllegalArgumentException("no product");
        }
        return bean;
    }
}
