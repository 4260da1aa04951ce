/*
 * Reports whether the screen has a notch and how tall it is. hasNotchInScreen first asks the
 * platform DisplayCutout API through getDisplayCutout, and only when that gives null does it fall
 * back to a maker-specific probe chosen by the code from getDeviceManufacturer. getNotchHeight
 * uses that same code alone and returns a fixed 80, a 32dp conversion, a value read by reflection
 * or a framework dimension, all in pixels. The maker probes reach hidden or vendor classes through
 * reflection or system features, and they turn failures into false or 0. No state is shared, and
 * each call works again from Build and the given context.
 */
package com.galsavo.remote.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *
 * 获取刘海屏手机的匹配解决方案
 *
 * OPPO 的手机：
 * 1. Build.MANUFACTURER 获取厂商为 OPPO
 * 2. 通过系统特性判断是否有刘海屏
 * 3. 刘海屏的高度固定为80px
 *
 * VIVO 的手机：
 * 1. 通过 FtFeature 的返回值判断是否有刘海屏
 * 2. 刘海屏高度是 32dp
 *
 * 华为手机：
 * 1. Build.MANUFACTURER 获取厂商为HUAWEI
 * 2. 通过 HwNotchSizeUtil 判断是否有刘海屏
 * 3. 通过 HwNotchSizeUtil 获取刘海屏宽高
 *
 * 小米手机：
 * 1. 通过 ro.miui.notch 属性判断是否有刘海屏
 * 2. 通过 notch_height 获取刘海屏高度
 *
 */

public final class NotchScreenUtil {

    /**
     * vivo有刘海屏幕属性
     */
    public static final int NOTCH_IN_SCREEN_VIVO = 0x00000020;
    /**
     * vivo圆角屏幕属性
     */
    public static final int ROUNDED_IN_SCREEN_VIVO = 0x00000008;

    /**
     * OPPO的手机厂商
     */
    private static final int DEVICE_BRAND_OPPO = 0x0001;
    /**
     * 华为的手机厂商
     */
    private static final int DEVICE_BRAND_HUAWEI = 0x0002;
    /**
     * VIVO的手机厂商
     */
    private static final int DEVICE_BRAND_VIVO = 0x0003;

    /**
     * 小米的手机厂商
     */
    private static final int DEVICE_BRAND_XIAOMI = 0x0004;

    /**
     * 判断是否是刘海屏方法入口
     * @param activity 需要检测的Activity
     * @return 是否是刘海屏手机
     */
    public static boolean hasNotchInScreen(Activity activity){
        //判断Android官方的api获取是否有刘海屏
        if(getDisplayCutout(activity) != null){
            // Any non-null cutout settles the answer. Below API 28, or before the decor view is
            // attached, getDisplayCutout gives null and the maker probes below decide instead.
            return true;
        }else{
            //获取当前手机厂商判断是否有刘海屏，若有刘海屏返回true
            switch (getDeviceManufacturer()){
                // getDeviceManufacturer returns code 0 for any maker whose name matches none of
                // the four tokens, and that code reaches default and reports no notch.
                case DEVICE_BRAND_OPPO:
                    return hasNotchInScreenAtOppo(activity);
                case DEVICE_BRAND_HUAWEI:
                    return hasNotchInScreenAtHuawei(activity);
                case DEVICE_BRAND_VIVO:
                    return hasNotchInScreenAtVivo(activity);
                case DEVICE_BRAND_XIAOMI:
                    return hasNotchInScreenAtXiaomi(activity);
                default:
                    return false;
            }
        }
    }

