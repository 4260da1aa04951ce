/*
 * Entry point that the app's screens call statically to set up, log in to and tear down the cloud
 * service. initService runs once from the Application: it fills the shared AppState and registers
 * an EventBus subscriber. The login methods create a private or public service and record which
 * kind was used. When a login-elsewhere event arrives, the subscriber passes it to every
 * registered ConnectStateListener. logout and destroy end the session and drop the services, and
 * initNotch checks the screen cutout before ProcessUtil.reset.
 */
package com.dornemex.cloudservice;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.dornemex.cloudservice.listener.ConnectStateListener;
import com.galsavo.remote.model.MessageEvent;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.newdata.helper.net.NetManager;
import com.galsavo.remote.utils.NotchScreenUtil;
import com.galsavo.remote.utils.net.ConnConstantValue;
import com.galsavo.remote.utils.net.VerifyParams;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AppState;
import unnamed.LoginCallback;
import unnamed.LogoutCallback;
import unnamed.ProcessUtil;

/**
 * 前端对外接口
 */

public class KingdeeKisCloudService {

    /**
     * Set only by initService; logout and destroy read it, so initService must run before either
     * of them.
     */
    private static AppState mApp;

    public static KisPrivateCloudService mPrivateService;

    public static KisPublicCloudService mPublicService;

    /**
     * Static and shared by every screen; addConnectStateListener keeps nulls and duplicates out,
     * and EventListener notifies entries in the order they were added.
     */
    private static List<ConnectStateListener> mConnectStateListeners = new ArrayList<>();

    /**
     * Stays 0 until a login call sets LOGIN_TYPE_PRI or LOGIN_TYPE_PUB; logout and destroy leave
     * it unchanged, so getLoginType keeps reporting the last login.
     */
    private static int mLoginType;

    public static final int LOGIN_TYPE_PUB = 1;
    public static final int LOGIN_TYPE_PRI = 2;

    /**
     * 初始化SERVICE，在application中初始化
     *
     * @param application
     */
    public static void initService(Application application) {
        // AppState is a singleton, so the flags and ProcessUtil written here are what the services
        // and logout later reach through AppState.getInstance(); calling initService again
        // replaces processUtil with a new instance.
        mApp = AppState.getInstance();
        mApp.application = application;
        mApp.isDebug = true;
        mApp.isRelease = false;
        mApp.initialized = true;
        mApp.processUtil = new ProcessUtil();

        // 事件码 10000001：账号在其他设备登陆
        mEventListener = new EventListener();
        // The subscriber stays registered until destroy unregisters it.
        EventBus.getDefault().register(mEventListener);
    }

    private static EventListener mEventListener;

    /** Receives the session screen's MessageEvents (greenrobot EventBus), on the main thread. */
    public static class EventListener {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(MessageEvent event) {
            // Only the login-elsewhere event is acted on, and any other MessageEvent is ignored;
            // each registered listener gets STATE_LOGIN_IN_ELSEWHERE on the main thread, as the
            // subscription mode sets.
            if (event.event == MessageEvent.EVENT_LOGIN_IN_OTHER) {
                for (ConnectStateListener listener : mConnectStateListeners) {
                    listener.change(ConnectStateListener.STATE_LOGIN_IN_ELSEWHERE);
                }
            }
        }
    }

    /**
     * 登陆私有云
     * @param address 私有云地址
     * @param callback callback
     * @return service
     */
    public static KisPrivateCloudService loginToPrivateCloud(String address, LoginCallback callback) {
        // Each call builds a new service that replaces any earlier one in mPrivateService. The
        // type is recorded before login starts, so getLoginType already returns LOGIN_TYPE_PRI by
        // the time JsLoginCallback.onComplete checks it.
        mPrivateService = new KisPrivateCloudService();
        mLoginType = LOGIN_TYPE_PRI;
        mPrivateService.login(address, callback);
        return mPrivateService;
    }

    /**
     * 获取登陆类型 公有云私有云
     * @return 1，2
     */
    public static int getLoginType() {
        return mLoginType;
    }

    /**
     * 登陆公有云
     * @return public service
     */
    public static KisPublicCloudService loginToPublicCloud() {
        // Only creates the service and records the type; nothing is sent here, and the product is
        // opened later through showProductItem.
        mPublicService = new KisPublicCloudService();
        mLoginType = LOGIN_TYPE_PUB;
        return mPublicService;
    }

    /**
     * 注销登陆
     *
     * @param callback logoutCallback
     */
    public static void logout(LogoutCallback callback) {
        // 注销当前账户
        mApp.processUtil.logout(callback);
        // Both fields are cleared as soon as logout has been started; destroy is not called on the
        // services here.
        mPrivateService = null;
        mPublicService = null;
    }

