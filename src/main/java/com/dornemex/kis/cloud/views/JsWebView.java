/*
 * Wraps DWebView so that a host can follow the page's loading progress and main-frame failures
 * through one OnLoadListener. Both constructors call init, which installs two clients. The
 * WebViewClient keeps every navigation inside this view, and on a main-frame error it sets
 * loadFailed, shows a toast and calls onLoadError. The WebChromeClient forwards progress only
 * while loadFailed is false. Each load, loadData and reload override calls super first and then
 * clears the flag, so a new attempt reports progress again.
 */
package com.dornemex.kis.cloud.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Map;

import wendu.dsbridge.DWebView;

public class JsWebView extends DWebView {
    private OnLoadListener onLoadListener;
    /**
     * Public and writable from outside; true from a main-frame error until the next load or reload
     * call through one of the overrides below.
     */
    public boolean loadFailed;

    public JsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JsWebView(Context context) {
        super(context);
        init();
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        // Cleared after super returns; the load runs asynchronously, so an error for the new page
        // still arrives afterwards and sets the flag again.
        this.loadFailed = false;
    }

    @Override
    public void loadUrl(String url, Map<String, String> extraHeaders) {
        super.loadUrl(url, extraHeaders);
        this.loadFailed = false;
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        this.loadFailed = false;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        this.loadFailed = false;
    }

    @Override
    public void reload() {
        super.reload();
        this.loadFailed = false;
    }

    private void init() {
        setWebViewClient(new WebViewClient() {
            // view is this JsWebView, so the call goes through the loadUrl override and clears
            // loadFailed. Returning true tells WebView the navigation was handled here, which
            // keeps every link inside this view.
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the page itself failing counts; a failed image or script leaves it working.
                if (!request.isForMainFrame()) {
                    return;
                }
                // Set before the listener runs, so a load or reload it calls clears it again.
                // While it is true, progress updates are dropped until a load or reload call
                // clears it.
                JsWebView.this.loadFailed = true;
                Toast.makeText(JsWebView.this.getContext(), "加载失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
                if (JsWebView.this.onLoadListener != null) {
                    JsWebView.this.onLoadListener.onLoadError();
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            public final void onProgressChanged(WebView view, int newProgress) {
                if (JsWebView.this.loadFailed) {
                    return;
                }

                if (JsWebView.this.onLoadListener != null) {
                    JsWebView.this.onLoadListener.onLoadProgress(newProgress);
                }

            }
        });
    }

    /** The page's bridge object (unnamed.JsBridge) under the namespace, as addJavascriptObject. */
    public void setJsBridge(Object bridge, String namespace) {
        addJavascriptObject(bridge, namespace);
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    /**
     * The callbacks have empty bodies, so a subclass overrides only the ones it needs. Only one
     * listener is held, and setOnLoadListener(null) stops all callbacks.
     */
    public abstract static class OnLoadListener {
        public void onLoadProgress(int progress) {
        }

        public void onLoadError() {
        }
    }
}
