package com.renvozo.android_zxinglibrary.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class NetWorkChangReceiver extends BroadcastReceiver {


    public static ConcurrentHashMap<Integer, NetWorkChangReceiver> receivers = new ConcurrentHashMap<>();


    public static ConcurrentHashMap<Integer, Context> contexts = new ConcurrentHashMap<>();


    public static ConcurrentHashMap<Integer, List<NetWorkChangReceiver>> receiverGroups = new ConcurrentHashMap<>();


    public NetWorkChangReceiver.NetworkChangeListener listener;


    @Override
    public void onReceive(Context context, Intent intent) {
        // wifi网络状态发生变化
        if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction())) {
            intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
        }
        // 网络连接状态发生变化
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            boolean networkAvailable = false;
            int networkType = ConnectivityManager.TYPE_MOBILE;
            // With no NetworkInfo extra the broadcast is dropped and the listener is not called.
            if (networkInfo != null) {
                networkType = networkInfo.getType();
                // Only Wi-Fi and mobile changes reach the listener; any other network type ends
                // here.
                if (networkType != ConnectivityManager.TYPE_WIFI && networkType != ConnectivityManager.TYPE_MOBILE) {
                    return;
                }
                // True only when the state is CONNECTED and the network reports itself available;
                // a connecting or suspended network gives false.
                networkAvailable = (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable());
                if (listener != null) {
                    listener.onNetworkChanged(networkType, networkAvailable);
                }
            }
        }
    }

    /**
     * Gets TYPE_WIFI or TYPE_MOBILE and whether that network is usable.
     */
    public interface NetworkChangeListener {
        void onNetworkChanged(int networkType, boolean connect);
    }
}
