/*
 * Returns the configured screen size as scale factors against a 720 by 1280 base; a width of 1080
 * gives 1.5, as does a height of 1920.
 */
package com.galsavo.remote.utils;

import com.galsavo.remote.model.SettingInfo;

public class RDPZoomUtils {

    /**
     * 获取RDP画面的宽度放大比例（以720为基准）
     * @return
     */
    public static float getWidthZoom(){
        return (float) SettingInfo.getInstance().getScreenWidth() / 720;
    }

    /**
     * 获取RDP画面的高度放大比例（以1280为基准）
     * @return
     */
    public static float getHeightZoom(){
        return SettingInfo.getInstance().getHeight() / (float) 1280;
    }
}
