/*
 * Shared protocol numbers: command codes sent to the server, result codes for each connection
 * step, a separate set of VPN result codes, user-facing error messages in Chinese, and class
 * tokens that choose the app-list bean and the verifier implementation. Every int code here has a
 * distinct value, so they can all be case labels in one switch.
 */
package com.galsavo.remote.utils.net;

import com.galsavo.remote.verify.bean.NewAppList;

public class ConnConstantValue {
    /**
     * Not final, so the VPN port can be reassigned at runtime and later readers see the new value.
     */
    public static int VPN_PORT = 4433;
    public static final int STATE_OK = 0;
    public static final int INVALID_VALUE = 0xffffbbbc;
    public static final int COMMAND_CONNECT = 0x17000000;
    /**
     * Logout is 0x1704 and the app list is 0x1705, so the declaration order here does not follow
     * the numbers.
     */
    public static final int COMMAND_LOGIN = 0x00001701;
    public static final int COMMAND_REQUEST_CODE = 0x00001702;
    public static final int COMMAND_SUBMIT_CODE = 0x00001703;
    public static final int COMMAND_GETAPPLIST = 0x00001705;
    public static final int COMMAND_LOGOUT = 0x00001704;

    /**
     * Result codes in the 0x000106xx block, reported for the connection, login, check-code,
     * app-list and logout steps.
     */
    public static final int SERVER_SMS_ENABLE = 0x00010600;
    public static final int REQUESTCODE_SUCCESS = 0x00010601;
    public static final int REQUESTCODE_FAILED = 0x00010602;
    public static final int CODE_CHECK_SUCCESS = 0x00010603;
    public static final int CODE_CHECK_FAILED = 0x00010604;
    public static final int SEND_REQUEST = 0x00010605;
    public static final int USER_PASSWORD_FAILED = 0x00010606;
    public static final int APPLIST_SUCCESS = 0x0001060b;
    public static final int APPLIST_FAILED = 0x0001060c;
    public static final int CONNECT_SUCCESS = 0x00010607;
    public static final int CONNECT_FAILED = 0x00010608;
    public static final int LOGIN_SUCCESS = 0x00010609;
    public static final int LOGIN_FAILED = 0x0001060a;
    public static final int LOGOUT_SUCCESS = 0x0001060d;
    public static final int LOGOUT_FAILED = 0x0001060e;


    /**
     * These two strings are mutable statics and can be overwritten at runtime.
     */
    public static String RDP_USER = "i";
    public static String RDP_PSW = "a";

    public static final int VPN_LOGIN_SUCCESS = 0x00010000;
    public static final int VPN_LOGIN_FAILED = 0x00010001;
    public static final int VPN_APPLIST_SUCCESS = 0x00010100;
    public static final int VPN_APPLIST_FAILED = 0x00010101;
    public static final int VPN_ICON_SUCCESS = 0x00010400;
    public static final int VPN_ICON_FAILED = 0x00010401;
    public static final int VPN_TUNNEL_SUCCESS = 0x00010200;
    public static final int VPN_TUNNEL_FAILED = 0x00010201;
    /**
     * The messages, in order, say: server connection failed, check the server IP and port; the app
     * list cannot be fetched, retry or contact the administrator; reconnection failed; the account
     * is already online, do not log in again; the remote login account or password is wrong,
     * contact the administrator. Only the first is not final.
     */
    public static String CONN_ERROR_CODE_128 = "服务器连接失败，请确认一下服务器的IP和端口";
    public static final String CONN_ERROR_CODE_256 = "无法获取应用列表，请重试或联系管理员";
    public static final String CONN_ERROR_CODE_512 = "断线重连失败";
    public static final String CONN_ERROR_CODE_M5 = "您的账号已经在线，请不要重复登录";
    public static final String CONN_ERROR_CODE_M6 = "远程登录账号或密码错误，请联系管理员";
    public static final int SERVER_USER_CONNECTED = 0x00010610;

    public static final int NETWORK_ACTIVE = 0x00010700;
    public static final int NETWORK_INACTIVE = 0x00010701;

    public static final int CONNECT_V_USER_COMPLETE = 0x00010617;

    public static final int NOT_SUPPORT_SMS = 0x0001060f;

    public static final int VERIFY_EXCEPTION = 0x0011260d;

    public static final Class<?> APP_LIST_BEAN_CLASS = NewAppList.class;
    /**
     * Typed as a subclass of BaseVerifyUtil, so only a verifier that extends that base compiles
     * here.
     */
    public static final Class<? extends BaseVerifyUtil> VERIFY_UTIL_CLASS = NewVerifyUtil.class;
    public static final int CHECKCODE_ENABLE = 3;

}
