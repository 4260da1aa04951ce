/*
 * NetManager whose url() turns relative paths into full URLs on BASE_SERVICE; everything else
 * comes from NetManager.
 */
package com.galsavo.remote.newdata.helper.net;

import android.content.Context;
import android.text.TextUtils;

/**
 * 外网访问工具类
 */
public class ProNetManager extends NetManager {

    public static final String BASE_SERVICE = "http://api.vendor.example:8088" ;

    private static final String TEST_SERVICE = "http://api.vendor.example:8088" ;


    public ProNetManager(Context mContext) {
        super(mContext);
    }

    @Override
    public NetManager url(String mUrl) {
        return super.url(getProUrl(mUrl));
    }


    /**
     * Static method with the same name as the one in NetManager; it returns this subclass, so url
     * gets the prefixing.
     */
    public static ProNetManager getNewInstance(Context mContext){
        return new ProNetManager(mContext);
    }

    private String getProUrl(String url){
        if (TextUtils.isEmpty(url)){
            throw new RuntimeException("请配置URL");
        }

        boolean startWithHttp = url.startsWith("http") ;
        boolean startWithBack = url.startsWith("/") ;

        // Any URL starting with "http" stays as is. Otherwise BASE_SERVICE is prepended and a "/"
        // added only when missing: "user/login" and "/user/login" both become BASE_SERVICE +
        // "/user/login".
        if (!startWithHttp ){
            url = BASE_SERVICE + (startWithBack ? "" : "/") + url ;
        }

        return url ;
    }
}
