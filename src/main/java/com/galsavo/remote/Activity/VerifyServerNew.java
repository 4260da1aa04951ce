/*
 * Runs a login flow against a remote server through one shared instance: getInstance stores the
 * activity, the server address and a BaseVerifyUtil subclass, and every network step builds a
 * fresh util object from that class by reflection. checkUser logs in on a worker thread and, when
 * the server asks for an SMS code, requests one; submitCheckCode then checks the code and calls
 * the Handler-based login, which fetches the app list, draws icons and opens the tunnel. Results
 * go back as Handler messages, or as reflective calls to public no-argument methods on the
 * activity such as onVerifyLoginSuccess, onVerifyAppListGotten, onIconSaved and onServerOK. A
 * second login variant shows a progress dialog and opens AppChoserForPhoneActivity on success,
 * while reConnect rebuilds the session after a dropped connection.
 */
package com.galsavo.remote.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.AppChoserForPhoneActivity;
import com.galsavo.remote.MainloopService;
import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.global.GlobalParams;
import com.galsavo.remote.utils.ThreadUtils;
import com.galsavo.remote.utils.Utils;
import com.galsavo.remote.utils.net.BaseVerifyUtil;
import com.galsavo.remote.utils.net.ConnConstantValue;
import com.galsavo.remote.utils.net.VerifyParams;
import com.galsavo.remote.utils.reqest.DirectReqUtils;
import com.galsavo.remote.view.LoginProgressDialog;
import com.galsavo.remote.vpn.SSLUtils;
import com.galsavo.remote.vpn.VpnConnector;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**登陆基础类，
定义了
 * 1  每一个工程一个实例singleton
 * 2. 外部调用统一入口 checkUser;requestCheckCode;submitCheckCode;
 * 3. login
 */

public class VerifyServerNew extends ConnConstantValue {

    /**
     * Shared by every caller; each getInstance variant that takes arguments overwrites the
     * activity and address on this one object instead of making a new one.
     */
    public static VerifyServerNew instance = null;

    /**
     * Throws until one of the argument-taking variants has created the instance, so one of those
     * must run first.
     */
    public static VerifyServerNew getInstance() throws Exception {
        if (instance == null) {
            throw new Exception("Null VerifyServer Instance Exists!!");
        }
        return instance;
    }
    /**
     * Leaves utilClazz as it was, so if the four-argument form has never run, utilClazz is still
     * null and getUtilInstance returns null.
     */
    public static VerifyServerNew getInstance(Activity activity, String ip, int port) {
        if (instance == null) {
            instance = new VerifyServerNew();
        }
        instance.activity = activity;
        instance.IP = ip;
        instance.port = port;
        return instance;
    }
    public static VerifyServerNew getInstance(Activity activity, String ip, int port, Class<? extends BaseVerifyUtil> clazz) {
        if (instance == null) {
            instance = new VerifyServerNew();
        }
        instance.activity = activity;
        instance.IP = ip;
        instance.port = port;
        instance.utilClazz = clazz;
        return instance;
    }


    private Activity activity;
    private String IP;
    private int port;
    private Class<? extends BaseVerifyUtil> utilClazz;


