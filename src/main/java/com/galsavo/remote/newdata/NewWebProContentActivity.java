/*
 * Hosts the main screen: a JsWebView loads the web app, and an anonymous WebJsApi subclass routes
 * each JavaScript call to a presenter. Login and product selection go to ProCloudPresenter,
 * showPubProductItem goes to PubCloudPresenter, and logout, status bar and update checks go to
 * WebProPresenter. onCreate creates the presenters first, because the bridge overrides call them
 * once the page runs. It then registers the bridge before loading the URL and subscribes to
 * EventBus. onDestroy undoes this: it unsubscribes, cancels the bridge, logs out, destroys the
 * cloud presenters and cancels every request NetManager still tracks for this Activity.
 */
package com.galsavo.remote.newdata;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.bean.PubProductItemBean;
import com.galsavo.remote.model.MessageEvent;
import com.galsavo.remote.newdata.helper.net.NetManager;
import com.galsavo.remote.newdata.jsapi.WebJsApi;
import com.galsavo.remote.newdata.presenter.GlobalCacheData;
import com.galsavo.remote.newdata.presenter.ProCloudPresenter;
import com.galsavo.remote.newdata.presenter.PubCloudPresenter;
import com.galsavo.remote.newdata.presenter.WebProPresenter;
import com.dornemex.kis.cloud.views.JsWebView;
import com.galsavo.remote.utils.DeviceUtils;
import com.galsavo.remote.view.StatusBarUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

/**
 * 主界面：加载 Web 页面，并把 JS 的调用转给各个 Presenter 处理。
 */
public class NewWebProContentActivity extends BaseActivity {

    /**
     * 欢迎界面
     */
    private View mLayWelcome;

    /**
     * 网页加载类
     */
    private JsWebView mWebView;

    /**
     * Bridge object whose overrides run when the page calls into native code; onKeyDown also asks
     * it canBackInApp.
     */
    private WebJsApi mWebJsApi;

    private WebProPresenter mWebProPresenter;

    private ProCloudPresenter mProCloudPresenter;

    private PubCloudPresenter mPubCloudPresenter;

