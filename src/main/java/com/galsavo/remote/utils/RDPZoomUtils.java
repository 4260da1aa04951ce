package com.galsavo.remote.utils;

import com.galsavo.remote.model.SettingInfo;

public class RDPZoomUtils {

    /**
     * 获取RDP画面的宽度放大比例（以720为基准）
     * @return
     */
    public static float getWidthZoom(){
        float tmpWidth = (float) SettingInfo.getInstance().getScreenWidth() / (float) 720;


        return tmpWidth;
    }

    /**
     * 获取RDP画面的高度放大比例（以1280为基准）
     * @return
     */
    public static float getHeightZoom(){
        float tmpHeight = SettingInfo.getInstance().getHeight() / (float) 1280;
        return tmpHeight;
    }
}
