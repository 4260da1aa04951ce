/*
 * Static fields that the presenters share; PubCloudPresenter stores the chosen public item's data
 * here.
 */
package com.galsavo.remote.newdata.presenter;

import com.galsavo.remote.bean.PubProductItemData;

public class GlobalCacheData {
    public static PubProductItemData mPubSelectItemData;
    public static String mProHost;
    public static String mMessage;
}
