/*
 * Connects a public-cloud desktop for an item chosen on the web page. showProductItem sends a
 * signed, AES-encrypted request for the item's connection info. On a 200 reply it caches the item
 * data and starts a PubUserAgent login, while a poll thread waits up to about 20 seconds. A state
 * listener registered in the constructor opens the desktop screen when the RDP state reaches
 * channels-OK, but only for a tap that is still pending and not yet timed out. disConnect sets
 * isDisConnecting until the logoff thread finishes, and any taps made during that time are retried
 * every 300 ms.
 */
package com.galsavo.remote.newdata.presenter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galsavo.remote.MainActivity;
import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.bean.PubProductItemBean;
import com.galsavo.remote.bean.PubProductItemData;
import com.galsavo.remote.bean.PubProductItemResult;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.newdata.NewWebProContentActivity;
import com.galsavo.remote.newdata.contants.WebContants;
import com.galsavo.remote.newdata.helper.EncypHelper;
import com.galsavo.remote.newdata.helper.net.NetManager;
import com.galsavo.remote.newdata.helper.net.ProNetManager;
import com.galsavo.remote.newdata.jsapi.WebJsApi;
import com.galsavo.remote.utils.AES_CBC;
import com.galsavo.remote.utils.LogUtil;
import com.galsavo.remote.utils.MD5Utils;
import com.galsavo.remote.utils.TimeUtils;
import com.galsavo.remote.utils.net.ConnConstantValue;
import com.galsavo.remote.utils.net.NewVerifyUtil;
import com.galsavo.remote.utils.net.VerifyParams;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class PubCloudPresenter extends BasePresenter {
    private Activity mActivity;

    private List<ServerApp> mProductList;
    private AtomicBoolean mShowProductTimeOut;
    private boolean isDestroyed;

    private PubUserAgent mPubLoginAgent;
    private boolean requestHasBeOK;
    private boolean mToShowProductUITOKEN = false;
    private volatile Thread mTimeOutThread;
    private CompletionHandler<JSONObject> mShowProductHandler;
    private RDPConnection.OnStateChangedListener mConnectStateChangedListener;
    private volatile boolean isDisConnecting;

    public PubCloudPresenter(Activity activity) {
        super(activity);
        this.mActivity = activity;
        mPubLoginAgent = new PubUserAgent(mActivity);
        mShowProductTimeOut = new AtomicBoolean();
        // Runs on every RDP state change. It acts only on channels-OK and only while
        // mToShowProductUITOKEN is set, and it clears the token, so one tap opens the screen at
        // most once.
        mConnectStateChangedListener = (int newState) -> {
            if (newState == RDPConnection.STATUS_CHANNELS_OK) {
                if (!mToShowProductUITOKEN) {
                    return;
                }
                mToShowProductUITOKEN = false;
                refreshProductListIfNoInit();
                if (mShowProductHandler != null) {
                    // The pending page call gets an empty-message result before the screen opens.
                    mShowProductHandler.complete(WebJsApi.getHandlerResultJson("", null));
                }

                if (mProductList == null || mProductList.isEmpty()) {
                    Toast.makeText(mActivity, "没有数据", Toast.LENGTH_SHORT).show();
                } else {
                    for (ServerApp serverApp : mProductList) {
                        // The app opened is the first one whose group name equals "1". If no app
                        // matches, nothing opens.
                        if (serverApp.getAppGrpName().equals("1")) {
                            // Once the poll thread has timed out, a late channels-OK opens
                            // nothing.
                            if (mShowProductTimeOut.get()) {
                                return;
                            }
                            // Setting requestHasBeOK stops the poll loop at its next check.
                            requestHasBeOK = true;
                            LogUtil.e("des", "PubCloudPresenter 状态启动 toShowProductUi");
                            toShowProductUi(serverApp, WebContants.LOGIN_TYPE_PUB);
                            break;
                        }
                    }
                }
            }
        };
        // Registered here and removed only in destroy.
        RDPConnection.addStateChangedListener(mConnectStateChangedListener);

    }

    /**
     * 刷新远程桌面应用库
     */
    private void refreshProductListIfNoInit() {
        // Unlike ProductAgent, this reloads the list on every call.
        mProductList = VerifyParams.getAppList(ConnConstantValue.APP_LIST_BEAN_CLASS);
    }

    /**
     * 点击产品图标，连接桌面
     */
    public void showProductItem(PubProductItemBean itemBean, CompletionHandler<JSONObject> handler) {
        // While a disconnect is still running, the tap is re-posted every 300 ms until
        // isDisConnecting clears.
        if (isDisConnecting) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                showProductItem(itemBean, handler);
            }, 300);
            return;
        }
        if (mActivity instanceof NewWebProContentActivity) {
            ((NewWebProContentActivity) mActivity).getWebProPresenter().setLoginType(WebContants.LOGIN_TYPE_PUB);
        }
        mShowProductHandler = handler;
        mShowProductTimeOut.set(false);
        requestHasBeOK = false;
        // The state is forced to closed before the token is set, so only a later change to
        // channels-OK can trigger the listener.
        RDPConnection.getInstance().setState(RDPConnection.STATUS_CLOSE);
        mToShowProductUITOKEN = true;
        // 16 hex characters from a random UUID. They serve both as the request's State value and,
        // as bytes, as the 16-byte AES-CBC IV.
        String state = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
        String AppKey = "YOUR_APP_ID" + "YOUR_APP_KEY";
        String AppKeySub = "YOUR_APP_KEY";
        String Timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TimeUtils.getBjDate());
        // The sign is the MD5 of the timestamp, the app key and the state, joined in that order.
        String Sign = MD5Utils.MD5Encode(Timestamp + AppKey + state, "utf-8");

        // The same derived key encrypts the request and decrypts the reply.
        String MD5key = EncypHelper.hash(AppKeySub, state);
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", itemBean.code);
            jo.put("browserid", itemBean.browserid);
        } catch (JSONException e) {
        }
        // The cipher text is the JSON object holding code and browserid.
        String Cipher;
        try {
            Cipher = AES_CBC.encrypt(jo.toString(), MD5key.getBytes(), state.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            // When encryption fails, the method returns here, so no request is sent and no timeout
            // thread starts.
            handler.complete(WebJsApi.getHandlerResultJson("数据加密错误，请重试", null));
            return;
        }
        try {
            ProNetManager.getNewInstance(mActivity)
                    .url(itemBean.host + "/service/kisdepclient/get_web_prod_conninfo")
                    .post()
                    .addStrParams("State", state)
                    .addStrParams("AppID", "YOUR_APP_ID") // 公有云正式环境APP_ID目前固定写死
                    .addStrParams("Timestamp", URLEncoder.encode(Timestamp))
                    .addStrParams("Sign", Sign)
                    .addStrParams("Cipher", URLEncoder.encode(Cipher))
                    .async(new NetManager.RequestCallBack() {
                        @Override
                        public void fail(NetManager manager, IOException e) {
                            handler.complete(WebJsApi.getHandlerResultJson("网络连接失败，请重试", null));
                        }

                        @Override
                        public void success(NetManager manager, String result) {
                            // The response is decrypted with the same key and IV as the request.
                            // One that does not decrypt (a refusal under another key) ends the call.
                            result = AES_CBC.decrypt(result, MD5key.getBytes(), state.getBytes());
                            if (result == null) {
                                handler.complete(WebJsApi.getHandlerResultJson("发生其他错误，请重试", null));
                                return;
                            }
                            try {
                                JSONObject json = new JSONObject(result);
                                // A non-200 Result ends the call with the server's Msg. A reply
                                // that is not valid JSON falls through to the Gson parse below.
                                if (json.getInt("Result") != 200) {
                                    String Msg = json.getString("Msg");
                                    handler.complete(WebJsApi.getHandlerResultJson(Msg, null));
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            PubProductItemResult itemResult = new Gson().fromJson(result, PubProductItemResult.class);
                            if (itemResult.Result == 200) {
                                // The returned Data is kept both in GlobalCacheData and in a
                                // local, and the local supplies the login host.
                                PubProductItemData selectItemData = GlobalCacheData.mPubSelectItemData = itemResult.Data;
                                // A progress reply goes to the page before the login starts, and
                                // the final reply comes later from the listener or the timeout.
                                handler.setProgressData(WebJsApi.getHandleJson("验证用户", null, false));
                                MainActivity.mRetCode = 0;
                                mPubLoginAgent.login(selectItemData.host, handler);
                                // The state is forced to closed again after the login is started.
                                RDPConnection.getInstance().setState(RDPConnection.STATUS_CLOSE);
                            } else {
                                handler.complete(WebJsApi.getHandlerResultJson("发生其他错误，请重试", null));
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 启动超时监听
        LogUtil.e("des", "启动超时监听");
        // The poll thread checks every 500 ms, for up to 40 rounds. It stops early when the
        // listener has opened the screen, when the state reaches channels-OK, or when the
        // presenter is destroyed.
        mTimeOutThread = new Thread(() -> {
            int i = 0;
            while (!requestHasBeOK && RDPConnection.getInstance().getState() != RDPConnection.STATUS_CHANNELS_OK && !isDestroyed && (i++) < 40) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.e("des", "超时监听移除");
            // A later tap has started its own attempt and wait; this one leaves that alone.
            if (mTimeOutThread != Thread.currentThread()) {
                return;
            }
            // On timeout it stops the login, disconnects and closes the socket. It sets the
            // timeout flag so that a late channels-OK opens nothing.
            if (RDPConnection.getInstance().getState() != RDPConnection.STATUS_CHANNELS_OK) {
                LogUtil.e("des", "超时监听--------------超时------");
                mPubLoginAgent.stopLogin();
                disConnect();
                NewVerifyUtil.closeSocket();
                mShowProductTimeOut.set(true);
                // After destroy no reply is posted, and the posted reply checks isDestroyed again
                // when it runs.
                if (isDestroyed) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    requestResult(isDestroyed ? "" : "请求超时，请重试", handler);
                });

            }
        });
        mTimeOutThread.start();

    }

    public void destroy() {
        // The listener is removed first, so no state change during teardown can open the desktop
        // screen.
        RDPConnection.removeStateChangedListener(mConnectStateChangedListener);
        isDestroyed = true;
        disConnect();
        RDPConnection.disconnect();
        mPubLoginAgent.destroy();
        // The interrupt cuts the poll thread's current sleep short, and isDestroyed then ends its
        // loop.
        if (mTimeOutThread != null) {
            mTimeOutThread.interrupt();
        }
    }

    public void disConnect() {
        // The flag is set at once on the calling thread, so a tap made right after this call waits
        // for the logoff.
        isDisConnecting = true;
        mPubLoginAgent.disConnect();
        new Thread(() -> {
            try {
                NewVerifyUtil.closeSocket();
                RDPConnection.logoff();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The flag is cleared after the try block, so it clears even when closing the socket
            // or logging off throws.
            isDisConnecting = false;
        }).start();
    }
}
