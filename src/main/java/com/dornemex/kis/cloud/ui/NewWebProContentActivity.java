/*
 * A single full-screen activity hosts a JsWebView, and a JsBridge subclass turns the page's calls
 * into KingdeeKisCloudService logins, product opening, logout, toasts and cache clearing. Login
 * results go back to the page through JsLoginCallback, which wraps each ResultCallback in a
 * JsBridge.buildResult object. WelcomeController shows a cover view that follows the page's URL
 * changes. A connect-state listener shows an error dialog when the account logs in elsewhere.
 * onDestroy removes that listener, releases the bridge and destroys the service, and the back key
 * runs in-page navigation or a double-press exit.
 */
package com.dornemex.kis.cloud.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dornemex.cloudapp.R;
import com.dornemex.cloudservice.KingdeeKisCloudService;
import com.dornemex.cloudservice.KisPrivateCloudService;
import com.dornemex.cloudservice.KisPublicCloudService;
import com.dornemex.cloudservice.listener.ConnectStateListener;
import com.dornemex.kis.cloud.views.JsWebView;
import com.galsavo.remote.bean.PubProductItemBean;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.newdata.presenter.GlobalCacheData;
import com.galsavo.remote.utils.FileUtils;
import com.galsavo.remote.verify.IconsManage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.JsBridge;
import unnamed.JsBridgeCallback;
import unnamed.LoginCallback;
import unnamed.LogoutCallback;
import unnamed.ReportHelper;
import unnamed.ResultCallback;
import unnamed.ToastUtil;
import unnamed.WelcomeController;

public class NewWebProContentActivity extends BaseActivity {

    /**
     * js交互对象
     */
    private JsBridge bridge;

    private JsWebView webView;

    /**
     * Created lazily by the first showPublicProduct and reused by later calls.
     */
    private KisPublicCloudService publicService;

    /**
     * Set by loginPrivateCloud, so showPrivateProduct needs a private login in this activity
     * first; until then this field is null.
     */
    private KisPrivateCloudService privateService;

    private WelcomeController welcomeController;

    /**
     * 退出应用
     */
    private long lastBackPressTime = -1;

    private ConnectStateListener connectStateListener;