    /**
     * 销毁
     * @param callback callback
     */
    public static void destroy(LogoutCallback callback) {
        // 注销当前账户
        mApp.processUtil.logout(callback);
        // The worker destroys the services held now, as the fields are cleared at once.
        KisPrivateCloudService privateService = mPrivateService;
        KisPublicCloudService publicService = mPublicService;
        // The services are destroyed on a new background thread, so this method returns without
        // waiting for that to finish.
        new Thread(() -> {
            if (privateService != null) {
                privateService.destroy();
            }
            if (publicService != null) {
                publicService.destroy();
            }
        }).start();
        mPrivateService = null;
        mPublicService = null;
        // Unregisters the listener from initService. From here on, login-elsewhere events reach no
        // listener until initService runs again or a connect-state listener is added.
        EventBus.getDefault().unregister(mEventListener);
    }

    public static List<ServerApp> getApps() {
        // JsLoginCallback.onComplete reads this list after a private login to report app names and
        // icons.
        return VerifyParams.getAppList(ConnConstantValue.APP_LIST_BEAN_CLASS);
    }

    /**
     * 添加链接状态监听
     *
     * @param listener listener
     */
    public static void addConnectStateListener(ConnectStateListener listener) {
        // A null listener, or one already in the list by equals, is ignored, so each listener is
        // notified at most once per event.
        if (listener != null && !mConnectStateListeners.contains(listener)) {
            mConnectStateListeners.add(listener);
        }
        // destroy unregisters the event listener of initService; a screen started after it gets
        // it back here.
        if (mEventListener != null && !EventBus.getDefault().isRegistered(mEventListener)) {
            EventBus.getDefault().register(mEventListener);
        }
    }

    /**
     * 移除与该activity绑定的网络请求
     *
     * @param activity activity
     */
    public static void removeNetRequestInActivity(Activity activity) {
        NetManager.removeContextNet(activity);
    }

    /**
     * 移除链接状态监听
     *
     * @param listener listener
     */
    public static void removeConnectStateListener(ConnectStateListener listener) {
        // Removing null or a listener that is not in the list changes nothing.
        mConnectStateListeners.remove(listener);
    }

    /**
     * 初始化刘海屏
     * @param activity
     */
    public static void initNotch(Activity activity) {
        boolean hasDisplayCutOut = false;
        DisplayCutout displayCutOut = null;
        //这只是 API 28 之后，也就是 androidp 才有
        View decorView = activity.getWindow().getDecorView();
        if (decorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //获取根WindowInsets
            WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
            // getRootWindowInsets returns null until the decor view is attached to a window; in
            // that case hasDisplayCutOut stays false and the fallback check below decides.
            if (rootWindowInsets != null) {
                //刘海屏信息类
                displayCutOut = rootWindowInsets.getDisplayCutout();
                if (displayCutOut != null) {
                    hasDisplayCutOut = true;
                }
            }
        }

        // Fallback by NotchScreenUtil.getDeviceManufacturer(): 1 checks a system feature flag and 2
        // to 4 call the matching NotchScreenUtil check. Any other value means no notch.
        if (!hasDisplayCutOut) {
            switch (NotchScreenUtil.getDeviceManufacturer()) {
                case 1:
                    hasDisplayCutOut = activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
                    break;
                case 2:
                    hasDisplayCutOut = NotchScreenUtil.hasNotchInScreenAtHuawei(activity);
                    break;
                case 3:
                    hasDisplayCutOut = NotchScreenUtil.hasNotchInScreenAtVivo(activity);
                    break;
                case 4:
                    hasDisplayCutOut = NotchScreenUtil.hasNotchInScreenAtXiaomi(activity);
                    break;

            }
        }

        if(hasDisplayCutOut) {
            switch (NotchScreenUtil.getDeviceManufacturer()) {
                case 2:
                    NotchScreenUtil.getNotchSizeAtHuawei(activity);
                    break;
                case 3:
                    float topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, activity.getResources().getDisplayMetrics());
                    break;
                case 4:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                            || Settings.Global.getInt(activity.getContentResolver(), "force_black", 0) == 1) {
                        int id = activity.getResources().getIdentifier("notch_height", "dimen", "android");
                        int height = 0;
                        if (id > 0) {
                            height = activity.getResources().getDimensionPixelSize(id);
                        }
                    }
                    break;

            }
        }
        // Runs whether or not a cutout was found.
        ProcessUtil.reset(activity);
    }



}