    /**
     * 获取刘海屏高度入口
     * @param context 上下文
     * @return 返回刘海屏的高度，没有则为0
     */
    public static float getNotchHeight(Context context){
        // No notch check is done here: the value depends only on the maker code, so a code 1
        // device gets 80 even when it has no notch. Each branch returns whole pixels, widened to
        // float.
        switch (getDeviceManufacturer()){
            case DEVICE_BRAND_OPPO:
                return getNotchSizeAtOppo();
            case DEVICE_BRAND_HUAWEI:
                return getNotchSizeAtHuawei(context);
            case DEVICE_BRAND_VIVO:
                return getNotchSizeAtVivo(context);
            case DEVICE_BRAND_XIAOMI:
                return getNotchSizeAtXiaomi(context);
            default:
                return 0;
        }
    }

    /**
     * 判断是否为Android9.0以上的设备（如果当前设备为Android9.0以上的设备，会调用官方Api判断是否有刘海屏）
     *
     * @param activity 需要判断的Activity
     * @return 刘海屏属性，无刘海屏则为null
     */
    public static DisplayCutout getDisplayCutout(Activity activity){
        //定义刘海屏属性变量
        DisplayCutout displayCutout = null;
        View decorView = activity.getWindow().getDecorView();
        //判断是否是Android P版本以上，以及DecorView是否为null
        if(decorView != null && Build.VERSION.SDK_INT >= 28){
            // getRootWindowInsets stays null until the decor view is attached to a window. A call
            // made before attachment, such as in onCreate, therefore returns null even on a
            // notched screen.
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            //判断窗口是否为null
            if(windowInsets != null){
                // The platform gives a null cutout when the display has none, so a null result
                // also means no notch.
                displayCutout = windowInsets.getDisplayCutout();
            }
        }
        return displayCutout;
    }


    //判断OPPO是否有刘海屏
    public static boolean hasNotchInScreenAtOppo(Context context) {
        // This is true only when the system declares this feature name. Devices that do not
        // declare it give false without any exception.
        boolean ret = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        Log.d("NotchScreenUtil", "this OPPO device has notch in screen？" + ret);
        return ret;
    }

    /**
     * 获取OPPO的刘海屏高度，固定为80
     * @return 刘海屏高度
     */

    public static int getNotchSizeAtOppo(){
        // This fixed pixel count ignores screen density, and it is returned even when no notch was
        // detected.
        return 80;
    }

