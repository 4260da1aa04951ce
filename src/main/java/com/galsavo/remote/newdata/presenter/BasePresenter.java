/*
 * Holds the reply and navigation helpers that the web-page presenters share. The requestXxx
 * methods wrap a message and a JSON array into the bridge's JSON shape and hand it to a JavaScript
 * completion handler. onServerOK starts the main loop service and sizes the remote window.
 * toShowProductUi opens the remote desktop screen for one app.
 */
package com.galsavo.remote.newdata.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.MainActivity;
import com.galsavo.remote.MainloopService;
import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.newdata.contants.WebContants;
import com.galsavo.remote.newdata.jsapi.WebJsApi;
import com.galsavo.remote.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class BasePresenter {
    protected Activity mActivity;

    public BasePresenter(Activity mActivity) {
        super();
        this.mActivity = mActivity;
    }

    /**
     * Sends a final result built by WebJsApi.getHandlerResultJson. A null handler means nobody is
     * waiting, so the call does nothing.
     */
    public void requestResult(String msg, JSONArray jsonArray,
                              CompletionHandler<JSONObject> handler) {
        if (handler == null) {
            return;
        }
        handler.complete(WebJsApi.getHandlerResultJson(msg, jsonArray));
    }
    /**
     * Builds the reply with WebJsApi.getHandleJson, so the caller's isFinish decides whether this
     * reply is marked final or in progress.
     */
    public void requestJs(String msg, JSONArray jsonArray,
                          CompletionHandler<JSONObject> handler, boolean isFinish) {
        if (handler == null) {
            return;
        }
        handler.complete(WebJsApi.getHandleJson(msg, jsonArray, isFinish));
    }

    /**
     * Progress replies are requestJs with isFinish set to false.
     */
    public void requestProgress(String msg, JSONArray jsonArray,
                                CompletionHandler<JSONObject> handler) {
        requestJs(msg, jsonArray, handler, false);
    }

    /**
     * Passes an empty array rather than null, so the JSON always carries an array.
     */
    public void requestResult(String msg, CompletionHandler<JSONObject> handler) {
        requestResult(msg, new JSONArray(), handler);
    }

    /**
     * Starts MainloopService first, then sizes the RDP window from the SettingInfo singleton's
     * width, height and color.
     */
    protected void onServerOK() {
        Intent svc = new Intent(mActivity, MainloopService.class);
        mActivity.startService(svc);

        final SettingInfo settings = SettingInfo.getInstance();
        LogUtil.e("des", "w " + settings.getWidth() + "| h " + settings.getHeight());
        RDPConnection.initWindow(settings.getWidth(), settings.getHeight(),
                settings.getColor());
    }

    // 拉起远程桌面界面提交
    protected void toShowProductUi(ServerApp app) {
        // Passes -1 as the login type when the caller gives none.
        toShowProductUi(app,-1);
    }

    /**
     * The app must implement Parcelable, or the cast on the extra throws ClassCastException.
     */
    protected void toShowProductUi(ServerApp app,int loginType) {
        LogUtil.e("des", "toShowProductUi");
        Intent intent = new Intent(mActivity, MainActivity.class);
        intent.putExtra("ServerApp", (Parcelable) app);
        intent.putExtra(MainActivity.TYPE,loginType);
        // Started for a result under REQUEST_SHOWPRODUCT, so the host activity's onActivityResult
        // receives it when the desktop screen closes.
        mActivity.startActivityForResult(intent,WebContants.REQUEST_SHOWPRODUCT);
        mActivity.overridePendingTransition(R.anim.in_fade, R.anim.normal);
    }

}
