/*
 * Runs the client side of a server login: credentials are checked on a worker thread, an optional
 * SMS code is requested and submitted, and then the app list is fetched, icons are drawn and a
 * tunnel is created. Results go back either as message codes to a caller's Handler or, in one
 * login variant, straight to a progress dialog and toasts. One static instance holds the target
 * address, the current Activity and the BaseVerifyUtil subclass, and most network steps build a
 * fresh util from these through getUtilInstance, so the four-argument getInstance must run before
 * them. Progress also reaches the Activity through public no-argument methods named
 * onVerifyLoginSuccess, onVerifyAppListGotten, onIconSaved and onServerOK, which are looked up and
 * called by reflection. After a successful handler login a heartbeat thread runs until disConnect,
 * stopHeart or an exit flag ends it, and the reConnect methods log out, refresh the session and
 * rebuild the tunnel.
 */
package com.galsavo.remote.verify;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.AppChoserForPhoneActivity;
import com.galsavo.remote.MainActivity;
import com.galsavo.remote.MainloopService;
import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.global.GlobalParams;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.utils.LogUtil;
import com.galsavo.remote.utils.ThreadUtils;
import com.galsavo.remote.utils.Utils;
import com.galsavo.remote.utils.net.BaseVerifyUtil;
import com.galsavo.remote.utils.net.ConnConstantValue;
import com.galsavo.remote.utils.net.NewVerifyUtil;
import com.galsavo.remote.utils.net.VerifyParams;
import com.galsavo.remote.utils.reqest.DirectReqUtils;
import com.galsavo.remote.view.LoginProgressDialog;
import com.galsavo.remote.vpn.SSLUtils;
import com.galsavo.remote.vpn.VpnConnector;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Message codes used here without qualification, such as CONNECT_FAILED, LOGIN_FAILED and
 * APPLIST_FAILED, are inherited from ConnConstantValue.
 */
public class NewVerifyServer extends ConnConstantValue {
    /**
     * Shared singleton. Each configuring getInstance call overwrites its activity, IP and port, so
     * the last caller decides which Activity receives toasts and reflective callbacks.
     */
    public static NewVerifyServer instance;
    private String IP;
    private int port;
    private Activity activity;

    /**
     * Set by the checkUser worker and read again by submitCheckCode. If submitCheckCode runs
     * before any checkUser worker has started, login receives null here.
     */
    private Class<?> m_appListBean;

    public static final int COMMUNICAT_CMD_LOGIN = 0x9001;
    public static final int COMMUNICAT_CMD_REQUESTCODE = 0x9002;
    public static final int COMMUNICAT_CMD_SUBMIT = 0x9003;

    public static final int COMMUNICAT_HANDLER_OK = 0x9101;
    public static final int COMMUNICAT_hANDLER_FAILED = 0x9102;
    /**
     * Status from the last util login. Both login variants write it from worker threads.
     */
    private int loginStatus;
    /**
     * Set to true by the checkUser worker after its first login, whatever the result, and never
     * set back to false here. From then on the handler-based login skips its own credential check.
     */
    private boolean sms_enable = false;
    private Thread mLoginThread;
    /**
     * Cleared at the start of the handler-based login and set by disConnect. The heartbeat loop
     * ends once it is set.
     */
    private boolean isDisConnected;

    /**
     * Holds the util created by checkUser, so stopCheckUser and disConnect act on that same
     * object. Other steps use a new util from getUtilInstance.
     */
    private NewVerifyUtil mNewVerifyUtil;

    public static NewVerifyServer getInstance() throws Exception {
        if (instance == null) {//当VerifyServer没有完成初始化的时候调用getInstance不会初始化只会抛出一个异常。
            throw new Exception("Null VerifyServer Instance Exists!!");
        }
        return instance;
    }

    /**
     * Reuses any existing instance and leaves utilClazz as it was. If the four-argument overload
     * has never run, utilClazz is still null and getUtilInstance cannot build a util.
     */
    public static NewVerifyServer getInstance(Activity activity, String IP, int port) {
        if (instance == null) {
            instance = new NewVerifyServer();
        }
        instance.activity = activity;
        instance.IP = IP;
        instance.port = port;
        return instance;
    }

