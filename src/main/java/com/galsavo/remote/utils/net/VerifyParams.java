/*
 * Turns the untyped entries in appList into typed lists by casting each entry to the bean class
 * the caller names. The caller picks the class with a class token, and each entry becomes a
 * ServerApp or is returned as is. Every getter builds a new list from appList on each call.
 */
package com.galsavo.remote.utils.net;

import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.verify.bean.NewAppList;
import com.galsavo.remote.verify.bean.VPNAppList;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds process-wide login and session state in static fields. The per-session values live on the
 * single instance from getInstance.
 */
public class VerifyParams {
    /**
     * Entries are stored as Object, so every getter casts each one. A getter called for a bean
     * class the list does not hold throws ClassCastException on the first entry.
     */
    public static List<Object> appList = new ArrayList<Object>();

    public static int ConnectStatus = 0;
    public static Socket socket = null;
    public static boolean enableFinishLoginActivity = false;
    public static boolean isServiceExists = false;
    public static int LOGIN_JO_STATUS = 0x0080;
    public static String startAppPath = "";
    public static int csport = 0;
    public static String csserver = "";
    public static String appserver = "";
    public static String smscode = "";
    public static String domain = "";
    public static String sysusr = "";
    public static String syspwd = "";
    public static short ktpport = 0;
    public static short epport = 0;
    public static String kiscldusr = "";

    public static VerifyParams instance = null;

    public String sessionId = "";
    public String MapId = "";
    public String RDPIP = "";
    public String username = "";
    public String password = "";

    public static VerifyParams getInstance() {
        // Creates the instance on the first call and returns that same object on later calls.
        return instance == null ? instance = new VerifyParams() : instance;
    }

    public static List<ServerApp> getVPNAppList() {
        List<ServerApp> serverApps = new ArrayList<ServerApp>();
        for (Object appObj : VerifyParams.appList) {
            VPNAppList vPNAppList = (VPNAppList) appObj;
            // The name, path and directory go to the constructor, while the icon and parameter are
            // set afterwards.
            ServerApp serverApp = new ServerApp(vPNAppList.getAppname(), vPNAppList.getPath(), vPNAppList.getDir());
            serverApp.setIconPath(vPNAppList.getIcon());
            serverApp.setParameter(vPNAppList.getParameter());
            serverApps.add(serverApp);
        }
        return serverApps;
    }

    public static List<VPNAppList> getVpnApps() {
        // A new list is returned, so adding to or removing from it leaves appList unchanged,
        // though its elements are the same objects.
        List<VPNAppList> vpnAppList = new ArrayList<VPNAppList>();
        for (Object appObj : VerifyParams.appList) {
            VPNAppList vPNAppList = (VPNAppList) appObj;
            vpnAppList.add(vPNAppList);
        }
        return vpnAppList;
    }

    public static <T> List<ServerApp> getAppList(Class<T> basicClass) {
        List<ServerApp> serverApps = new ArrayList<ServerApp>();

        // Classes are matched by identity, so a subclass token falls through to the empty list.
        if (basicClass == VPNAppList.class) {
            return getVPNAppList();

        } else if (basicClass == NewAppList.class) {
            for (Object appObj : VerifyParams.appList) {
                NewAppList newAppList = (NewAppList) appObj;
                // NewAppList has no directory here, so an empty string is passed and the group
                // name fills the fourth argument.
                ServerApp serverApp = new ServerApp(newAppList.getAppName(), newAppList.getAppPath(), "",
                        newAppList.getAppGroupName());
                serverApp.setIconPath(newAppList.getAppIconPath());
                serverApp.setParameter(newAppList.getAppParam());
                serverApps.add(serverApp);
            }
        } else {
            return serverApps;
        }

        return serverApps;
    }

}
