/*
 * Connects a private-cloud desktop when a product is tapped. If the RDP connection is already at
 * channels-OK, it replies and opens the desktop screen at once. Otherwise one thread closes the
 * socket and logs off, then posts a fresh login to the main thread. A second thread polls the
 * connection state and, on success, replies and opens the screen; if not, it sets the timeout flag
 * and replies with a timeout message. isDestroyed and isWaiting are volatile because the main
 * thread writes them and the poll thread reads them.
 */
package com.galsavo.remote.newdata.presenter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.galsavo.remote.MainActivity;
import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.newdata.contants.WebContants;
import com.galsavo.remote.utils.LogUtil;
import com.galsavo.remote.utils.net.ConnConstantValue;
import com.galsavo.remote.utils.net.NewVerifyUtil;
import com.galsavo.remote.utils.net.VerifyParams;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class ProductAgent extends BasePresenter {

    private Activity mActivity;
    private UserAgent mLoginAgent;
    private List<ServerApp> mProductList;
    private AtomicBoolean mShowProductTimeOut;
    private volatile boolean isDestroyed;
    private volatile boolean isWaiting = true;

    public ProductAgent(Activity activity) {
        super(activity);
        this.mActivity = activity;
        mLoginAgent = new UserAgent(activity);
        mShowProductTimeOut = new AtomicBoolean();
    }

    /**
     * The app list is loaded only once. It is loaded again only while it is null or empty.
     */
    private void refreshProductListIfNoInit() {
        if (mProductList != null && mProductList.size() > 0) {
            return;
        }
        mProductList = VerifyParams.getAppList(ConnConstantValue.APP_LIST_BEAN_CLASS);
    }

    private int RDPState;
    volatile Thread mTimeOutThread;

    /**
     * 点击产品图标，连接桌面
     */
    public void showProduct(int index, CompletionHandler<JSONObject> handler) {
        // Cleared at each tap, so a timeout from an earlier attempt does not carry over.
        mShowProductTimeOut.set(false);
        refreshProductListIfNoInit();
        RDPState = RDPConnection.getInstance().getState();
        // The index is 1-based. A position of 3 selects element 2, so the value must lie between 1
        // and the list size.
        final ServerApp app = mProductList.get(index - 1);
        if (RDPConnection.getInstance().getState() == RDPConnection.STATUS_CHANNELS_OK) {
            requestResult("", handler);
            toShowProductUi(app,WebContants.LOGIN_TYPE_PRI);
            LogUtil.e("des", "showProduct 直接启动 toShowProductUi");
            return;
        }


        // Closing the socket and logging off run off the main thread. The login is then posted to
        // the main looper so that it runs on the UI thread.
        new Thread(() -> {
            NewVerifyUtil.closeSocket();
            RDPConnection.logoff();
            // The return code is reset before the new login starts.
            MainActivity.mRetCode = 0;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The host comes from GlobalCacheData.mProHost, and the third argument is false.
                mLoginAgent.login(GlobalCacheData.mProHost,handler,false);
            }, 0);
        }).start();

        // Polls every 500 ms up to 40 times, which is about 20 seconds. It stops early on state 3,
        // on destroy, or when isWaiting is cleared.
        mTimeOutThread = new Thread(() -> {
            int i = 0;
            while (RDPConnection.getInstance().getState() != RDPConnection.STATUS_CHANNELS_OK && !isDestroyed && isWaiting && (i++) < 40) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (RDPConnection.getInstance().getState() == RDPConnection.STATUS_CHANNELS_OK) {
                // The reply and the activity start are posted to the main looper because this code
                // runs on the poll thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    requestResult("", handler);
                    LogUtil.e("des", "mTimeOutThread toShowProductUi");
                    toShowProductUi(app, WebContants.LOGIN_TYPE_PRI);
                });
//              确保登录成功后才绘制界面
            } else {
                // The flag is set before the isDestroyed check, so it records the timeout even
                // when no reply is sent.
                mShowProductTimeOut.set(true);

                if (isDestroyed) {
                    return;
                }
                // isDestroyed is checked again when the post runs, and if it is set the reply
                // carries an empty message.
                new Handler(Looper.getMainLooper()).post(() -> requestResult(isDestroyed ? "" : "请求超时，请重试", handler));
                if (mTimeOutThread == Thread.currentThread()) {
                    isWaiting = false;
                }
            }
        });
        // Set once this call's thread is the current one, so an earlier thread no longer clears it.
        isWaiting = true;
        mTimeOutThread.start();
    }

    public void disConnect() {
        mLoginAgent.disConnect();
    }

    /**
     * Clearing isWaiting ends the poll loop at its next check, and the interrupt cuts the current
     * sleep short.
     */
    private void destroyTimeOutListener() {
        try {
            isWaiting = false;
            if (mTimeOutThread != null) {
                mTimeOutThread.interrupt();
            }
        } catch (Exception e) {
        }

    }

    /**
     * isDestroyed is set first, so the poll thread returns instead of posting a timeout reply.
     */
    public synchronized void destroy() {
        // synchronized, so two destroy calls run one after the other.
        isDestroyed = true;
        disConnect();
        destroyTimeOutListener();
    }
}