    /**
     * Same as the overload above, but also chooses the BaseVerifyUtil subclass that every later
     * getUtilInstance call constructs.
     */
    public static NewVerifyServer getInstance(Activity activity, String IP, int port, Class<? extends BaseVerifyUtil> utilClazz) {
        if (instance == null) {
            instance = new NewVerifyServer();
        }
        instance.activity = activity;
        instance.IP = IP;
        instance.port = port;
        instance.utilClazz = utilClazz;
        return instance;
    }

    /**
     * The class must expose a public constructor taking (String, int). getUtilInstance passes the
     * current IP and port to it.
     */
    private Class<? extends BaseVerifyUtil> utilClazz;

    /**
     * 将Util指到需要用到的子类上。
     */
    public <T extends BaseVerifyUtil> T getUtilInstance() {
        T util = null;
        try {
            // A new util is built on each call, so calls share only static state such as
            // VerifyParams. If the class is null or the constructor cannot be found or throws, the
            // exception is printed and null is returned.
            util = (T) utilClazz.getConstructor(String.class, int.class).newInstance(IP, port);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return util;
    }

    /**
     * 程序下线
     */
    public boolean logOut() {
        // Uses a fresh util and the username stored in VerifyParams, not any parameter.
        return getUtilInstance().logout(VerifyParams.getInstance().username);
    }

    /**
     * Asks the util kept by checkUser to stop its login loop and interrupts the checkUser worker.
     * It then polls every 10 ms until the util reports that the loop has ended, so the calling
     * thread is blocked for that whole time.
     */
    public void stopCheckUser() {
        if (mNewVerifyUtil != null) {
            mNewVerifyUtil.stopLoginLoop();
            if (mCheckUserThread != null) {
                mCheckUserThread.interrupt();
            }
            while (mNewVerifyUtil.isLoginLoopStarted()) {
                System.out.println("stopCheckUser-----------------------------");
                SystemClock.sleep(10);
            }

        }
    }

    /**
     * The most recent checkUser worker. stopCheckUser interrupts it.
     */
    private Thread mCheckUserThread;

    /**
     * Runs on a new thread. The network check only shows a toast, and the attempt still goes
     * ahead. Message CONNECT_V_USER_COMPLETE is always sent before the message for the result.
     */
    public <T> void checkUser(final String userName, final String password, final Class<T> appListBean, final Handler handler, final boolean smsMode) {
        if (!Utils.hasNetworkConnected()) {
            Toast.makeText(activity, "\u65e0\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_SHORT).show();
        }
        mCheckUserThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Saved so that submitCheckCode can finish the login later with the same bean
                // class.
                m_appListBean = appListBean;
                // Blocks this worker until any earlier heartbeat thread has finished, so an old
                // heartbeat never runs alongside the new session.
                stopHeart();
                // Kept in a field so that stopCheckUser and disConnect can reach this same util
                // while its login is running.
                mNewVerifyUtil = getUtilInstance();
                int loginResult = mNewVerifyUtil.login(userName, password, handler);
                // Set whatever the result is, so a later handler-based login skips the second
                // credential check.
                sms_enable = true;
                Message msg;
                msg = handler.obtainMessage(CONNECT_V_USER_COMPLETE);
                handler.sendMessage(msg);
                // Maps the util result to a Handler message. For example, -2 gives
                // USER_PASSWORD_FAILED, -5 gives SERVER_USER_CONNECTED, and each listed code, such
                // as 1003, is sent unchanged as the message's what.
                switch (loginResult) {
                    case -2:
                        msg = handler.obtainMessage(USER_PASSWORD_FAILED);
                        handler.sendMessage(msg);
                        break;
                    case -5:
                        msg = handler.obtainMessage(SERVER_USER_CONNECTED);
                        handler.sendMessage(msg);
                        break;
                    case -4:
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004:
                    case 1005:
                    case 1006:
                    case 1007:
                    case 1008:
                    case 1009:
                    case 1010:
                    case 1020:
                        msg = handler.obtainMessage(loginResult);
                        handler.sendMessage(msg);
                        break;
                    case CONNECT_FAILED:
                        msg = handler.obtainMessage(CONNECT_FAILED);
                        handler.sendMessage(msg);
                        break;
                    // With result 0 in SMS mode, NOT_SUPPORT_SMS is sent and the worker stops
                    // without logging in.
                    case 0:
                        if (smsMode) {
                            msg = handler.obtainMessage(NOT_SUPPORT_SMS);
                            handler.sendMessage(msg);
                            return;
                        }
                        // A non-empty stored SMS code sends message 14 and does not log in. An
                        // empty code calls the handler-based login, which goes straight to the app
                        // list because sms_enable is now set.
                        if (VerifyParams.smscode.trim().length() > 0) {
                            handler.sendMessage(handler.obtainMessage(14));
                        } else {
                            login(userName, password, appListBean, handler);
                        }
                        break;
                    // SERVER_SMS_ENABLE is sent in both modes, but a code is requested at once
                    // only in SMS mode. Otherwise the caller must call requestCheckCode itself.
                    case 3:
                        msg = handler.obtainMessage(SERVER_SMS_ENABLE);
                        handler.sendMessage(msg);
                        if (smsMode) {
                            requestCheckCode(handler);
                        }
                        break;
                    // Any result not listed above, including other negative values, becomes
                    // LOGIN_FAILED.
                    default:
                        msg = handler.obtainMessage(LOGIN_FAILED);
                        handler.sendMessage(msg);
                        break;
                }
            }
        });
        mCheckUserThread.start();
    }

    /**
     * Result 0 gives REQUESTCODE_SUCCESS. Any other result gives REQUESTCODE_FAILED.
     */
    public <T> void requestCheckCode(final Handler handler) {
        if (!Utils.hasNetworkConnected()) {
            // checkUser calls this from its worker thread, and a toast needs the UI thread
            activity.runOnUiThread(() -> Toast.makeText(activity, "\u65e0\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_SHORT).show());
        }
        // Runs on its own thread, so when checkUser calls this, the request runs on a second
        // worker and its message follows SERVER_SMS_ENABLE.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = getUtilInstance().requestCode();
                Message msg = handler.obtainMessage();
                if (result == 0) {
                    msg.what = REQUESTCODE_SUCCESS;
                    handler.sendMessage(msg);
                } else {
                    msg.what = REQUESTCODE_FAILED;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Any non-zero result gives CODE_CHECK_FAILED and stops. On 0, login runs with the credentials
     * in VerifyParams and the bean class saved by checkUser.
     */
    public <T> void submitCheckCode(final String code, final Handler handler) {
        if (!Utils.hasNetworkConnected()) {
            Toast.makeText(activity, "\u65e0\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_SHORT).show();
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // A fresh util submits the code. Any non-zero result ends the worker after
                // CODE_CHECK_FAILED, so the switch below only ever sees 0.
                int result = getUtilInstance().submitCheckCode(code);
                Message msg;
                if (result != 0) {
                    msg = handler.obtainMessage(CODE_CHECK_FAILED);
                    handler.sendMessage(msg);
                    return;
                }
                switch (result) {
                    case 0:
                        VerifyParams loginparam = VerifyParams.getInstance();
                        // Uses the credentials stored in VerifyParams rather than parameters.
                        // Because checkUser has already set sms_enable, this login skips the
                        // credential check and goes straight to fetching the app list.
                        login(loginparam.username, loginparam.password, m_appListBean, handler);
                        break;
                }
            }
        }).start();

    }

    /**
     * Handler-based login on a new thread. Unless sms_enable is set, it first verifies the
     * credentials. It then fetches the app list, draws icons, creates the tunnel and notifies the
     * Activity. Success is judged on VerifyParams.appList and, when it holds, starts the
     * heartbeat.
     */
    public <T> void login(final String userName, final String password, final Class<T> appListBean, final Handler handler) {
        // Cleared before the worker starts, so a heartbeat started by this login is not stopped at
        // once by an earlier disConnect.
        isDisConnected = false;
        mLoginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                List<T> appList = new ArrayList<T>();
                if (!sms_enable) {
                    // A non-zero status ends the worker after one message. CONNECT_FAILED is
                    // passed through, and every other value becomes LOGIN_FAILED.
                    loginStatus = getUtilInstance().login(userName, password);
                    if (loginStatus == 0) {
                        isSuccess = true;
                        try {
                            // getMethod finds only public methods, including inherited ones. If
                            // the Activity lacks one, the exception is printed and the login goes
                            // on. The callback runs on this worker thread, not the UI thread.
                            activity.getClass().getMethod("onVerifyLoginSuccess").invoke(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        int status = loginStatus;
                        Message msg = handler.obtainMessage();
                        // CONNECT_FAILED is passed through. Any other non-zero status becomes
                        // LOGIN_FAILED.
                        if (status != CONNECT_FAILED) {
                            msg = handler.obtainMessage(LOGIN_FAILED);
                            handler.sendMessage(msg);
                        } else {
                            msg = handler.obtainMessage(CONNECT_FAILED);
                            handler.sendMessage(msg);
                        }
                        return;
                    }
                } else {
                    isSuccess = true;
                }
                if (isSuccess) {
                    // A null list only skips onVerifyAppListGotten. Icons, the tunnel and
                    // onIconSaved still run.
                    appList = getUtilInstance().getAppList(appListBean);

                    if (appList != null) {
                        try {
                            activity.getClass().getMethod("onVerifyAppListGotten").invoke(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    getUtilInstance().drawIcon(activity);

                    // createTunnel clears VerifyParams.appList when the status after creating the
                    // tunnel is non-zero, which sends the check below down the APPLIST_FAILED
                    // branch.
                    createTunnel();

                    try {
                        activity.getClass().getMethod("onIconSaved").invoke(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The outcome is judged only on the shared VerifyParams.appList, not on the list
                // returned above. A null or empty shared list clears the local list, the shared
                // list and the cookies, then sends APPLIST_FAILED.
                if (VerifyParams.appList == null || VerifyParams.appList.isEmpty()) {
                    if (appList != null) {
                        appList.clear();
                    }
                    if (VerifyParams.appList != null) {
                        VerifyParams.appList.clear();
                    }
                    if (SSLUtils.cookies != null) {
                        SSLUtils.cookies.clear();
                    }
                    Message msg = handler.obtainMessage(APPLIST_FAILED);
                    handler.sendMessage(msg);

                } else {
                    Message msg = handler.obtainMessage(VPN_APPLIST_SUCCESS);
                    handler.sendMessage(msg);
                    // Has no effect if a heartbeat thread is still marked as running.
                    startHeart();//开启心跳
                }
            }
        });
        mLoginThread.start();
    }

    /**
     * heartHasBeStarted 标记心跳线程是否正在运行；
     * breakHeart 在 stopHeart/breakHeart 中被置位，用于打断 sleep 并结束心跳循环。
     */
    private AtomicBoolean heartHasBeStarted = new AtomicBoolean(false);
    private boolean breakHeart;
    private Thread mHeartThread;

    /**
     * The synchronized check of heartHasBeStarted means a second call while a heartbeat is alive
     * returns without starting another thread.
     */
    private synchronized void startHeart() {
        if (heartHasBeStarted.get()) return;
        heartHasBeStarted.set(true);
        breakHeart = false;
        LogUtil.e("des", "\u542f\u52a8\u5fc3\u8df3");
        mHeartThread = new Thread(() -> {
            // The loop sleeps 500 ms per pass and i counts passes, so heartbeat() is sent when i
            // is a multiple of 20, for example at i = 20 after about 10 seconds.
            int i = 1;
            while (true) {
                try {
                    if (!isDisConnected && !breakHeart) {
                        Thread.sleep(500);
                        if (isDisConnected || breakHeart) {
                            break;
                        }
                        // An mToExit value of 1 triggers a single logoffuser call. Setting it to 2
                        // keeps this from repeating, and the loop then ends.
                        if (1 == MainActivity.mToExit) {
                            getUtilInstance().logoffuser();
                            MainActivity.mToExit = 2;
                            break;
                        }
                        if (i % 20 == 0) {
                            getUtilInstance().heartbeat();
                        }
                    } else {
                        break;
                    }
                } catch (InterruptedException e) {
                }
                i++;
            }
            LogUtil.e("des", "\u5fc3\u8df3\u5173\u95ed");
            // Cleared only once the loop has ended. stopHeart polls this flag.
            heartHasBeStarted.set(false);
        });
        mHeartThread.start();
    }

    /**
     * Signals the heartbeat and then polls every 20 ms until the thread has ended. If the thread
     * is inside a heartbeat or logoff call, the caller waits until that call returns.
     */
    public void stopHeart() {
        breakHeart();
        LogUtil.e("des", "\u5173\u95ed\u5fc3\u8df3\u5305");
        while (heartHasBeStarted.get()) {
            LogUtil.e("des", "\u7b49\u5f85\u5173\u95ed\u65e7\u7248\u5fc3\u8df3\u5305");
            SystemClock.sleep(20);
        }
    }

    /**
     * Signals the heartbeat and interrupts its sleep but does not wait for it to end, unlike
     * stopHeart.
     */
    public void breakHeart() {
        breakHeart = true;
        if (mHeartThread != null) {
            mHeartThread.interrupt();
        }
    }


    /**
     * Dialog-driven login that needs no Handler. It stores the credentials in VerifyParams, does
     * the network work in the callback's runOnSubThread, and in runOnMainThread either shows a
     * toast or opens the app chooser. Unlike the handler variant, it ignores sms_enable and does
     * not start the heartbeat.
     */
    public <T> void login(final String userName, final String password, Class<T> appListBean) {
        VerifyParams.getInstance().username = userName;
        VerifyParams.getInstance().password = password;
        final LoginProgressDialog pd = LoginProgressDialog.getDialog(activity, R.style.LoginProgressDialog);
        pd.hideButton();
        pd.setMessage("\u52a0\u8f7d\u4e2dxxx...");
        pd.setCanceledOnTouchOutside(false);
        // Sizes the dialog from the screen. For example, a 1080 x 1920 display gives 540 x 576.
        setDialogSize(activity, pd, 0.5, 0.3);
        pd.show();

        ThreadUtils.SingleSubToUIThread(activity, new ThreadUtils.Callback() {
            boolean isSuccess;
            List<T> appList;

            {
                isSuccess = false;
                appList = new ArrayList<T>();
            }

            @Override
            public void runOnSubThread() {
                // The credentials are checked each time, whether or not a checkUser call has
                // already verified them.
                loginStatus = getUtilInstance().login(userName, password);
                if (loginStatus == 0) {
                    isSuccess = true;
                    try {
                        activity.getClass().getMethod("onVerifyLoginSuccess").invoke(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isSuccess) {
                    appList = getUtilInstance().getAppList(appListBean);
                    if (appList != null) {
                        try {
                            activity.getClass().getMethod("onVerifyAppListGotten").invoke(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    getUtilInstance().drawIcon(activity);
                    createTunnel();
                    try {
                        activity.getClass().getMethod("onIconSaved").invoke(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void runOnMainThread() {
                // Fails if the login failed, the status after creating the tunnel is non-zero, or
                // the app list is null. When only the login failed and the status is still 0, the
                // default warning is shown.
                if (!isSuccess || VerifyParams.LOGIN_JO_STATUS != 0 || appList == null) {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                    String warning = "";
                    // Statuses 128, 256, 512, -6 and -5 each have their own text. Every other
                    // value falls to the default text.
                    switch (VerifyParams.LOGIN_JO_STATUS) {
                        case 128:
                            warning = CONN_ERROR_CODE_128;
                            break;
                        case 256:
                            warning = "\u65e0\u6cd5\u83b7\u53d6\u5e94\u7528\u5217\u8868\uff0c\u8bf7\u91cd\u8bd5\u6216\u8054\u7cfb\u7ba1\u7406\u5458";
                            break;
                        case 512:
                            warning = "\u65ad\u7ebf\u91cd\u8fde\u5931\u8d25";
                            break;
                        case -6:
                            warning = "\u8fdc\u7a0b\u767b\u5f55\u8d26\u53f7\u6216\u5bc6\u7801\u9519\u8bef\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458";
                            break;
                        case -5:
                            warning = "\u60a8\u7684\u8d26\u53f7\u5df2\u7ecf\u5728\u7ebf\uff0c\u8bf7\u4e0d\u8981\u91cd\u590d\u767b\u5f55";
                            break;
                        default:
                            warning = "\u672a\u77e5\u9519\u8bef";
                            break;
                    }
                    Toast.makeText(activity, warning, Toast.LENGTH_SHORT).show();
                    if (appList != null) {
                        appList.clear();
                    }
                    // Clears the shared list and cookies so that a failed attempt leaves no
                    // partial session state behind.
                    VerifyParams.appList.clear();
                    SSLUtils.cookies.clear();

                } else {
                    // Even after login and tunnel success, an empty shared list shows a toast and
                    // stays on this screen.
                    if (VerifyParams.appList == null || VerifyParams.appList.isEmpty()) {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                        Toast.makeText(activity, "\u83b7\u53d6\u7a0b\u5e8f\u5217\u8868\u5931\u8d25", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // If the dialog is no longer showing, the method returns without opening the
                    // app chooser.
                    if (!pd.isShowing()) {
                        return;
                    }
                    pd.dismiss();
                    // Opens the app chooser with a fade animation and finishes the current
                    // Activity, so pressing back does not return to this login screen.
                    Intent intent = new Intent(activity, AppChoserForPhoneActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_fade, R.anim.normal);
                    activity.finish();
                }

            }
        });

    }

    /**
     * 创建一个新的tunnel连接
     */
    public void createTunnel() {
        // A fresh util creates the tunnel, and the outcome is read only from
        // VerifyParams.LOGIN_JO_STATUS. Status 0 calls onServerOK on the Activity, and any other
        // status empties VerifyParams.appList, which both login variants then treat as failure.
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
     * Logs the user out with a fresh util and then stops MainloopService. The reConnect methods
     * restart the service afterwards if VerifyParams.isServiceExists is false.
     */
    public void logout(String userName) {
        getUtilInstance().logout(userName);
        Intent i = new Intent(activity, MainloopService.class);
        activity.stopService(i);
    }

    public void onlyLogoutJO() {
        try {
            // Writes the logout packet for RDP_USER to the shared socket and flushes it. Closing a
            // socket's output stream also closes the socket. A null socket ends up in the catch
            // block, where the exception is printed.
            OutputStream out = VerifyParams.socket.getOutputStream();
            if (out != null) {
                out.write(DirectReqUtils.getLogoutData(RDP_USER));
            }
            if (out != null) {
                out.flush();
            }
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a modal dialog only when a network is present. runOnSubThread logs out, waits 500 ms,
     * refreshes the session and asks the util to reconnect. The tunnel is rebuilt only when
     * reconnect returns 0 or 3.
     */
    public void reConnect(final Activity activity, final ServerApp serverApp, final boolean isClipboard) {
        final ProgressDialog pd = new ProgressDialog(activity);
        if (!Utils.hasNetworkConnected()) {
            Toast.makeText(activity, "\u65e0\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_SHORT).show();
        } else {
            pd.setMessage("\u6b63\u5728\u91cd\u8fde\uff0c\u8bf7\u7a0d\u5019..");
            pd.setTitle("\u65ad\u7ebf\u91cd\u8fde");
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.show();

            ThreadUtils.SingleSubToUIThread(activity, new ThreadUtils.Callback() {
                int state = -5;

                @Override
                public void runOnSubThread() {
                    logout(RDP_USER);   //重连之前，退出服务
                    ThreadUtils.SleepQuiet(500);
                    refreshSessionId();  //重连时，重新获取一次sessionid
                    state = getUtilInstance().reconnect();
                    if (state == 0 || state == 3) {
                        createTunnel();
                        ThreadUtils.SleepQuiet(500);
                    }
                }

                @Override
                public void runOnMainThread() {
                    // For example, status 512 with a closed RDP connection shows the network
                    // toast. Status 7 with a closed connection shows the failure toast with code
                    // 7. Status 7 with an open connection counts as recovered.
                    if ((state == 0 || state == 3)) {
                        // Failure needs a JO status other than 0 and -5 together with RDP state
                        // STATUS_CLOSE.
                        // Any other case counts as recovered, and the service stopped by logout is
                        // started again when needed.
                        if (VerifyParams.LOGIN_JO_STATUS != 0 && VerifyParams.LOGIN_JO_STATUS != -5 && RDPConnection.getInstance().getState() == RDPConnection.STATUS_CLOSE) {
                            if (VerifyParams.LOGIN_JO_STATUS == 512) {
                                pd.dismiss();
                                Toast.makeText(activity, "\u65e0\u6cd5\u8fde\u63a5\u7f51\u7edc", Toast.LENGTH_LONG).show();
                            } else {
                                pd.dismiss();
                                Toast.makeText(activity, "\u65ad\u7ebf\u91cd\u8fde\u5931\u8d25\uff0c\u9519\u8bef\u7801\u4e3a\uff1a" + VerifyParams.LOGIN_JO_STATUS, Toast.LENGTH_LONG).show();
                            }
                            return;
                        } else {
                            if (!VerifyParams.isServiceExists)//如果服务不存在，则重新启动。
                            {
                                Intent i = new Intent(activity, MainloopService.class);
                                activity.startService(i);
                            }
                            pd.dismiss();
                            Toast.makeText(activity, "\u5df2\u7ecf\u6062\u590d\u8fde\u63a5", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The code in the toast is the status stored in VerifyParams, not the
                        // value that reconnect returned.
                        pd.dismiss();
                        Toast.makeText(activity, "\u65ad\u7ebf\u91cd\u8fde\u5931\u8d25\uff0c\u9519\u8bef\u7801\u4e3a\uff1a" + VerifyParams.LOGIN_JO_STATUS, Toast.LENGTH_LONG).show();
                        return;
                    }

                }
            });

        }
    }


    /**
     * Stops the util kept by checkUser and marks the session disconnected, so the heartbeat ends
     * on its next check. It does not wait for that thread. The next handler-based login clears the
     * flag again.
     */
    public void disConnect() {
        if (mNewVerifyUtil != null) {
            mNewVerifyUtil.disConnect();
        }
        isDisConnected = true;
        breakHeart();
    }

    /**
     * Differs from the other reConnect in that it never calls the util's reconnect. It logs out,
     * refreshes the session, rebuilds the tunnel and waits 1 second, and success is judged only by
     * the status in VerifyParams and the RDP state.
     */
    public void reConnect(final Activity activity) {
        final ProgressDialog pd = new ProgressDialog(activity);
        if (!Utils.hasNetworkConnected()) {
            Toast.makeText(activity, "\u65e0\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_SHORT).show();
        } else {
            pd.setMessage("\u6b63\u5728\u91cd\u8fde\uff0c\u8bf7\u7a0d\u5019..");
            pd.setTitle("\u65ad\u7ebf\u91cd\u8fde");
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.show();

            ThreadUtils.SingleSubToUIThread(activity, new ThreadUtils.Callback() {
                @Override
                public void runOnSubThread() {
                    logout(RDP_USER);   //重连之前，退出服务
                    refreshSessionId();  //重连时，重新获取一次sessionid
                    createTunnel();
                    ThreadUtils.SleepQuiet(1000);
                }

                @Override
                public void runOnMainThread() {
                    if ((VerifyParams.LOGIN_JO_STATUS != 0 && VerifyParams.LOGIN_JO_STATUS != -5 && RDPConnection.getInstance().getState() == RDPConnection.STATUS_CLOSE)) {
                        if (VerifyParams.LOGIN_JO_STATUS == 512) {
                            pd.dismiss();
                            Toast.makeText(activity, "\u65e0\u6cd5\u8fde\u63a5\u7f51\u7edc", Toast.LENGTH_LONG).show();
                        } else {
                            pd.dismiss();
                            Toast.makeText(activity, "\u65ad\u7ebf\u91cd\u8fde\u5931\u8d25\uff0c\u9519\u8bef\u7801\u4e3a\uff1a" + VerifyParams.LOGIN_JO_STATUS, Toast.LENGTH_LONG).show();
                        }
                        return;
                    } else {
                        if (!VerifyParams.isServiceExists) {//如果服务不存在，则重新启动。
                            Intent i = new Intent(activity, MainloopService.class);
                            activity.startService(i);
                        }
                        pd.dismiss();
                        Toast.makeText(activity, "\u5df2\u7ecf\u6062\u590d\u8fde\u63a5", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }


    /**
     * Logs on again to the VPN at GlobalParams.LoginIP with the credentials stored in
     * VerifyParams, using a new VpnConnector on each call. Nothing from that call is checked here.
     */
    private void refreshSessionId() {
        VpnConnector vpnConnector = new VpnConnector();
        vpnConnector.logonVPN(GlobalParams.LoginIP, VerifyParams.getInstance().username, VerifyParams.getInstance().password);
    }

    private void setDialogSize(Activity activity, Dialog dialog, double widthRatio, double heightRatio) {
        Display d = activity.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        // Sizes are in pixels and the int cast truncates them. For example, a 720 x 1280 display
        // with ratios 0.5 and 0.3 gives 360 x 384.
        p.width = (int) (d.getWidth() * widthRatio);    //宽度按屏幕宽度的比例设置

        p.height = (int) (d.getHeight() * heightRatio);
        dialog.getWindow().setAttributes(p);
    }

}
