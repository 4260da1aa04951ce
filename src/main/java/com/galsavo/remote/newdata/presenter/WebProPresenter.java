/*
 * Fills the shared SettingInfo singleton with connection and screen values when constructed, then
 * serves the hosting Activity: it slides the welcome layout off screen, sets the status bar theme,
 * checks the server for a newer app version, disconnects the active cloud presenter and logs out.
 * Version-check results reach a CompletionHandler through goUpdate as {"isHasNew": boolean}, and a
 * null handler means no callback at all. The theme stored by setStatusBarColor is applied only
 * when the welcome animation ends. Logout does its network teardown on a worker thread, then
 * returns to the main looper to stop MainloopService and complete the handler.
 */
package com.galsavo.remote.newdata.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.MainActivity;
import com.galsavo.remote.MainloopService;
import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.global.GlobalParams;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.newdata.NewWebProContentActivity;
import com.galsavo.remote.newdata.contants.WebContants;
import com.galsavo.remote.newdata.helper.net.NetManager;
import com.galsavo.remote.newdata.helper.net.ProNetManager;
import com.galsavo.remote.taskbar.Taskbar;
import com.galsavo.remote.utils.DeviceUtils;
import com.galsavo.remote.utils.DisplayUtils;
import com.galsavo.remote.utils.LogUtil;
import com.galsavo.remote.utils.NotchScreenUtil;
import com.galsavo.remote.utils.net.NewVerifyUtil;
import com.galsavo.remote.utils.net.VerifyParams;
import com.galsavo.remote.verify.NewVerifyServer;
import com.galsavo.remote.verify.VerifyServer;
import com.galsavo.remote.view.StatusBarUtil;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

/**
 * Presenter behind the portal screens (NewWebProContentActivity; the other portal's through
 * unnamed.ProcessUtil). It drives the welcome slide-out, the status bar
 * theme, version checks and logout.
 */
public class WebProPresenter extends BasePresenter {

    /**
     * Chooses which presenter productUIHaveToClose disconnects; it stays 0 until setLoginType is
     * called.
     */
    private int mLoginType;
    /**
     * True until the welcome slide-out animation reports its end.
     */
    boolean mWelcomeUIExist = true;
    /**
     * Theme name later passed to setStatusBarDarkTheme, so only "light" or "dark" change anything;
     * null or other values leave the bar as it is.
     */
    String mStatusBarColor;

    public WebProPresenter(Activity activity) {
        super(activity);
        // Runs in the constructor so SettingInfo is populated before any other method of this
        // presenter is used.
        initSettingInfo();
    }

    public void setLoginType(int loginType) {
        mLoginType = loginType;
    }

    private void initSettingInfo() {
        SettingInfo mSetting = SettingInfo.getInstance();
        mSetting.setPassword("1");
        mSetting.setServer(GlobalParams.GATEWAY_SERVER);     // 服务器IP

        mSetting.setWidth((int) GlobalParams.serverReceiveH);
        mSetting.setHeight((int) GlobalParams.serverReceiveW);
        mSetting.setPort(5000);
        int offsetH = 0;
        // The notch height is removed from the long side only; without a notch the offset stays 0.
        if (NotchScreenUtil.hasNotchInScreen(mActivity)) {
            offsetH = (int) NotchScreenUtil.getNotchHeight(mActivity);
        }

        LogUtil.e("des", DisplayUtils.getWindowHeight(mActivity) - offsetH + ","
                + DisplayUtils.getWindowWidth(mActivity) + "," + offsetH);
        // Screen width is window height minus the notch, e.g. a window height of 2340 with an 80
        // px notch gives 2260, while screen height is the full window width.
        mSetting.setScreenWidth(DisplayUtils.getWindowHeight(mActivity) - offsetH);
        mSetting.setScreenHeight(DisplayUtils.getWindowWidth(mActivity));
        mSetting.setColor(16);
    }

    public void checkUpdateInfo(CompletionHandler<JSONObject> handler) {
        checkUpdateInfo(handler, true);
    }

    /**
     * Matching is exact and case-sensitive, so "Dark" is ignored.
     */
    public void setStatusBarDarkTheme(String theme) {
        if (theme == null) return;
        if (theme.equals("light")) {
            StatusBarUtil.setStatusBarDarkTheme(mActivity, false);
        } else if (theme.equals("dark")) {
            StatusBarUtil.setStatusBarDarkTheme(mActivity, true);
        }
    }

    public void setStatusBarColor(String color) {
        mStatusBarColor = color;
    }

    public boolean isWelcomeUIExist() {
        return mWelcomeUIExist;
    }


