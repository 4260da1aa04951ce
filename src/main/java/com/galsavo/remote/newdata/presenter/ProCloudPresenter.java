/*
 * Routes the private-cloud page's calls to two agents. Login goes through a UserAgent, product
 * taps go through a ProductAgent, and destroy shuts both down.
 */
package com.galsavo.remote.newdata.presenter;

import android.app.Activity;

import com.galsavo.remote.newdata.NewWebProContentActivity;
import com.galsavo.remote.newdata.contants.WebContants;

import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class ProCloudPresenter extends BasePresenter {
    public UserAgent mLoginAgent;
    public ProductAgent mProductAgent;
    public ProCloudPresenter(Activity activity) {
        super(activity);
        mLoginAgent = new UserAgent(activity);
        mProductAgent = new ProductAgent(activity);
    }

    /**
     * The host activity must be a NewWebProContentActivity, because its presenter's login type is
     * set to private before the login starts.
     */
    public void login(String host,CompletionHandler<JSONObject> handler) {
        ((NewWebProContentActivity) mActivity).getWebProPresenter().setLoginType(WebContants.LOGIN_TYPE_PRI);
        // If a public-cloud selection is cached, its key is blanked before the private login
        // begins.
        if (GlobalCacheData.mPubSelectItemData != null) {
            GlobalCacheData.mPubSelectItemData.key = "";
        }
        mLoginAgent.login(host,handler);
    }

    public void clickProductItem(int position, CompletionHandler<JSONObject> handler) {
        mProductAgent.showProduct(position,handler);
    }

    public void disConnect() {
    }

    public void destroy() {
        mProductAgent.destroy();
        mLoginAgent.destroy();
    }
}