    /**
     * 判断 VIVO 是否有刘海屏
     * @param context Context实例，这里需要利用反射机制获取
     * @return true:VIVO是刘海屏手机，false:VIVO不是刘海屏手机
     */
    public static boolean hasNotchInScreenAtVivo(Context context){
        boolean ret = false;
        try{
            ClassLoader classLoader = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class FtFeature = classLoader.loadClass("com.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            // invoke gets the Class object as its receiver, which reflection ignores for a static
            // method. If isFeatureSupport were an instance method, the call would throw and the
            // catch would leave ret false.
            ret = (boolean) get.invoke(FtFeature, NOTCH_IN_SCREEN_VIVO);
            Log.d("NotchScreenUtil", "this VIVO device has notch in screen？" + ret);
        }catch (ClassNotFoundException e) {
            Log.e("NotchScreenUtil", "hasNotchInScreen ClassNotFoundException", e);
        } catch (NoSuchMethodException e) {
            Log.e("NotchScreenUtil", "hasNotchInScreen NoSuchMethodException", e);
        } catch (Exception e) {
            Log.e("NotchScreenUtil", "hasNotchInScreen Exception", e);
        }
        return ret;
    }

    /**
     * 获取VIVO的刘海屏高度，固定为32dp
     */
    public static int getNotchSizeAtVivo(Context context){
        // The value goes through dp2px, e.g. 32dp at density 3.0 gives 96 px.
        return  dp2px(context, 32);
    }

    /**
     * 判断huawei是否有刘海屏
     */
    public static boolean hasNotchInScreenAtHuawei(Context context) {
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // Failures of any kind fall into the empty catch, so the method returns false without
            // logging.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
        }
        return ret;
    }
    /**
     * 获取Huawei的刘海屏大小
     * @param context 上下文
     * @return 刘海屏高度
     */
    public static int getNotchSizeAtHuawei(Context context){
        // The array starts as {0, 0}, so a failed lookup still yields 0. Element 1 of the returned
        // array is taken as the height.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader classLoader = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            if (e instanceof ClassNotFoundException) {
                Log.e("NotchScreenUtil", "getNotchSize ClassNotFoundException");
            } else if (e instanceof NoSuchMethodException) {
                Log.e("NotchScreenUtil", "getNotchSize NoSuchMethodException");
            }else {
                Log.e("NotchScreenUtil", "getNotchSize Exception");
            }
        }
        return  ret[1];
    }



    /**
     * 判断小米是否有刘海屏（根据 ro.miui.notch 属性判断）
     */
    public static boolean hasNotchInScreenAtXiaomi(Activity activity) {
        int ret = 0;
        try{
            ClassLoader classLoader = activity.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = classLoader.loadClass("android.os.SystemProperties");
            //参数类型
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = int.class;
            Method get = SystemProperties.getMethod("getInt", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = "ro.miui.notch";
            valueArgs[1] = 0;
            // The property is read with a default of 0, so an absent property gives 0, and only a
            // value of exactly 1 counts as a notch.
            ret = (Integer) get.invoke(SystemProperties, valueArgs);
        }catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return ret == 1;
    }

    /**
     * 获取小米的刘海屏大小，通过dimen 获取
     * @param context 上下文
     * @return 刘海屏高度
     */
    public static int getNotchSizeAtXiaomi(Context context) {
        int ret =0;
        // On API 17 and above, the height is read only when the force_black global setting is
        // exactly 1; any other value, or no setting at all (default 0), returns 0. Below API 17
        // the setting is not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && Settings.Global.getInt(context.getContentResolver(), "force_black", 0) != 1) {
            return ret;
        }
        // getIdentifier returns 0 when the framework has no notch_height dimen, which leaves the
        // result at 0.
        int resId = context.getResources().getIdentifier("notch_height", "dimen", "android");
        if (resId > 0) {
            ret = context.getResources().getDimensionPixelSize(resId);
        }
        return ret;
    }

    /**
     * 获取状态栏的高度
     * @param context 上下文
     * @return 状态栏高度，没有则为0
     */
    public static int getStatusBarHeightAtXiaomi(Context context) {
        // This reads the framework's status_bar_height dimension on whatever device runs it. A
        // missing resource gives id 0 and height 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /**
     * dp转px
     * @param context
     * @param value
     * @return
     */
    private static int dp2px(Context context, final int value) {
        // applyDimension multiplies by the display density and the cast truncates. For example,
        // 32dp at density 2.625 gives 84.0, so 84, and at 2.75 it gives 88.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());

    }


    /**
     * 获取设备的厂商，注意厂商只有几个才有刘海屏
     * @return 0---默认状态(没有此厂商) 1---OPPO 2---HUAWEI 3---VIVO 4---小米
     */
    public static int getDeviceManufacturer(){
        //0.获取厂商，注意的是需要全大写，不然会判断不出来。
        String manufacturer = Build.MANUFACTURER.trim().toUpperCase();
        // Tokens are tested in this order and the first substring match wins, so a name containing
        // two of them maps to the earlier branch. Names with no match give 0.
        if(manufacturer.contains("HUAWEI")) {//1.判断是不是华为
            Log.d("device brand", "HUAWEI");
            return DEVICE_BRAND_HUAWEI;
        }else if(manufacturer.contains("OPPO")) {//2.判断是不是OPPO
            Log.d("device brand", "OPPO");
            return DEVICE_BRAND_OPPO;
        }else if(manufacturer.contains("VIVO")){//3.判断是不是VIVO
            Log.d("device brand", "VIVO");
            return DEVICE_BRAND_VIVO;
        }else if(manufacturer.contains("XIAOMI")){
            return DEVICE_BRAND_XIAOMI;
        }else//其他厂商返回0
            return 0;
    }

}
