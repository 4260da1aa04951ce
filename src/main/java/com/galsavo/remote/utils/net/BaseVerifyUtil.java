/*
 * Abstract base for the server client. It keeps the target IP and port and declares the protocol
 * steps that subclasses implement: connect, login with or without a UI Handler, check-code request
 * and submission, app list, logout, tunnel socket, icon drawing, reconnect and heartbeat.
 * ConnConstantValue.VERIFY_UTIL_CLASS names the subclass in use.
 */
package com.galsavo.remote.utils.net;

import android.content.Context;
import android.os.Handler;

import com.galsavo.remote.utils.LogUtil;

import java.net.Socket;
import java.util.List;

public abstract class BaseVerifyUtil {

    protected String IP;
    protected int port;

    /**
     * Leaves IP null and port 0 until setIp and setPort are called.
     */
    public BaseVerifyUtil() {
    }

    public BaseVerifyUtil(String ip, int port) {
        IP = ip;
        this.port = port;
        LogUtil.e("fantacy", "fantacy|BaseVerifyUtil, IP:" + IP + ", port:" + port);
    }

    public String getIp() {
        return IP;
    }

    public int getPort() {
        return port;
    }

    public void setIp(String ip) {
        IP = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public abstract int connect(String connected_ip, int connected_port);
    public abstract int login(String usr, String psw);
    public abstract int login(String usr, String psw, Handler uiHandler);
    public abstract int submitCheckCode(String code);
    public abstract int requestCode();
    /**
     * The class token tells the implementation which bean type to build for each list element,
     * such as ConnConstantValue.APP_LIST_BEAN_CLASS.
     */
    public abstract <T> List<T> getAppList(Class<T> clazz);
    public abstract boolean logout(String usr);
    public abstract void logoffuser();
    public abstract Socket createTunnel();
    public abstract void drawIcon(Context context);
    public abstract int reconnect();
    public abstract void heartbeat();

}
