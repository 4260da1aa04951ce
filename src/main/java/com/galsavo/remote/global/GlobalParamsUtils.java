/*
 * Reads and writes the private endpoint and RDP-logon fields of GlobalParams through reflection,
 * and opens the data socket from them. Every accessor goes through getField, which looks a field
 * up by name and makes it accessible. Any failure is printed and swallowed, so getters fall back
 * to false, null or 0, and setters leave the value as it was. getDataSocket reads the address and
 * data port when it is called, so setGlobalIP and setGlobalDataPort must run before it to take
 * effect.
 */
package com.galsavo.remote.global;

import com.galsavo.remote.utils.LogUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 全局使用参数设置取得类
 *
 */
public class GlobalParamsUtils {

    /**
     * 全局获取数据端口连接
     */
    public static Socket getDataSocket() {
        // Opens a blocking TCP connection to the current address and data port. On an unknown host
        // or any I/O error it logs and returns null, so callers must check the result.
        Socket socket = null;
        try {
            LogUtil.e("fantacy", "gateway(1), ip:" + getGlobalIP() + ", port:" + getGlobalDataPort());
            socket = new Socket(getGlobalIP(), getGlobalDataPort());
            LogUtil.e("GlobalSocket","正常获取");
            return socket;
        } catch (UnknownHostException e) {
            LogUtil.e("GlobalSocket","未知主机异常");
            e.printStackTrace();
            return socket;
        } catch (IOException e) {
            LogUtil.e("GlobalSocket","IO异常");
            e.printStackTrace();
            return socket;
        }
    }

    /**
     * 全局获取属性值RDPLogon
     */
    public static boolean isRDPLogon() {
        boolean isRDPLogon = false;
        try {
            isRDPLogon = getField("IS_RDP_LOGON").getBoolean(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRDPLogon;
    }

    /**
     * 全局设置属性值RDPLogon
     */
    public static void setIsRDPLogon(boolean isLogon) {
        try {
            getField("IS_RDP_LOGON").set(null, isLogon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取IP地址
     */
    public static String getGlobalIP() {
        String globalIP = null;
        try {
            // If the field holds null, toString throws; the catch swallows it and the method
            // returns null.
            globalIP = getField("IPADDRESS").get(null).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return globalIP;
    }

    public static void setGlobalIP(String ip) {
        try {
            getField("IPADDRESS").set(null, ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取数据端口号
     */
    public static int getGlobalDataPort() {
        int port = 0;
        try {
            port = getField("DATA_PORT").getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return port;
    }

    public static void setGlobalDataPort(int port) {
        try {
            getField("DATA_PORT").setInt(null, port);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取登录端口号
     */
    public static int getGlobalLogonPort() {
        int port = 0;
        try {
            port = getField("LOGON_PORT").getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return port;
    }

    public static void setGlobalLogonPort(int port) {
        try {
            getField("LOGON_PORT").setInt(null, port);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取字段的反射（包括私有字段）
    public static Field getField(String fieldName) {
        try {
            Field field = GlobalParams.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // An unknown name ends here with null. The caller then calls a method on that null inside
        // its own try, and its catch turns the error into the getter's default value.
        return null;
    }

}