    /**
     * -1 means no earlier Back press; any real time minus -1 is far above 2000 ms, so the first
     * press only shows the hint.
     */
    private long mLastBackPressTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_newlogin);
        overridePendingTransition(0, 0);
        mWebView = findViewById(R.id.webview);
        mLayWelcome = findViewById(R.id.lay_welcome_conver);

        // All three presenters get this Activity and must exist before the page can call the
        // bridge methods below.
        mWebProPresenter = new WebProPresenter(this);
        mProCloudPresenter = new ProCloudPresenter(this);
        mPubCloudPresenter = new PubCloudPresenter(this);

        // Hands the welcome cover view to WebProPresenter before the page starts loading.
        mWebProPresenter.startWelcomeUI(mLayWelcome);

        //JS接口调用
        mWebJsApi = new WebJsApi(mWebView) {
            //登录
            @Override
            public void loginForPrivateCloud(String host, CompletionHandler<JSONObject> handler) {
                mProCloudPresenter.login(host, handler);
            }

            //选择了一个产品
            @Override
            public void clickProductItem(int position, CompletionHandler<JSONObject> handler) {
                mProCloudPresenter.clickProductItem(position, handler);
            }


            //Web端点击了登出按钮，这边也要多一个登出操作。
            @Override
            public void loginOut(CompletionHandler<JSONObject> handler) {
                mWebProPresenter.loginOut(handler);
            }

            //公有云访问
            @Override
            public void showPubProductItem(PubProductItemBean bean, CompletionHandler<JSONObject> handler) {
                mPubCloudPresenter.showProductItem(bean, handler);
            }


            //复制内容
            @Override
            public void copyToPastBoard(String text) {
                DeviceUtils.copyTextToClipBoard(getApplicationContext(), text);
            }

            @Override
            public void changeStatusBarColor(String name) {
                // Lowercased so the presenter always gets one case; a null name still reaches
                // setStatusBarColor but skips the dark-theme step.
                if (name != null) name = name.toLowerCase();
                //修改状态栏的颜色
                mWebProPresenter.setStatusBarColor(name);

                //显示欢迎界面的时候不启动 导航栏的颜色变换
                if (name != null && !mWebProPresenter.isWelcomeUIExist()) {
                    //处理白色问题
                    mWebProPresenter.setStatusBarDarkTheme(name);
                }
            }

            //检测版本更新
            @Override
            public void checkUpdate(CompletionHandler<JSONObject> handler) {
                mWebProPresenter.checkUpdateInfo(handler, false);
            }

            //清理缓存
            @Override
            public void clearCache(CompletionHandler<JSONObject> handler) {
                mWebView.clearCache(true);
                Toast.makeText(NewWebProContentActivity.this, "清理完成", Toast.LENGTH_SHORT).show();
                // complete() with no value ends the JS call after the cache is wiped and the toast
                // shown.
                handler.complete();
            }
        };
        //JS提供调用接口
        mWebView.addJavascriptObject(mWebJsApi, null);

        //加载URL
        mWebView.loadUrl("https://web.vendor.example/app/#Login");
        // Called after loadUrl, once the bridge object is already attached to the view.
        mWebJsApi.startLoad();
        //判断是否需要更新
        mWebProPresenter.checkUpdateInfoForToday();
        //页面全屏
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        //设置状态栏透明
        StatusBarUtil.setTranslucentStatus(this);
        //注册EventBus
        EventBus.getDefault().register(this);

        //Android P 及以上关闭隐藏API的警告弹窗
        disableAPIDialog();

    }

    /**
     * These getters return null until onCreate has run.
     */
    public WebProPresenter getWebProPresenter() {
        return mWebProPresenter;
    }

    public ProCloudPresenter getProCloudPresenter() {
        return mProCloudPresenter;
    }

    public PubCloudPresenter getPubCloudPresenter() {
        return mPubCloudPresenter;
    }

    //事件注册
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only the logged-in-elsewhere event is handled; setCancelable(false) keeps Back from
        // closing the dialog, and the OK button with a null listener just dismisses it.
        if (event.event == MessageEvent.EVENT_LOGIN_IN_OTHER) {
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setCancelable(false)
                    .setMessage(GlobalCacheData.mMessage)
                    .setPositiveButton("确定", null).create().show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //返回按钮事件
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the bridge reports canBackInApp, Back exits on a second press within 2000 ms,
            // otherwise it steps back in WebView history and does nothing at its start. Example:
            // presses at 10000 and 11500 ms differ by 1500 < 2000, so finish(); a second press at
            // 12500 ms instead restarts the window.
            if (mWebJsApi.canBackInApp()) {
                //点击了两次
                if (System.currentTimeMillis() - mLastBackPressTime < 2000) {
                    finish();
                } else { //点击了一次
                    mLastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                }
            } else { //执行这个
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        }

        // Only Back is taken here; volume and the other keys keep their default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    private void disableAPIDialog() {
        // Returns early below Android P (API 28). Otherwise it gets the current ActivityThread and
        // sets its mHiddenApiWarningShown field to true by reflection, so the platform treats the
        // warning as already shown; any failure is only logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        try {
            Class clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //从产品界面返回时关闭产品界面
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result, whatever requestCode or resultCode.
        mWebProPresenter.productUIHaveToClose();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //取消事件注册
        EventBus.getDefault().unregister(this);
        if (mWebJsApi != null) {
            mWebJsApi.cancel();
        }
        // loginOut gets a null handler because no JS call is waiting for a reply here.
        mWebProPresenter.loginOut(null);
        if (mProCloudPresenter != null) {
            mProCloudPresenter.destroy();
        }
        if (mPubCloudPresenter != null) {
            mPubCloudPresenter.destroy();
        }

        //删除当前ACTIVITY的对应的NET
        NetManager.removeContextNet(this);
    }

}
