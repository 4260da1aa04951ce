/*
 * Relays Android Wi-Fi state and connectivity broadcasts to a listener callback. Each
 * registerReceiver call creates and registers one receiver for both actions and records it in
 * three static maps shared by all instances: receiver and context keyed by the listener's hash
 * code, and a list of receivers keyed by the context's hash code. unRegisterReceiver drops that
 * whole list, unregisters each receiver and clears its listener-keyed entries, so it needs the
 * same context used to register.
 */
package com.renvozo.android_zxinglibrary.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class NetWorkChangReceiver extends BroadcastReceiver {


    /**
     * Keyed by listener.hashCode(), so a later registration whose listener has an equal hash code
     * replaces the earlier entry.
     */
    public static ConcurrentHashMap<Integer, NetWorkChangReceiver> receivers = new ConcurrentHashMap<>();


    public static ConcurrentHashMap<Integer, Context> contexts = new ConcurrentHashMap<>();


    /**
     * Each list holds every receiver registered through one context, in registration order.
     */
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
            // A broadcast without NetworkInfo never reaches the listener.
            if (networkInfo != null) {
                networkType = networkInfo.getType();
                // Network types other than Wi-Fi and mobile return without notifying.
                if (networkType != ConnectivityManager.TYPE_WIFI && networkType != ConnectivityManager.TYPE_MOBILE) {
                    return;
                }
                // True only when the state is CONNECTED and the network is available; a CONNECTING
                // network reports false.
                networkAvailable = (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable());
                if (listener != null) {
                    listener.onNetworkChanged(networkType, networkAvailable);
                }
            }
        }
    }

    /**
     * Registers a receiver for the context that calls the listener on connectivity changes.
     */
    public static void registerReceiver(Context context, NetworkChangeListener listener) {
        NetWorkChangReceiver receiver = new NetWorkChangReceiver();
        receiver.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
        receivers.put(listener.hashCode(), receiver);
        contexts.put(listener.hashCode(), context);
        receiverGroups.computeIfAbsent(context.hashCode(), k -> new ArrayList<>()).add(receiver);
    }

    /**
     * Unregisters every receiver registered for the context.
     */
    public static void unRegisterReceiver(Context context) {
        // Removing the list before unregistering means a repeat call for the same context finds
        // null and returns.
        List<NetWorkChangReceiver> group = receiverGroups.remove(context.hashCode());
        if (group == null) {
            return;
        }
        for (NetWorkChangReceiver receiver : group) {
            context.unregisterReceiver(receiver);
            receivers.remove(receiver.listener.hashCode());
            contexts.remove(receiver.listener.hashCode());
        }
    }

    public interface NetworkChangeListener {
        /**
         * networkType is TYPE_WIFI or TYPE_MOBILE.
         */
        void onNetworkChanged(int networkType, boolean connect);
    }
}
