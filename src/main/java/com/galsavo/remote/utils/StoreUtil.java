/*
 * Saves the selected index and gallery size in one SharedPreferences file, and loads the theme
 * images as bitmaps.
 */
package com.galsavo.remote.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galsavo.remote.constans.Constans;

import java.util.ArrayList;

public class StoreUtil implements Constans{

    private Context context;


    public static SharedPreferences spf;    //存储类

    /**
     * The preferences object is cached in a static field on the first call, so later calls reuse
     * it whichever activity they pass.
     */
    public static SharedPreferences getInstance(Activity activity){
        if(spf == null){
            spf = activity.getSharedPreferences("StoreIndex", Context.MODE_PRIVATE);
        }
        return spf;
    }

    /**
     * 存储选中的
     * */
    public static int storeIndex(Activity activity,int selectIndex){
        SharedPreferences.Editor editor =  getInstance(activity).edit();
        editor.putInt("selectIndex",selectIndex);
        // commit writes synchronously on the calling thread, and the stored value is returned
        // unchanged.
        editor.commit();
        return selectIndex;
    }
    /**
     * 存储Gallery的大小
     * */
    public static int storeGallerySize(Activity activity,int gallerySize){
        SharedPreferences.Editor editor =  getInstance(activity).edit();
        editor.putInt("gallerySize",gallerySize);
        editor.commit();
        return gallerySize;
    }
    /**
     * 获取里图片数据
     * */
    public static ArrayList<Bitmap> getGalleryList(Activity activity){
        ArrayList<Bitmap> album = new ArrayList<>();
        // themeImg comes from the implemented Constans interface, and each resource is decoded
        // into a full bitmap in array order.
        for(int i = 0;i < StoreUtil.themeImg.length;i++){
            album.add(BitmapFactory.decodeResource(activity.getResources(), StoreUtil.themeImg[i]));

        }
        SharedPreferences.Editor editor =  getInstance(activity).edit();
        return album;
    }
}
