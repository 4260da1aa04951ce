/*
 * Maps the same result codes as PubUserAgent, but success is decided by a watcher thread that
 * checks the RDP connection state, not by code 65792. login stores the handler and a flag, saves
 * settings into globals, and resets RDPConnection to STATUS_CLOSE. It then runs breakHeart on a
 * separate thread, calls checkUser and starts mTimeOutThread. The watcher polls for up to 20 s for
 * STATUS_CHANNELS_OK and then calls loginOk, which sends the allowed-app list. If that state is
 * not reached, no server answer came and the presenter is not destroyed, it stops the check and
 * posts a timeout to the main thread. m_handler, destroy and the watcher share
 * mLoginRequestComplete, isDestroyed and mTimeOutThread.
 */
package com.galsavo.remote.newdata.presenter;

import Decoder.BASE64Encoder;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galsavo.remote.App;
import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.utils.Utils;
import com.galsavo.remote.global.GlobalParams;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.newdata.jsapi.WebJsApi;
import com.galsavo.remote.utils.FileUtils;
import com.galsavo.remote.utils.net.ConnConstantValue;
import com.galsavo.remote.utils.net.NewVerifyUtil;
import com.galsavo.remote.utils.net.VerifyParams;
import com.galsavo.remote.verify.IconsManage;
import com.galsavo.remote.verify.NewVerifyServer;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class UserAgent extends BasePresenter {
    private Handler m_handler;
    private SettingInfo mSettingInfo;
    private Activity mActivity;
    private NewVerifyServer mNewVerifyServer;
    private CompletionHandler<JSONObject> mLoginHandler;
    public UserAgent(Activity activity) {
        super(activity);
        mActivity = activity;

        mSettingInfo = SettingInfo.getInstance();
        // The Handler is bound to the looper of the thread that builds this presenter, so codes
        // are handled there and not on the watcher thread.
        m_handler = new Handler(msg -> {
            String status = "";

            // Any message except CONNECT_INIT_SUCCESS counts as the server's answer. It sets the flag
            // and interrupts the watcher thread; the progress message does neither.
            if (msg.what != NewVerifyUtil.CONNECT_INIT_SUCCESS){
                mLoginRequestComplete = true;
                //有返回  直接 中断 等待
                if (mTimeOutThread!=null){
                    mTimeOutThread.interrupt();
                }
            }


            switch (msg.what) {
                case 1020:
                    status = "此客户端未授权！";
                    break;
                case 1001:
                    status = "连接云服务器超时！";
                    break;
                case 1003:
                    status = "连接云服务器失败！";
                    break;
                case 1004:
                    status = "获取目标地址超时！";
                    break;
                case 1005:
                    status = "连接目标地址超时！";
                    break;
                case 1006:
                    status = "Socket初始化失败！";
                    break;
                case 1007:
                    status = "连接云平台失败！";
                    break;
                case 1008:
                    status = "发送数据失败！";
                    break;
                case 1009:
                    status = "接收数据失败！";
                    break;
                case 1010: // 云中心域名解析失败
                    status = "云中心域名解析失败！";
                    break;

                case 1002:
                    status = "云服务器已离线！";
                    break;

                case -4:
                    status = "已达最大用户数！";
                    break;
                case NewVerifyUtil.CONNECT_INIT_SUCCESS: {
                    // This is a progress note only; status stays empty, so the call is not
                    // completed.
                    if (mLoginHandler != null) {
                        mLoginHandler.setProgressData(WebJsApi.getHandleJson("验证用户...", null, false));
                    }
                }
                break;
                case 13: {
                    byte[] msgData = (byte[]) msg.obj;
                    if (msgData[10] == 0) {
                        status = "邮件已发送您的邮箱,请注意查收";
                    } else {
                        status = "找回密码失败";
                    }
                }
                break;

                case 67087:
                    try {
                        NewVerifyServer.getInstance().logOut();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    status = "账户为普通账户，\n请切换到普通登陆界面";
                    break;
                case 67088:
                    status = "该用户名已登录";
                    break;
                case 65792: {
                    // Nothing is sent here; the final result comes from loginOk once the watcher
                    // sees STATUS_CHANNELS_OK.
                    onServerOK();
                }
                break;
                case 67078:
                    status = "地址错误，请重试";
                    break;
                case 67080:
                    status = "连接服务器失败，请重试！";
                    break;
                case 67082:
                    status = "登录异常，请重试！";
                    break;
            }

            if (!status.trim().isEmpty()) {
                requestResult(status, new JSONArray(), mLoginHandler);
            }

            return true;
        });

    }
    public void login(String mProHost, CompletionHandler<JSONObject> handler){
        // Passes true, so a successful login also delivers the app list to the handler.
        login(mProHost,handler,true);
    }

    /**
     * This runs on the watcher thread, not the main thread. After destroy it sends nothing.
     */
    private void loginOk() {
        if (isDestroyed) {
            return;
        }
        // Builds one entry per allowed app, holding appName and appIconBase64 read from app file
        // storage under the name IconsManage gives for the icon path. If any step throws, the loop
        // stops and keeps the entries added so far.
        List<ServerApp> listAllowApps = VerifyParams.getAppList(ConnConstantValue.APP_LIST_BEAN_CLASS);
        JSONArray jArray = new JSONArray();

        try {
            BASE64Encoder encoder = new BASE64Encoder();
            for (ServerApp allowApp : listAllowApps) {
                File file = App.getInstance().getFileStreamPath(IconsManage.getInstance().getName(allowApp.getIconPath()));
                String iconPath = file.getAbsolutePath();

                JSONObject item = new JSONObject();
                item.put("appName", allowApp.getAppName());
                item.put("appIconBase64", encoder.encode(FileUtils.getBytes(iconPath)));

                jArray.put(item);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        // With whenRequestOKCloseHandler false, nothing is sent on success and the handler hears
        // nothing from this method.
        if (mWhenRequestOKCloseHandler) {
            requestResult("", jArray, mLoginHandler);
        }
    }

    /**
     * Set on every login call and read only in loginOk.
     */
    private boolean mWhenRequestOKCloseHandler;
    public void login(String mProHost, CompletionHandler<JSONObject> handler,boolean whenRequestOKCloseHandler){
        mLoginHandler = handler;
        mWhenRequestOKCloseHandler = whenRequestOKCloseHandler;
        // mProHost is kept in GlobalCacheData as well as stored as the username below.
        GlobalCacheData.mProHost = mProHost;
        Utils util = new Utils();
        int networkType = util.getNetType();
        if (networkType == 1) {
            App.getInstance().setCurrentColor(8);
        } else if (networkType == 2) {
            int colorBit = mSettingInfo.getColor();
            App.getInstance().setCurrentColor(colorBit);
        } else if (networkType == 0) {
            requestResult("请连接网络之后重试", new JSONArray(), handler);
            return;
        }

        GlobalParams.LoginIP = mSettingInfo.getServer();
        ConnConstantValue.VPN_PORT = mSettingInfo.getPort();
        mSettingInfo.setUsername(mProHost);

        RDPConnection.setPort(SettingInfo.getInstance().getPort());

        // Resetting the state stops the watcher from mistaking a STATUS_CHANNELS_OK left by an
        // earlier connection for this login's success.
        RDPConnection.getInstance().setState(RDPConnection.STATUS_CLOSE);

        mNewVerifyServer = NewVerifyServer.getInstance(mActivity, GlobalParams.LoginIP, ConnConstantValue.VPN_PORT, ConnConstantValue.VERIFY_UTIL_CLASS);
        new Thread(()->{
            // breakHeart runs on its own thread, which is not joined, so it can overlap with
            // checkUser below.
            mNewVerifyServer.breakHeart();
        }).start();

        mNewVerifyServer.checkUser(mSettingInfo.getUsername(), SettingInfo.getInstance().getPassword(), ConnConstantValue.APP_LIST_BEAN_CLASS, m_handler, false);

        Log.e("des", "启动超时监听");
        // Runs apart from the main thread so the wait never blocks the UI. Its outcome depends on
        // the connection state and on the two volatile flags.
        mTimeOutThread = new Thread(() -> {
            mLoginRequestComplete = false;
            // 每 50 毫秒检查一次连接状态，直到状态变为 3
            if (RDPConnection.getInstance().getState() != RDPConnection.STATUS_CHANNELS_OK) {
                // One round of 400 checks × 50 ms = 20 s, then the timeout below. It ends early
                // on state 3 or once the presenter is destroyed.
                for (int i = 0; i < 400; i++) {
                    //50       20 秒
                    if (RDPConnection.getInstance().getState() == RDPConnection.STATUS_CHANNELS_OK) {
                        break;
                    }
                    try {
                        // The interrupt from the server's answer only cuts the current sleep
                        // short; the one from destroy ends the wait.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        if (isDestroyed) {
                            break;
                        }
                    }
                }
            }
            Log.e("des", "isDestroyed = " + isDestroyed + "| mLoginRequestComplete = " + mLoginRequestComplete);
            // The state is checked again after the loop, so success wins even after a server
            // answer or destroy; loginOk then checks isDestroyed itself.
            if (RDPConnection.getInstance().getState() == RDPConnection.STATUS_CHANNELS_OK ){
                loginOk();
            }else if (!isDestroyed && !mLoginRequestComplete) {
                mNewVerifyServer.stopCheckUser();
                //在主线程中提示错误
                new Handler(Looper.getMainLooper()).post(() -> {
                    //若果断开 不提示 不然提示失败
                    requestResult(isDestroyed ? "" : "请求超时，请重试", handler);
                });
            }
        });
        mTimeOutThread.start();
    }

    /**
     * Holds the latest watcher thread; m_handler and destroy interrupt it.
     */
    private Thread mTimeOutThread;
    /**
     * volatile: written on the Handler's thread and in destroy, and read on the watcher thread.
     */
    private volatile boolean mLoginRequestComplete;
    /**
     * Set only in destroy and never cleared here, so after destroy loginOk and the timeout stay
     * silent.
     */
    private volatile boolean isDestroyed;

    public void destroy() {
        // The flag is set before the interrupt, so the watcher's catch block sees it as true and
        // leaves the loop.
        isDestroyed = true;
        if (mTimeOutThread!=null){
            mTimeOutThread.interrupt();
        }
        if (mNewVerifyServer != null) {
            mNewVerifyServer.disConnect();
        }
    }

    /**
     * 只关闭连接，并不退出程序
     */
    public void disConnect() {
        if (mNewVerifyServer != null) {
            // Unlike login, this calls breakHeart on the caller's own thread.
            mNewVerifyServer.breakHeart();
        }
    }
}
