/*
 * Runs a login against the verify server and turns its numeric result codes into user-facing
 * messages for a JS-bridge completion handler. login stores the handler and picks a colour depth
 * from the network type, or fails at once when there is no network. It then copies the server
 * address and port from SettingInfo into globals and starts checkUser with m_handler as the
 * callback. m_handler maps each known code to a status text, and a non-blank status goes through
 * requestResult to the handler stored by the latest login. destroy, disConnect and stopLogin act
 * only after a login has created mVerify.
 */
package com.galsavo.remote.newdata.presenter;

import Decoder.BASE64Encoder;

import android.app.Activity;
import android.os.Handler;

import com.galsavo.remote.App;
import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.utils.Utils;
import com.galsavo.remote.global.GlobalParams;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.newdata.jsapi.WebJsApi;
import com.galsavo.remote.utils.FileUtils;
import com.galsavo.remote.utils.LogUtil;
import com.galsavo.remote.utils.net.ConnConstantValue;
import com.galsavo.remote.utils.net.VerifyParams;
import com.galsavo.remote.verify.IconsManage;
import com.galsavo.remote.verify.NewVerifyServer;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class PubUserAgent extends BasePresenter {

    private Handler m_handler;

    private SettingInfo mSettingInfo;
    private Activity mActivity;
    private NewVerifyServer mVerify;
    private CompletionHandler<JSONObject> mLoginHandler;

    public PubUserAgent(Activity activity) {
        super(activity);
        mActivity = activity;

        mSettingInfo = SettingInfo.getInstance();
        // Built with only a callback, so the Handler is bound to the looper of the thread running
        // the constructor, and every result message runs there. Returning true marks each message
        // as handled.
        m_handler = new Handler(msg -> {
            String status = "";
            LogUtil.e("des","=-------------------返回--------------"+msg.what);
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
                case 13: {
                    // Code 13 expects msg.obj to be a byte array with at least 11 bytes. Byte 10
                    // equal to zero means the mail was sent, and any other value means recovery
                    // failed.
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
                        // The current verify session is logged out before the user is told to
                        // switch screens. An exception from logOut is only printed, and the status
                        // is still set.
                        NewVerifyServer.getInstance().logOut();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    status = "账户为普通账户，\n请切换到普通登陆界面";
                    break;
                case 67088:
                    status = "该用户名已登录";
                    break;
                case 65792:
                    // Success leaves status empty, so no final result is sent from this branch.
                    onServerOK();

                    // Builds one entry per allowed app, with its name and its icon file read from
                    // app file storage under the name IconsManage gives. If any step throws, the
                    // loop stops and keeps the items added so far.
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
                    break;
                case 67078:
                    status = "地址错误，请重试";
                    break;
                case 67080:
                    status = "连接服务器失败，请重试！";
                    break;
                case 67082:
                    status = "出现异常，请重试！";
                    break;
                case 67095:
                    // Code 67095 only reports progress and leaves status empty, so the login call
                    // stays open.
                    if (mLoginHandler != null) {
                        mLoginHandler.setProgressData(WebJsApi.getHandleJson("连接服务器", null, false));
                    }
                    break;
            }
            if (!status.trim().isEmpty()) {
                requestResult(status, new JSONArray(), mLoginHandler);
            }

            return true;
        });

    }

    /**
     * mProHost becomes the stored username, and the password is taken from SettingInfo. Network
     * type 1 forces colour 8 and type 2 uses the saved colour. Type 0 returns at once with an
     * error, and any other value goes on with the current colour.
     */
    public void login(String mProHost, CompletionHandler<JSONObject> handler) {
        mLoginHandler = handler;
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

        // checkUser returns no result here; its outcome arrives later as a message to m_handler.
        mVerify = NewVerifyServer.getInstance(mActivity, GlobalParams.LoginIP, ConnConstantValue.VPN_PORT, ConnConstantValue.VERIFY_UTIL_CLASS);
        mVerify.checkUser(mSettingInfo.getUsername(), SettingInfo.getInstance().getPassword(), ConnConstantValue.APP_LIST_BEAN_CLASS, m_handler, false);
    }

    /**
     * 在生命开始也可以调用
     */
    public void destroy() {
        if (mVerify != null) {
            mVerify.disConnect();
        }
    }

    /**
     * 只关闭连接，并不退出程序
     */
    public void disConnect() {
        if (mVerify != null) {
            mVerify.breakHeart();
        }
    }


    public void stopLogin() {
        if (mVerify!=null){
            mVerify.stopCheckUser();
        }
    }
}
