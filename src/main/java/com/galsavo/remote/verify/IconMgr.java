/*
 * Tracks which icon files exist in the app's private files directory and downloads missing ones.
 * getInstance creates or refreshes the shared instance, recording for each given name whether its
 * file exists and keeping the context that writeIcon needs. writeIcon rejects names resolving
 * outside that directory, fetches the bytes through NormalConnector over the supplied streams and
 * writes them to the file.
 */
package com.galsavo.remote.verify;

import android.content.Context;

import com.galsavo.remote.utils.net.NormalConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IconMgr {
    /**
     * Entries are added or overwritten but never removed, so names from earlier calls remain.
     */
    public Map<String, Boolean> iconInfoMap = new HashMap<>();

    public static IconMgr instance;

    private Context context;
    public IconMgr(Set<String> iconFileNameList,Context context) {
        initInfo(iconFileNameList, context);
    }

    public static IconMgr getInstance(Set<String> iconFileNameList,Context context) {
        if (instance == null) {
            instance = new IconMgr(iconFileNameList,context);
        }else{
            instance.initInfo(iconFileNameList, context);
        }
        // Assigned after initInfo, so each call's context replaces the one writeIcon later uses.
        instance.context = context;
        return instance;
    }


    public class IEMInfo {
        public IEMInfo(){

        }

        public IEMInfo(String iconName, boolean isExist) {
            this.iconName = iconName;
            this.isExist = isExist;
        }

        private String iconName;
        private boolean isExist;

        public String getIconName() {
            return iconName;
        }

        public void setIconName(String iconName) {
            this.iconName = iconName;
        }

        public boolean isExist() {
            return isExist;
        }

        public void setExist(boolean exist) {
            isExist = exist;
        }
    }
    public void writeIcon(String fileName, OutputStream toReq, InputStream fromResp) {
        File iconFileDir = context.getFilesDir();
        if (!iconFileDir.exists()) {
            iconFileDir.mkdir();
        }
        File saveIconFile = new File(context.getFilesDir(), fileName);
        // A name such as ../x resolves outside the files directory and returns before any request
        // is sent.
        if (!isInsideDir(iconFileDir, saveIconFile)) {
            return;
        }

        //发送图标下载请求
        byte[] buff = new NormalConnector().getBitmapBytes(fileName, toReq, fromResp);

        // A write failure is only printed, and iconInfoMap is not updated here either way.
        try {
            FileOutputStream fos = new FileOutputStream(saveIconFile);
            fos.write(buff);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initInfo(Set<String> iconFileNameList,Context context) {
        for (String name : iconFileNameList) {
            iconInfoMap.put(name, isIconExists(name,context));
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator keeps a sibling like files2 from matching the files prefix,
            // and the directory itself from counting as inside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isIconExists(String name, Context context) {

        File file = new File(context.getFilesDir(), name);
        return file.exists();
    }
}
