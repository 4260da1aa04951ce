/*
 * Builds and runs one OkHttp request through a fluent chain. Call url, get or post and
 * addStrParams, then build, then async or sync. build turns the collected params into a form body
 * for POST or a query string for GET and creates the Call that close, async and sync all use.
 * async posts its outcome to the main thread through the overridable success and fail hooks.
 */
package com.galsavo.remote.newdata.helper.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp 请求封装：支持参数的提交、GET POST、同步 ASYC
 */
public class NetHelper implements INet {

    private static final int METHOD_GET = 1 ;
    private static final int METHOD_POST = 2;

    private HashMap<String,String> mStrParams = new HashMap<>();

    private String mUrl ;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    private int method ;

    private Call mCall ;

    /**
     * Each NetHelper creates its own OkHttpClient.
     */
    OkHttpClient mClient = new OkHttpClient();

    private Request.Builder mBuilder;

    protected NetHelper() {
        mBuilder = new Request.Builder();
    }


    /**
     * Cancels the Call that build created; it needs build to have run first.
     */
    public void close(){
        mCall.cancel();
    }

    /**
     * 设置URL
     * @param mUrl
     */
    public NetHelper url (String mUrl){
        this.mUrl = mUrl ;
        return this;
    }

    /**
     * POST 请求
     */
    public NetHelper post(){
        method = METHOD_POST ;
        return this ;
    }


    public NetHelper get(){
        method = METHOD_GET;
        return this ;
    }

    /**
     * 添加参数
     */
    public NetHelper addStrParams(String key ,String mValue){
        mStrParams.put(key,mValue);
        return this;
    }

    public NetHelper async(){
        mCall.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A call cancelled (its screen closed) reports nothing.
                mHandler.post(()->{ if (!call.isCanceled()) fail(NetHelper.this,e); });
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    String result = response.body().string();
                    // The body is read on the background thread, and only the finished string is
                    // handed to the main thread.
                    mHandler.post(()->{ if (!call.isCanceled()) success(NetHelper.this,result); });
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed body read is reported through the same path as a network failure.
                    onFailure(call ,e);
                }

            }
        });
        return this ;
    }

    /**
     * Blocks the calling thread until the response body is read.
     */
    public String sync() throws IOException {
        return mCall.execute().body().string();
    }

    public NetHelper build(){
        // A null or empty URL throws here, before any request exists.
        if (TextUtils.isEmpty(mUrl)){
            throw new RuntimeException("NetHelper 需要 url ");
        }

        mUrl = mUrl.trim() ;

        // Params are applied only when get() or post() was called; with no params the builder
        // keeps OkHttp's default GET.
        if (mStrParams.size() >0){
            Set<Map.Entry<String,String>> mEntrySet = mStrParams.entrySet();
            Iterator<Map.Entry<String,String>> mIterator = mEntrySet.iterator();

            if (method == METHOD_POST){
                FormBody.Builder mFormBuilder = new FormBody.Builder();
                // Entries come in HashMap order, so field order in the body is not fixed.
                while (mIterator.hasNext()){
                    Map.Entry<String,String> mStrEntry = mIterator.next();
                    Log.e("des","key"+mStrEntry.getKey());
                    mFormBuilder.add(mStrEntry.getKey(), mStrEntry.getValue());
                }
                mBuilder.post(mFormBuilder.build());
            }else if (method == METHOD_GET){
                StringBuilder mStringBuilder = new StringBuilder(this.mUrl);

                if (!mUrl.endsWith("?") && !mUrl.endsWith("&")){
                    mStringBuilder.append("?");
                }
                Map.Entry<String,String> mStrEntry;
                while(mIterator.hasNext()){
                    mStrEntry = mIterator.next();
                    mStringBuilder.append(Uri.encode(mStrEntry.getKey()));
                    mStringBuilder.append("=");
                    mStringBuilder.append(Uri.encode(mStrEntry.getValue()));
                    mStringBuilder.append("&");

                }

                //删除最后一个&
                mStringBuilder.deleteCharAt(mStringBuilder.length()-1);
                mUrl = mStringBuilder.toString();
                mBuilder.get();
            }
        }

        // For GET with params this URL already carries the query string built above.
        mBuilder.url(mUrl);
        mCall = mClient.newCall(mBuilder.build());
        return this;
    }

    /**
     * Empty hooks that subclasses override to receive the response text or error on the main
     * thread.
     */
    public void success(NetHelper mNetHelper ,String mData){
    }

    public void fail(NetHelper mNetHelper ,IOException e){
    }
}
