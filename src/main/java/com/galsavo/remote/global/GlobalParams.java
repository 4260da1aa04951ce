/*
 * Holds process-wide mutable state in static fields: connection endpoints, the screen size the
 * server expects, landscape layout thresholds, login and update flags, and cached bitmaps. Outside
 * this class, the private endpoint fields are read and written only through reflection in
 * GlobalParamsUtils. LoginIP copies the address reference once, when the class initialises, so
 * later address changes do not reach it.
 */
package com.galsavo.remote.global;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galsavo.remote.constans.ConstValue;
import com.galsavo.remote.constans.Constans;

import java.util.ArrayList;

/**
 * 全局使用参数类
 *
 */
public class GlobalParams implements Constans {

    // 信令端口
    private static int LOGON_PORT = 5000;

    // 信令IP 通信地址
    private static String IPADDRESS = "192.168.1.55";

    // 数据端口
    private static int DATA_PORT = 5000;

    // 登录IP
    public static String LoginIP = IPADDRESS;

    // 云端服务器地址（设置项 gateway.server，默认 192.168.0.1）
    public static String GATEWAY_SERVER = System.getProperty("gateway.server", "192.168.0.1");

    // 服务器收到的长
    public static float serverReceiveW = 720.0F;

    // 服务器收到的宽
    public static float serverReceiveH = 1280.0F;

    // 等待横屏情况下，点击事件点 小于这个距离弹出上滑布局
    public static int LANDSCAPE_DISTANCE_UP = 360;

    // 等待横屏情况下，点击事件点 小于这个距离隐藏上滑布局
    public static float LANDSCAPE_KEY_HEIGHT = 0.7F;

    // 是否重新连接
    public static boolean IS_RECONNECTION = false;

    // RDPLogon
    public static boolean IS_RDP_LOGON = false;

    // 皮肤列表
    public static ArrayList<Bitmap> SKIN_LIST = new ArrayList<Bitmap>();
    public static ArrayList<Bitmap> galleryData = new ArrayList<Bitmap>();
    public static String GotVersion = "";
    public static boolean needUpdate = false;
    public static boolean isChecked = false;

    public static ArrayList<Bitmap> getGalleryData(Activity context) {
        // Decodes every themeImg resource on the first call only, while the cache is still empty.
        // Later calls return the same list and ignore the context passed in.
        if (galleryData.size() == 0) {
            for (int i = 0; i < Constans.themeImg.length; ++i)
                GlobalParams.galleryData.add(BitmapFactory.decodeResource(
                        context.getResources(), Constans.themeImg[i]));
        }
        return GlobalParams.galleryData;
    }

    public static String sessionId = "";

    public static int LoginInfoLegal = 0;

    public static String ExtraStatus = "Running";
    public static int TMPState = ConstValue.TMPSTATE_UNLOGIN;
}