    private View welcomeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_newlogin);
        overridePendingTransition(0, 0);

        webView = findViewById(R.id.webview);
        welcomeView = findViewById(R.id.lay_welcome_conver);
        // Called once the layout is set, so the window's decor view exists for the cutout check.
        KingdeeKisCloudService.initNotch(this);
        welcomeController = new WelcomeController(this);
        welcomeController.attachView(welcomeView);


        bridge = new JsBridge(webView) {

            @Override
            public final void loginPrivateCloud(String address, ResultCallback<JSONObject> callback) {
                // Each page login replaces privateService with the new service that
                // loginToPrivateCloud returns.
                privateService = KingdeeKisCloudService.loginToPrivateCloud(address, new JsLoginCallback(callback));
            }

            @Override
            public final void showPrivateProduct(int appId, ResultCallback<JSONObject> callback) {
                privateService.showProductItem(appId, new JsLoginCallback(callback));
            }

            @Override
            public final void logout(final ResultCallback<JSONObject> callback) {
                KingdeeKisCloudService.logout(new LogoutCallback() {
                    @Override
                    public void onFinish() {
                        // Reports success with an empty message and no data once the logout
                        // finishes.
                        callback.onSuccess(JsBridge.buildResult("", null, true));
                    }
                });
            }

            @Override
            public final void showPublicProduct(PubProductItemBean productItem, ResultCallback<JSONObject> callback) {
                if (publicService == null) {
                    publicService = KingdeeKisCloudService.loginToPublicCloud();
                }
                publicService.showProductItem(NewWebProContentActivity.this, productItem, new JsLoginCallback(callback));
            }

            @Override
            public final void showToast(String message) {
                ToastUtil.show(getApplicationContext(), message);
            }

            @Override
            public final void onUrlChanged(String url) {
                // The lowercased URL is always stored as currentUrl, but handleUrl runs only while
                // the welcome cover has not finished.
                String lowerUrl = url.toLowerCase();
                welcomeController.currentUrl = lowerUrl;
                if (lowerUrl != null && !welcomeController.finished) {
                    welcomeController.handleUrl(lowerUrl);
                }
            }


            @Override
            public final void onWelcomeRequest(final ResultCallback<JSONObject> resultCallback) {
                welcomeController.handleRequest(resultCallback);
            }
           
            @Override
            public void clearWebCache(final ResultCallback<JSONObject> resultCallback) {
                // WebView methods must run on the main thread.
                runOnUiThread(() -> {
                    clearCache(resultCallback);
                });
            }

            private void clearCache(ResultCallback resultCallback) {
                webView.clearCache(true);

                // clearCache has already returned by the time the posted task runs on the main
                // thread. The toast is shown and the activity finished before onComplete tells the
                // page.
                new Handler(Looper.getMainLooper()).post(() -> finishAfterClear(resultCallback));
            }

            private void finishAfterClear(ResultCallback resultCallback) {
                Toast.makeText(NewWebProContentActivity.this, "清理完成,请重启", Toast.LENGTH_SHORT).show();
                finish();
                resultCallback.onComplete();
            }
        };
        webView.setJsBridge(bridge, null);

        // Set after the bridge has been attached to the web view.
        bridge.messageHandler = new JsBridgeCallback(bridge);
        welcomeController.start();
        // On API 19 and up, the layout root stops reserving room for system bars, so with the
        // window flags below the page draws under the status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            ViewGroup vg = findViewById(android.R.id.content);
            if (vg.getChildCount() > 0) {
                ViewGroup contentView = (ViewGroup) vg.getChildAt(0);
                if (contentView != null) {
                    contentView.setFitsSystemWindows(false);
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            // On API 21 and up, full-screen stable layout plus a transparent status bar lets the
            // web content show behind the bar.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // API 19 and 20 lack setStatusBarColor, so a translucent status flag is used instead.
            attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(attributes);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Reflection sets the private mHiddenApiWarningShown field of the current
            // ActivityThread to true; any failure, such as a missing field, is only printed, and
            // onCreate goes on.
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


        // The state value is not used: showErrorDialog always shows GlobalCacheData.mMessage.
        connectStateListener = state -> showErrorDialog(state);

        KingdeeKisCloudService.addConnectStateListener(connectStateListener);

        // The start page loads only after the listener is registered, so a login-elsewhere event
        // during the first load still shows the dialog.
        webView.loadUrl("https://cloud.example/app/#Login");

        findViewById(R.id.lay_loaderrorandreload).setOnClickListener(view -> {
            reloadPage(view);
        });
        //加载错误提示页面
        View loadErrorView = findViewById(R.id.lay_loaderrorandreload);
        // The error overlay is hidden once progress reaches 100 and shown on a load error;
        // INVISIBLE keeps its space in the layout.
        webView.setOnLoadListener(new JsWebView.OnLoadListener() {
            @Override
            public void onLoadProgress(int progress) {
                if (progress == 100) {
                    loadErrorView.setVisibility(View.INVISIBLE);
                }
            }
            
            @Override
            public void onLoadError() {
                loadErrorView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showErrorDialog(int state) {
        // The dialog cannot be cancelled; its one button has no listener, so a tap only dismisses
        // it.
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setCancelable(false).setMessage(GlobalCacheData.mMessage).setPositiveButton("\u786e\u5b9a", null).create().show();
    }

    private void reloadPage(View view) {
        webView.reload();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //连按两次返回键退出
            if (bridge.isRootPage || webView.loadFailed) {
                // Example: a press at 5000 ms shows the toast and stores 5000. A press at 6500 ms
                // is 1500 apart, under 2000, so the activity finishes. A press at 7500 ms instead
                // would be 2500 apart, so the time is stored again and the toast shows once more.
                if (System.currentTimeMillis() - lastBackPressTime < 2000) {
                    finish();
                } else {
                    lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(NewWebProContentActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Off the root page, with no history to go back to, the press does nothing.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        }
        // Back is always taken, so the system never runs its default back handling here; the
        // other keys (volume ...) keep their default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
    
    /**
     * Adapts the service's LoginCallback to the bridge's ResultCallback. Failure and success pass
     * their argument through String.valueOf, so a null becomes the text null in the result.
     */
    final class JsLoginCallback implements LoginCallback {
        
        private ResultCallback<JSONObject> callback;
        
        public JsLoginCallback(ResultCallback<JSONObject> callback) {
            this.callback = callback;
        }
        
        @Override
        public final void onFailure(Object error) {
            callback.onFailure(JsBridge.buildResult(String.valueOf(error), null, false));
        }

        @Override
        public final void onSuccess(Object json) {
            callback.onSuccess(JsBridge.buildResult(String.valueOf(json), null, true));
        }
        
        @Override
        public final void onComplete() {
            // After a private login the page gets each app's name and its icon as Base64. Any
            // exception ends the loop, but the items built so far are kept and success is still
            // sent. For example, a null app list gives an empty array.
            if(KingdeeKisCloudService.getLoginType() == KingdeeKisCloudService.LOGIN_TYPE_PRI) {
                JSONArray appInfo = new JSONArray();
                List<ServerApp> apps = KingdeeKisCloudService.getApps();

                try {
                    JSONObject item;

                    ReportHelper helper = new ReportHelper();
                    for (ServerApp app : apps) {

                        // The icon file name comes from IconsManage for the app's icon path, and
                        // the file is looked up in this app's private files directory.
                        String fileStreamPath = getFileStreamPath(IconsManage.getInstance().getName(app.getIconPath())).getAbsolutePath();
                        
                        item = new JSONObject();
                        item.put("appName", app.getAppName());
                        // NO_WRAP keeps the Base64 text on one line, with no newline characters
                        // inside the JSON value.
                        item.put("appIconBase64", Base64.encodeToString(FileUtils.getBytes(fileStreamPath), Base64.NO_WRAP));

                        appInfo.put(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                callback.onSuccess(JsBridge.buildResult("", appInfo, true));
            } else {
                callback.onSuccess(JsBridge.buildResult("", null, true));
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        // Teardown order: the listener is removed before destroy so no dialog targets this
        // finishing activity. destroy(null) logs out, destroys the services and unregisters the
        // event listener; then this activity's pending network requests are removed.
        super.onDestroy();
        KingdeeKisCloudService.removeConnectStateListener(connectStateListener);
        if (bridge != null) {
            bridge.release();
        }
        KingdeeKisCloudService.destroy(null);
        KingdeeKisCloudService.removeNetRequestInActivity(this);
    }
}