    /**
     * Both timers use a Handler bound to the calling thread's Looper, so this must run on a Looper
     * thread such as the main thread; the bar turns dark after 350 ms and the slide-out starts
     * after 3000 ms.
     */
    public void startWelcomeUI(View welcomeLayout) {
        new Handler().postDelayed(() -> {
            Animation translateAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.out_to_left);
            // Keeps the layout at its off-screen end position instead of snapping back after the
            // animation.
            translateAnimation.setFillAfter(true);

            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mWelcomeUIExist = false;
                    LogUtil.e("des", "onAnimationEnd");
                    // Posting defers the theme change until the animation callback has returned.
                    new Handler().post(() -> setStatusBarDarkTheme(mStatusBarColor));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            welcomeLayout.startAnimation(translateAnimation);
        }, 3000);
        new Handler().postDelayed(() -> {
            StatusBarUtil.setStatusBarDarkTheme(mActivity, true);
        }, 350);
    }

    /**
     * Runs the check at most once per day of the year, without callback or error toast; the
     * default of -1 never equals a real day (1 to 366), so the first launch always checks.
     */
    public void checkUpdateInfoForToday() {
        Calendar calendar = Calendar.getInstance();
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        SharedPreferences preferences = mActivity.getPreferences(Context.MODE_PRIVATE);
        int date_today = preferences.getInt("date_today", -1);
        if (date_today != dayOfYear) {
            checkUpdateInfo(null, false);
            SharedPreferences.Editor editor = preferences.edit();
            // The day is stored as soon as the request is sent, so a failed request is not retried
            // that day.
            editor.putInt("date_today", dayOfYear);
            editor.commit();
        }
    }

    /**
     * Posts the installed version code and platform. Code 301 or is_update 0 reports no update;
     * is_update 1 shows an optional dialog and 2 a forced one. Any other code or a JSON parse
     * error never completes the handler.
     */
    public void checkUpdateInfo(CompletionHandler<JSONObject> handler, boolean showErrorMsg) {
        ProNetManager.getNewInstance(mActivity).url("web/version/index")
                .post().addStrParams("version", "" + DeviceUtils.getVersionCode(mActivity)).addStrParams("platform", "android")
                .async(new NetManager.RequestCallBack() {
                    @Override
                    public void success(NetManager manager, String info) {
                        try {
                            JSONObject jsonObject = new JSONObject(info);
                            int code = jsonObject.getInt("code");
                            if (code == 301) {
                                goUpdate(false, handler);
                            } else if (code == 200) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                // The value is unused, but a missing "version" key throws and
                                // skips the callback.
                                data.getString("version");
                                String download_url = data.getString("download_url");
                                String upgrade_point = data.getString("upgrade_point");
                                int is_update = data.getInt("is_update");
                                if (is_update == 0) {
                                    goUpdate(false, handler);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT);
                                    boolean forceUpdate = is_update == 2;
                                    builder.setTitle("更新提示" + (forceUpdate ? "(强制更新)" : ""));
                                    // Turns literal backslash-n sequences from the server text
                                    // into real line breaks.
                                    builder.setMessage(upgrade_point.replace("\\n", "\n"));
                                    builder.setNegativeButton("取消", null);
                                    builder.setPositiveButton("更新" + (forceUpdate ? "(需强制更新)" : ""), ((dialog, which) -> {
                                        DeviceUtils.downloadAPK(mActivity, download_url);
                                    }));
                                    // The handler is told an update exists before the dialog
                                    // appears, whatever the user then chooses.
                                    goUpdate(true, handler);
                                    AlertDialog dialog = builder.create();
                                    if (forceUpdate) {
                                        // Any dismissal, including after the update button starts
                                        // the download, finishes the Activity.
                                        dialog.setOnDismissListener((de) -> {
                                            mActivity.finish();
                                        });
                                    }
                                    dialog.show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void fail(NetManager manager, IOException e) {
                        // A network failure is reported as if an update exists.
                        goUpdate(true, handler);
                        if (showErrorMsg) {
                            Toast.makeText(mActivity, "网络连接失败,请重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Casts the host, so this throws ClassCastException unless the Activity is a
     * NewWebProContentActivity.
     */
    public void productUIHaveToClose() {
        if (mLoginType == WebContants.LOGIN_TYPE_PUB) {
            ((NewWebProContentActivity) mActivity).getPubCloudPresenter().disConnect();
        } else {
            ((NewWebProContentActivity) mActivity).getProCloudPresenter().disConnect();
        }
    }

    /**
     * Returns silently for a null handler; the put cannot realistically fail with a fixed key, so
     * the exception is ignored.
     */
    final void goUpdate(boolean isHasNew, CompletionHandler<JSONObject> handler) {
        if (handler == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isHasNew", isHasNew);
        } catch (JSONException e) {
        }
        handler.complete(jsonObject);
    }

    public void loginOut(CompletionHandler<JSONObject> handler) {
        // These resets run on the caller's thread before the worker thread starts.
        MainActivity.mRetCode = 0;
        Taskbar.getTaskbarInstance().cleanTaskex();
        VerifyServer verifyServer = VerifyServer.getInstance();
        new Thread(() -> {
            try {
                // Errors are swallowed so a failed heartbeat stop does not abort the rest of
                // logout.
                NewVerifyServer.getInstance().stopHeart();
            } catch (Exception e) {
                e.printStackTrace();
            }

            SettingInfo setting = SettingInfo.getInstance();
            // Logout is sent with the server, port and username currently held in SettingInfo.
            verifyServer.setLogoutInfo(setting.getServer(), setting.getPort(), setting.getUsername());
            verifyServer.Process(2);

            // The RDP session is logged off before its connection is dropped.
            RDPConnection.logoff();
            RDPConnection.disconnect();


            NewVerifyUtil.closeSocket();
            // Service stop and handler completion are posted to the main looper after all network
            // teardown finishes.
            new Handler(Looper.getMainLooper()).post(() -> {
                VerifyParams.isServiceExists = true;
                Intent intent = new Intent(mActivity, MainloopService.class);
                mActivity.stopService(intent);
                if (handler != null) {
                    handler.complete(new JSONObject());
                }
            });
        }).start();
    }
}
