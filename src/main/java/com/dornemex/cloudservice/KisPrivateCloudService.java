package com.dornemex.cloudservice;

import unnamed.AppState;
import unnamed.CloudConfig;
import unnamed.LoginCallback;
import unnamed.ProCloudPresenter;

/**
 * 登陆私有云
 */

public class KisPrivateCloudService {

    /**
     * One presenter per service instance. login and showProductItem share it, and destroy releases
     * it.
     */
    ProCloudPresenter mProCloudPresenter = new ProCloudPresenter();

    public KisPrivateCloudService() {

    }

    public void login(String address, LoginCallback callback) {
        ProCloudPresenter mProCloudPresenter = this.mProCloudPresenter;
        // Binds this presenter with type 2, the same value as LOGIN_TYPE_PRI. It then clears the
        // current session id so the login does not reuse the previous session.
        AppState.getInstance().processUtil.bindPresenter(mProCloudPresenter, 2);
        if (CloudConfig.current != null) {
            CloudConfig.current.sessionId = "";
        }
        mProCloudPresenter.loginModel.login(address, callback, true);
    }

    /**
     * 进入某个子业务系统
     *
     * @param appId app id
     */
    public void showProductItem(int appId, LoginCallback callback) {
        mProCloudPresenter.productModel.showProductItem(appId, callback);
    }

    /**
     * 暂时没用
     */
    public void disConnect() {
    }

    public void destroy() {
        mProCloudPresenter.destroy();
    }


}