    /**
     * Needs a public constructor taking (String, int), because getConstructor only finds public
     * ones; any reflection failure, including a null utilClazz, is printed and null is returned.
     * The cast to T is unchecked, so T is whatever the caller expects. Because each call makes a
     * new object, nothing held inside one util instance carries over from login to requestCode or
     * submitCheckCode.
     */
    public <T extends BaseVerifyUtil> T getUtilInstance(){//每次调用都通过反射新建一个校验工具实例
        T t = null;
        try {
            Constructor<? extends BaseVerifyUtil> constructor = utilClazz.getConstructor(String.class,int.class);
            t = (T) constructor.newInstance(this.IP,this.port);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }


    /**
     * Logs out with the username stored in VerifyParams and leaves MainloopService running, unlike
     * logout(String), which also stops it.
     */
    public void logOut(){
        getUtilInstance().logout(VerifyParams.getInstance().username);
    }


    /**
     * The no-network toast does not stop the request; the worker thread is started either way.
     * Every outcome is reported to the caller only through messages on the given handler.
     */
    public <T>  void checkUser(final String userName, final String password, final Class<T> clazz,final Handler handler) {
        if (!Utils.hasNetworkConnected()) {
            Toast.makeText(activity, "无网络连接", Toast.LENGTH_SHORT).show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Stored so that submitCheckCode can later pass the same result class to login
                // without the caller supplying it again.
                m_appListBean = clazz;

                int code = getUtilInstance().login(userName, password);
                // Set before any branch, so the login called from case 0 takes its else path and
                // goes straight to the app list without logging in a second time. Nothing in this
                // class sets it back to false.
                sms_enable = true;
                switch(code) {
                    case 0:
                        // 不需要验证码，直接登录
                        login(userName, password, clazz,handler);
                        break;
                    // SERVER_SMS_ENABLE tells the UI a code is needed, then a code is requested
                    // at once.
                    case 3:
                        Message codeReady = handler.obtainMessage(SERVER_SMS_ENABLE);
                        handler.sendMessage(codeReady);
                        requestCheckCode(handler);
                        break;
                    case CONNECT_FAILED:
                        Message innerLoginFailed = handler.obtainMessage(CONNECT_FAILED);
                        handler.sendMessage(innerLoginFailed);
                        break;
                    case LOGIN_FAILED:
                        Message loginFailed = handler.obtainMessage(LOGIN_FAILED);
                        handler.sendMessage(loginFailed);
                        break;
                    // Any result not listed above is reported as USER_PASSWORD_FAILED.
                    default:
                        Message unknown = handler.obtainMessage(USER_PASSWORD_FAILED);
                        handler.sendMessage(unknown);
                    }
            }
        }).start();
    }
    /**
     * Reports REQUESTCODE_SUCCESS or REQUESTCODE_FAILED to the handler from a new worker thread;
     * when called from checkUser, the SERVER_SMS_ENABLE message has already been sent.
     */
    public <T>  void requestCheckCode(final Handler handler) {
        if (!Utils.hasNetworkConnected()) {
            // checkUser calls this from its worker thread, and a toast needs the UI thread
            activity.runOnUiThread(() -> Toast.makeText(activity, "无网络连接", Toast.LENGTH_SHORT).show());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message codeSent;
                int code = getUtilInstance().requestCode();
                codeSent = handler.obtainMessage();
                if(code == 0){
                    // REQUESTCODE_SUCCESS means the code was sent; any nonzero result gives
                    // REQUESTCODE_FAILED.
                    codeSent.what = REQUESTCODE_SUCCESS;
                    handler.sendMessage(codeSent);
                }else {
                    codeSent.what = REQUESTCODE_FAILED;
                    handler.sendMessage(codeSent);
                }
            }
        }).start();
    }

    /**
     * Reads the username and password from VerifyParams rather than from its arguments; the
     * three-argument login stores them there, but checkUser does not.
     */
    public <T>  void submitCheckCode(final String code, final Handler handler) {
        //请求验证验证码。
        // 成功后调用login方法，
        // 失败处理。
        if (!Utils.hasNetworkConnected()) {
            Toast.makeText(activity, "无网络连接", Toast.LENGTH_SHORT).show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
               int result = getUtilInstance().submitCheckCode(code);
                if (result != 0) {
                    Message verifyFailed = handler.obtainMessage(CODE_CHECK_FAILED);
                    handler.sendMessage(verifyFailed);
                }
                else if(result==0){
                    //验证码认证成功，则自动重新登录
                    login(VerifyParams.getInstance().username, VerifyParams.getInstance().password, m_appListBean,handler);}
            }
        }).start();
    }




    /**
     * Sends exactly one final message to the handler: CONNECT_FAILED or LOGIN_FAILED when its own
     * login fails, otherwise APPLIST_FAILED or VPN_APPLIST_SUCCESS. The activity hooks are found
     * with getMethod, so they must be public and take no arguments; a missing hook is printed and
     * the flow goes on.
     */
    public <T>  void login(final String userName, final String password, final Class<T> clazz,final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts at -6 and is set to 1 either by a successful login or because sms_enable
                // says a login already happened; every path that leaves it unset returns earlier.
                int jo =-6;
                List<T> appList = new ArrayList<>();
                // When sms_enable is true, loginStatus is not refreshed here and keeps whatever an
                // earlier login left in it.
                if (!sms_enable) {
                    loginStatus = getUtilInstance().login(userName, password);
                    if (loginStatus == 0) {
                        jo=1;
                        try {
                            activity.getClass()
                                    .getMethod("onVerifyLoginSuccess")
                                    .invoke(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Message message = handler.obtainMessage();
                        // Only CONNECT_FAILED keeps its own code; every other nonzero status, such
                        // as an unexpected 7, is reported as LOGIN_FAILED.
                        switch(loginStatus){
                            case CONNECT_FAILED:
                                message = handler.obtainMessage(CONNECT_FAILED);
                                handler.sendMessage(message);
                                break;
                            default:
                                message = handler.obtainMessage(LOGIN_FAILED);
                                handler.sendMessage(message);
                        }
                        return;
                    }
                }
                else{
                    jo=1;
                }
                if (jo==1) {
                    appList = getUtilInstance().getAppList(clazz);

                    if (appList != null) {
                        try {
                            activity.getClass()
                                    .getMethod("onVerifyAppListGotten")
                                    .invoke(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    getUtilInstance().drawIcon(activity);
                    // Runs before the list check below; when the tunnel leaves LOGIN_JO_STATUS
                    // nonzero, createTunnel clears VerifyParams.appList, so this call then ends in
                    // APPLIST_FAILED.
                    createTunnel();
                    try {
                        activity.getClass().getMethod("onIconSaved")
                                .invoke(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A failed login has returned above with its error message. An empty or null list
                // sends APPLIST_FAILED after clearing cookies. A filled list sends
                // VPN_APPLIST_SUCCESS.
                if((VerifyParams.appList==null)||VerifyParams.appList.isEmpty()){
                    if(appList!=null) appList.clear();
                    if(VerifyParams.appList!=null) VerifyParams.appList.clear();
                    if(SSLUtils.cookies!=null) SSLUtils.cookies.clear();
                    Message listFailed = handler.obtainMessage(APPLIST_FAILED);
                    handler.sendMessage(listFailed);
                    return;
                }
                Message listGotten = handler.obtainMessage(VPN_APPLIST_SUCCESS);
                handler.sendMessage(listGotten);
            }
        }).start();

    }

    /**
     * Stores the credentials in VerifyParams first, where submitCheckCode and refreshSessionId
     * later read them. The callback fields isSuccess and appList carry the results of
     * runOnSubThread to runOnMainThread.
     */
    public <T> void login(final String userName,
                                  final String password,
                                  final Class<T> clazz) {
        VerifyParams.getInstance().username = userName;
        VerifyParams.getInstance().password = password;
        final LoginProgressDialog pd = LoginProgressDialog.getDialog(activity,
                R.style.LoginProgressDialog);
        pd.hideButton();
        pd.setMessage("加载中uuu...");
        pd.setCanceledOnTouchOutside(false);
        // Sizes the dialog to half the screen width and 0.3 of its height before it is shown.
        setDialogSize(activity, pd, 0.5, 0.3);
        pd.show();
        ThreadUtils.SingleSubToUIThread(activity, new ThreadUtils.Callback() {
            boolean isSuccess = false;
            List<T> appList = new ArrayList<T>();

            @Override
            public void runOnSubThread() {
                // Unlike the Handler-based login, this variant always calls login and ignores
                // sms_enable.
                loginStatus = getUtilInstance().login(userName, password);
                if (loginStatus == 0) {
                    isSuccess = true;
                    try {
                        activity.getClass()
                                .getMethod("onVerifyLoginSuccess")
                                .invoke(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isSuccess) {
                    appList = getUtilInstance().getAppList(clazz);

                    if (appList != null) {
                        try {
                            activity.getClass()
                                    .getMethod("onVerifyAppListGotten")
                                    .invoke(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    getUtilInstance().drawIcon(activity);
                    createTunnel();
                    try {
                        activity.getClass().getMethod("onIconSaved")
                                .invoke(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void runOnMainThread() {
                //加载框关闭
                //如果jo验证成功，且获取列表成功则进入主界面，失败则提示失败
                if ( isSuccess && VerifyParams.LOGIN_JO_STATUS ==0 && appList != null) {
                    if((VerifyParams.appList==null)||VerifyParams.appList.isEmpty()){
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                        Toast.makeText(activity,"获取程序列表失败",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // If the dialog is no longer showing, the user is not moved to the app list
                    // screen.
                    if(!pd.isShowing()){
                        return;
                    }
                    pd.dismiss();
                    //启动应用列表。
                    Intent intent = new Intent(activity, AppChoserForPhoneActivity.class);

                    activity.startActivity(intent);

                    activity.overridePendingTransition(R.anim.in_fade,
                            R.anim.normal);

                    // Finishing the login activity removes it from the back stack, so going back
                    // from the app list does not return to it.
                    activity.finish();
                } else {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                    String msg = null;
                    // A failed login with LOGIN_JO_STATUS still 0 matches no case and shows the
                    // generic unknown-error text. -6 means a wrong remote account or password, -5
                    // an account already online, 256 no app list, and 512 a failed reconnect.
                    switch (VerifyParams.LOGIN_JO_STATUS){
                        case -6:
                            msg = "远程登录账号或密码错误，请联系管理员";
                            break;
                        case -5:
                            msg = "您的账号已经在线，请不要重复登录";
                            break;
                        case 256:
                            msg = "无法获取应用列表，请重试或联系管理员";
                            break;
                        case 512:
                            msg = "断线重连失败";
                            break;
                        case 128:
                            msg = CONN_ERROR_CODE_128;
                            break;
                        default:
                            msg="未知错误";
                            break;
                    }
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT)
                            .show();
                    if (appList != null) {
                        appList.clear();
                    }
                    // Clears the shared list and cookies so that the next attempt starts without
                    // data left over from this one.
                    VerifyParams.appList.clear();
                    SSLUtils.cookies.clear();
                }
            }
        });
    }

    /**
     * Calls onServerOK on the activity only when LOGIN_JO_STATUS is 0 after the util has built the
     * tunnel; any other status clears the shared app list, which makes both login variants treat
     * the attempt as failed.
     */
    public void createTunnel() {
        getUtilInstance().createTunnel();
        if (VerifyParams.LOGIN_JO_STATUS == 0) {
            try {
                activity.getClass().getMethod("onServerOK").invoke(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            VerifyParams.appList.clear();
        }
    }

    /**
     * Also stops MainloopService; reConnect relies on this and starts the service again once it
     * has recovered.
     */
    public void logout(String username) {
        getUtilInstance().logout(username);
        Intent mainloop = new Intent(activity, MainloopService.class);
        activity.stopService(mainloop);
    }

    /**
     * Writes the logout data for RDP_USER to the shared VerifyParams socket; closing a socket's
     * output stream in Java also closes the socket itself. Any failure, including a null socket,
     * is only printed.
     */
    public void onlyLogoutJO() {
        try {
            OutputStream os = VerifyParams.socket.getOutputStream();
            if (os != null) {
                byte[] ret = DirectReqUtils.getLogoutData(RDP_USER);
                os.write(ret);
            }
            if (os != null)
                os.flush();
            if (os != null)
                os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the network before showing the dialog, so with no connection only a toast appears.
     * Toasts and the dialog use the activity passed in, while logout, createTunnel and the
     * activity hooks use the stored activity field.
     */
    public void reConnect(final Activity activity) {
        final ProgressDialog pd = new ProgressDialog(activity);
        if (!Utils.hasNetworkConnected()) {
            Toast.makeText(activity, "无网络连接", Toast.LENGTH_SHORT).show();
            return;
        }
        pd.setMessage("正在重连，请稍候..");
        pd.setTitle("断线重连");
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);
        pd.show();
        ThreadUtils.SingleSubToUIThread(activity, new ThreadUtils.Callback() {

            @Override
            public void runOnSubThread() {
                // Ends the old session and stops MainloopService, then logs on to the VPN again
                // with the saved credentials before opening a new tunnel.
                logout(RDP_USER);
                refreshSessionId();
                createTunnel();
                // Waits one second after the tunnel is created, so the status check on the main
                // thread happens only after that pause.
                ThreadUtils.SleepQuiet(1000);
            }

            @Override
            public void runOnMainThread() {
                // Counted as recovered when the status is 0, when it is -5 (account already
                // online), or when RDPConnection is in any state other than STATUS_CLOSE.
                if (VerifyParams.LOGIN_JO_STATUS == 0
                        || VerifyParams.LOGIN_JO_STATUS == -5
                        || RDPConnection.getInstance().getState() != RDPConnection.STATUS_CLOSE) {
                    // Starts MainloopService again only when VerifyParams says it is not already
                    // running, so a second copy is not started.
                    if(!VerifyParams.isServiceExists){
                        Intent mainloop = new Intent(activity, MainloopService.class);
                        activity.startService(mainloop);
                    }
                    pd.dismiss();
                    Toast.makeText(activity, "已经恢复连接", Toast.LENGTH_SHORT).show();
                } else if (VerifyParams.LOGIN_JO_STATUS == 512) {
                    pd.dismiss();
                    Toast.makeText(activity, "无法连接网络", Toast.LENGTH_LONG).show();
                } else {
                    pd.dismiss();
                    Toast.makeText(activity, "断线重连失败，错误码为："+VerifyParams.LOGIN_JO_STATUS, Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    /**
     * Logs on to the VPN at GlobalParams.LoginIP with the credentials the three-argument login
     * stored in VerifyParams.
     */
    private void refreshSessionId() {
        VpnConnector connector = new VpnConnector();
        connector.logonVPN(GlobalParams.LoginIP, VerifyParams.getInstance().username,
                VerifyParams.getInstance().password);
    }

    /**
     * Sets the window size from fractions of the display size; for a 1080 by 1920 display with
     * ratios 0.5 and 0.3 the dialog becomes 540 by 576 pixels, with the cast dropping any
     * fraction.
     */
    private void setDialogSize(Activity activity, Dialog dialog, double widthRatio, double heightRatio) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) (display.getWidth() * widthRatio);
        lp.height = (int) (display.getHeight() * heightRatio);
        dialog.getWindow().setAttributes(lp);
    }


    public static final int COMMUNICAT_CMD_LOGIN = 0x9001;
    public static final int COMMUNICAT_CMD_REQUESTCODE = 0x9002;
    public static final int COMMUNICAT_CMD_SUBMIT = 0x9003;
    public static final int COMMUNICAT_HANDLER_OK = 0x9101;
    public static final int COMMUNICAT_hANDLER_FAILED = 0x9102;

    private Class<?> m_appListBean;

    /**
     * Holds the result of the most recent util login; both login variants write it, and the
     * Handler-based login reuses the old value when sms_enable is true.
     */
    private int loginStatus=0;


    /**
     * False until the first checkUser call; from then on the Handler-based login treats the user
     * as already logged in.
     */
    private boolean sms_enable = false;


}
