/*
 * Wraps a PubCloudPresenter built from the activity that AppState's ProcessUtil holds when the
 * service is created, so that activity must already be set. Opening a product passes the product
 * and the adapted callback to the presenter; disConnect runs on a new thread, while destroy runs
 * on the caller's thread.
 */
package com.dornemex.cloudservice;

import android.app.Activity;

import com.galsavo.remote.bean.PubProductItemBean;
import com.galsavo.remote.newdata.presenter.PubCloudPresenter;

import unnamed.AppState;
import unnamed.LoginCallback;

public class KisPublicCloudService {


    private PubCloudPresenter mPresenter;

    public KisPublicCloudService() {
        mPresenter = new PubCloudPresenter(AppState.getInstance().processUtil.activity);
    }

    /**
     * 进入某个子业务系统
     *
     * @param productItem productItem
     */
    public void showProductItem(Activity activity, PubProductItemBean productItem, LoginCallback callback) {
        mPresenter.showProductItem(productItem, LoginCallback.asHandler(callback));
    }

    public void disConnect() {
        new Thread(() -> mPresenter.disConnect()).start();
    }

    public void destroy() {
        mPresenter.destroy();
    }
}
