/*
 * Wraps one NetHelper per instance and tracks in-flight async requests per Activity in a static
 * map. The inner NetHelper's success and fail hooks remove the finished request from that map and
 * forward to the RequestCallBack. removeContextNet(Context) cancels everything still listed for an
 * Activity, and the main-thread cancel check in NetHelper then suppresses those callbacks.
 * Contexts that are not Activities are never recorded.
 */
package com.galsavo.remote.newdata.helper.net;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * NetHelper 的管理类，按 Activity 记录请求，便于统一取消
 */
public class NetManager implements INet {

    private NetHelper mNetHelper ;

    /**
     * Static and shared by every instance; keys come from contextToKey and values list the helpers
     * whose async calls were started for that Activity.
     */
    private static final LinkedHashMap<String,List<NetHelper>>
            mNetActivityRequestManager = new LinkedHashMap<>();

    private  Context mContext ;

    private RequestCallBack mCallBack;

    protected NetManager(Context mContext) {
        this.mContext = mContext;
        mNetHelper = new NetHelper(){
            @Override
            public void fail(NetHelper helper, IOException e) {
                // Drops this helper from its Activity's list before the caller's callback runs;
                // close here cancels a call that has already finished.
                removeContextNet(NetManager.this.mContext ,NetManager.this.mNetHelper);
                if (mCallBack != null) {
                    mCallBack.fail(NetManager.this,e);
                }
            }

            @Override
            public void success(NetHelper helper, String mData) {
                removeContextNet(NetManager.this.mContext ,NetManager.this.mNetHelper);
                if (mCallBack != null) {
                    mCallBack.success(NetManager.this,mData);
                }
            }
        };
    }

    public static NetManager getNewInstance(Context mContext){
        return new NetManager(mContext);
    }


    /**
     * Only Activity contexts are recorded, and a helper appears at most once per list.
     */
    private void addToRequestManager(Context mContext){
        String key = contextToKey(mContext);
        List<NetHelper> mNetHelpers= null ;
        if (mContext instanceof Activity) {
            mNetHelpers= mNetActivityRequestManager.get(key);
            if (mNetHelpers == null) {
                mNetHelpers= new ArrayList<>();
                mNetActivityRequestManager.put(key, mNetHelpers);
            }
            if (!mNetHelpers.contains(mNetHelper)){
                mNetHelpers.add(mNetHelper);
            }
        }
    }

    /**
     * 设置URL
     * @param mUrl
     */
    public NetManager url (String mUrl){
        mNetHelper.url(mUrl);
        return this;
    }

    /**
     * The key is the Context's hashCode as a decimal string, so two contexts with equal hash codes
     * share one list.
     */
    private static String contextToKey(Context mContext){
        return mContext.hashCode() +"";
    }

    /**
     * Cancels every tracked request of the Activity, then removes its whole entry; a context with
     * no entry is left alone.
     */
    public static void removeContextNet(Context mContext){
        String key = contextToKey(mContext);
        List<NetHelper> mNetHelpers= null ;
        if (mContext instanceof Activity) {
            mNetHelpers= mNetActivityRequestManager.get(key);
            if (mNetHelpers != null) {
                for (NetHelper mNetHelper : mNetHelpers) {
                    mNetHelper.close();
                }
                mNetActivityRequestManager.remove(key);
            }
        }

    }


    /**
     * Always cancels the given helper's call, but removes it from a list only for an Activity
     * context that has one.
     */
    public static void removeContextNet(Context mContext ,NetHelper mNetHelper ){
        String key = contextToKey(mContext);
        if (mNetHelper != null){
            mNetHelper.close();
        }
        List<NetHelper> mNetHelpers= null ;
        if (mContext instanceof Activity) {
            mNetHelpers= mNetActivityRequestManager.get(key);
        }
        if (mNetHelpers != null) {
            mNetHelpers.remove(mNetHelper);
        }
    }

    public void close(){
        mNetHelper.close();
    }

    /**
     * POST 请求
     */
    public NetManager post (){
        mNetHelper.post();
        return this;
    }


    /**
     * GET 请求
     */
    public NetManager get (){
        mNetHelper.get();
        return this;
    }

    /**
     * 添加参数
     */
    public NetManager addStrParams (String mKey ,String mValue){
       mNetHelper.addStrParams(mKey,mValue);
        return this;
    }

    /**
     * 异步请求
     */
    public NetManager async (RequestCallBack mCallBack){
        // The callback is stored before the request starts, so the hooks can forward to it.
        this.mCallBack = mCallBack;
        mNetHelper.build();
        addToRequestManager(mContext);
        mNetHelper.async();
        return this;
    }

    public String sync() throws IOException {
        mNetHelper.build();
        String mResult =  mNetHelper.sync();
        // sync never registers its helper, so this only cancels the completed call.
        removeContextNet(mContext ,mNetHelper);
        return mResult ;
    }

    public interface RequestCallBack {
        void success(NetManager manager, String data);
        void fail(NetManager manager, IOException e);
    }

}
