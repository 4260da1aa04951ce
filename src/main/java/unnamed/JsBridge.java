package unnamed;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.dornemex.kis.cloud.views.JsWebView;
import com.galsavo.remote.bean.PubProductItemBean;
import com.galsavo.remote.newdata.jsapi.WebJsApi;

import org.json.JSONArray;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

/**
 * The object the other portal's page calls (JsWebView.setJsBridge). Each page call has a
 * JavascriptInterface entry point named as the page calls it; it reads the page's argument as
 * WebJsApi does and runs the hook of the same name on the main thread through messageHandler. The
 * screen overrides the hooks. Answers are built by buildResult, in WebJsApi's shape.
 */
public abstract class JsBridge {

    /** True while the page shows the route it reported first (its start page). */
    public volatile boolean isRootPage = true;

    public Handler messageHandler;

    volatile boolean released;

    private final JsWebView webView;
    private String rootUrl;

    public JsBridge(JsWebView webView) {
        this.webView = webView;
    }

    public static JSONObject buildResult(String msg, JSONArray data, boolean isFinish) {
        return WebJsApi.getHandleJson(msg, data, isFinish);
    }

    /** Stops serving the page: the object leaves the web view and calls not yet run are dropped. */
    public void release() {
        released = true;
        messageHandler.removeCallbacksAndMessages(null);
        webView.removeJavascriptObject(null);
    }

    // Entry points called by the page: asynchronous ones take (argument, handler), synchronous
    // ones (argument).

    /** Argument: the private cloud's address or id. */
    @JavascriptInterface
    public void loginPrivateCloud(Object arg, CompletionHandler<JSONObject> handler) {
        String address = WebJsApi.toText(arg);
        run(() -> loginPrivateCloud(address, answer(handler)));
    }

    /** Argument: the app's 1-based position in the list the login answered. */
    @JavascriptInterface
    public void showPrivateProduct(Object arg, CompletionHandler<JSONObject> handler) {
        final int appId;
        try {
            appId = WebJsApi.toInt(arg);
        } catch (IllegalArgumentException e) {
            handler.complete(buildResult(WebJsApi.ARG_ERROR, null, true));
            return;
        }
        run(() -> showPrivateProduct(appId, answer(handler)));
    }

    @JavascriptInterface
    public void logout(Object arg, CompletionHandler<JSONObject> handler) {
        run(() -> logout(answer(handler)));
    }

    /** Argument: an object {host, code, browserid, isOpen} (or its JSON text). */
    @JavascriptInterface
    public void showPublicProduct(Object arg, CompletionHandler<JSONObject> handler) {
        final PubProductItemBean item;
        try {
            item = WebJsApi.toBean(arg);
        } catch (RuntimeException e) {
            handler.complete(buildResult(WebJsApi.ARG_ERROR, null, true));
            return;
        }
        run(() -> showPublicProduct(item, answer(handler)));
    }

    @JavascriptInterface
    public void showToast(Object arg) {
        String message = WebJsApi.toText(arg);
        run(() -> showToast(message));
    }

    /** Argument: the address of the page's new route. */
    @JavascriptInterface
    public void onUrlChanged(Object arg) {
        String url = WebJsApi.toText(arg);
        if (rootUrl == null) {
            rootUrl = url;
        }
        isRootPage = url.equals(rootUrl);
        run(() -> onUrlChanged(url));
    }

    @JavascriptInterface
    public void onWelcomeRequest(Object arg, CompletionHandler<JSONObject> handler) {
        run(() -> onWelcomeRequest(answer(handler)));
    }

    @JavascriptInterface
    public void clearWebCache(Object arg, CompletionHandler<JSONObject> handler) {
        run(() -> clearWebCache(answer(handler)));
    }

    // Hooks, run on the main thread.

    public abstract void loginPrivateCloud(String address, ResultCallback<JSONObject> callback);

    public abstract void showPrivateProduct(int appId, ResultCallback<JSONObject> callback);

    public abstract void logout(ResultCallback<JSONObject> callback);

    public abstract void showPublicProduct(PubProductItemBean productItem, ResultCallback<JSONObject> callback);

    public abstract void showToast(String message);

    public abstract void onUrlChanged(String url);

    public abstract void onWelcomeRequest(ResultCallback<JSONObject> callback);

    public abstract void clearWebCache(ResultCallback<JSONObject> callback);

    private void run(Runnable call) {
        messageHandler.sendMessage(messageHandler.obtainMessage(0, call));
    }

    private static ResultCallback<JSONObject> answer(CompletionHandler<JSONObject> handler) {
        return new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                handler.complete(result);
            }

            @Override
            public void onFailure(JSONObject result) {
                handler.complete(result);
            }

            @Override
            public void onComplete() {
                handler.complete();
            }
        };
    }
}
