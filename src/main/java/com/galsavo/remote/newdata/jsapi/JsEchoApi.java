/*
 * Echoes whatever JavaScript sends straight back: asyn passes it to the bridge's completion
 * handler, and syn returns it unchanged.
 */
package com.galsavo.remote.newdata.jsapi;

import android.webkit.JavascriptInterface;

import org.json.JSONException;

import wendu.dsbridge.CompletionHandler;

public class JsEchoApi {
    @JavascriptInterface
    public void asyn(Object msg, CompletionHandler<Object> handler) {
        handler.complete(msg);
    }

    @JavascriptInterface
    public Object syn(Object msg) throws JSONException {
        return msg;
    }
}
