/*
 * Forwards connectivity broadcasts to a callback and keeps at most one receiver per Context in a
 * static map keyed by the Context's hashCode. registerReceiver creates, registers and caches a
 * receiver; unRegisterReceiver unregisters it and removes it from the map. Only connectivity
 * changes for Wi-Fi or mobile networks reach the callback.
 */
package com.galsavo.remote.newdata.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.HashMap;

public class NetWorkChangReceiver extends BroadcastReceiver {

    private OnNetConnectionChanged mOnNetConnectionChanged;
    /**
     * Entries hold their receivers and callbacks until unRegisterReceiver removes them; two
     * contexts with equal hash codes share one slot.
     */
    private static HashMap<Integer, NetWorkChangReceiver> mNetWorkChangReceiverCache = new HashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Wi-Fi on/off broadcasts are read but never reach the callback, and Wi-Fi network-state
        // broadcasts match neither branch.
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            //网络状态改变的广播
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                int type = info.getType();
                if (type == ConnectivityManager.TYPE_WIFI
                        || type == ConnectivityManager.TYPE_MOBILE) {
                    // isConnection is true only when the state is CONNECTED and the network is
                    // available; a Wi-Fi network still CONNECTING gives false.
                    if (mOnNetConnectionChanged != null)
                        mOnNetConnectionChanged.changed(type, NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable());
                }
            }
        }
    }

    /**
     * Labels mobile and Wi-Fi types; every other type yields an empty string.
     */
    private String getConnectionType(int type) {
        String connType = "";
        if (type == ConnectivityManager.TYPE_MOBILE) {
            connType = "3G网络数据";
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            connType = "WIFI网络";
        }
        return connType;
    }

    public void setOnNetConnectionChanged(OnNetConnectionChanged onNetConnectionChanged) {
        mOnNetConnectionChanged = onNetConnectionChanged;
    }

    /**
     * 网络连接状态改变
     */
    public interface OnNetConnectionChanged {
        public void changed(int type, boolean isConnection);
    }

    public static void registerReceiver(Context context, OnNetConnectionChanged onNetConnectionChanged) {
        int key = context.hashCode();
        // A second registration for the same context is ignored, so the first callback stays in
        // effect.
        if (mNetWorkChangReceiverCache.containsKey(key)) return;
        NetWorkChangReceiver mNetReceiver = new NetWorkChangReceiver();
        mNetReceiver.setOnNetConnectionChanged(onNetConnectionChanged);
        IntentFilter mFilter = new IntentFilter();
        //wifi开关状态变化
        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        //wifi变化
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        //网络状态变化
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(mNetReceiver, mFilter);
        mNetWorkChangReceiverCache.put(key, mNetReceiver);
    }

    public static void unRegisterReceiver(Context context) {
        int key = context.hashCode();
        // Returns quietly when nothing was registered for this context.
        if (!mNetWorkChangReceiverCache.containsKey(key)) return;
        NetWorkChangReceiver receiver = mNetWorkChangReceiverCache.get(key);
        context.unregisterReceiver(receiver);
        mNetWorkChangReceiverCache.remove(key);
    }

}
