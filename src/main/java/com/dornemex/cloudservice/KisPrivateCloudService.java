package com.dornemex.cloudservice;

import com.galsavo.remote.newdata.presenter.GlobalCacheData;
import com.galsavo.remote.newdata.presenter.ProCloudPresenter;

import unnamed.AppState;
import unnamed.LoginCallback;

/**
 * 登陆私有云
 */

public class KisPrivateCloudService {

    /**
     * One presenter per service instance. login and showProductItem share it, and destroy releases
     * it.
     */
    ProCloudPresenter mProCloudPresenter = new ProCloudPresenter(AppState.getInstance().processUtil.activity);

    public KisPrivateCloudService() {

    }

    public void login(String address, LoginCallback callback) {
        // Binds this presenter with the private login type. It then clears the selected public
        // product's key so the login does not reuse the previous session.
        AppState.getInstance().processUtil.bindPresenter(mProCloudPresenter, KingdeeKisCloudService.LOGIN_TYPE_PRI);
        if (GlobalCacheData.mPubSelectItemData != null) {
            GlobalCacheData.mPubSelectItemData.key = "";
        }
        mProCloudPresenter.mLoginAgent.login(address, LoginCallback.asHandler(callback), true);
    }

    /**
     * 进入某个子业务系统
     *
     * @param appId app id
     */
    public void showProductItem(int appId, LoginCallback callback) {
        mProCloudPresenter.mProductAgent.showProduct(appId, LoginCallback.asHandler(callback));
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
