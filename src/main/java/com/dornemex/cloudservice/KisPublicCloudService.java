package com.dornemex.cloudservice;

import android.app.Activity;

import unnamed.LoginCallback;
import unnamed.ProductItem;
import unnamed.PublicCloudPresenter;

public class KisPublicCloudService {


    private PublicCloudPresenter mPresenter;

    public KisPublicCloudService() {
        mPresenter = new PublicCloudPresenter();
    }

    /**
     * 进入某个子业务系统
     *
     * @param productItem productItem
     */
    public void showProductItem(Activity activity, ProductItem productItem, LoginCallback callback) {
        mPresenter.showProductItem(activity, productItem, callback);
    }

    public void disConnect() {
        // disconnect runs on a new thread so the caller is not blocked. destroy, by contrast, runs
        // on the calling thread.
        new Thread(() -> mPresenter.disconnect()).start();
    }

    public void destroy() {
        mPresenter.destroy();
    }
}
