/*
 * Keeps an ordered list of server icon paths, each flagged by whether its file already exists in
 * app-private storage, and fetches them one at a time. AppManager.parse feeds paths through
 * addFilePath; getFirstNotExistFilePath gives the GBK path to request next, and writeFile stores
 * the reply under that same entry's file name and marks it present. Requests and replies must
 * alternate in that order so each reply lands on the right entry.
 */
package com.galsavo.remote.verify;

import android.content.Context;
import android.util.Log;

import com.galsavo.remote.App;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class IconsManage {
    private final static String TAG = "IconsManage";

    private final static IconsManage single = new IconsManage();

    private IconsManage() {
    }

    public static IconsManage getInstance() {
        return single;
    }

    /**
     * addInfo merges entries with the same path; nothing is ever removed.
     */
    ArrayList<Info> m_IconList = new ArrayList<Info>();

    public class Info {
        String path;
        boolean isExists;
    }

    public boolean writeFile(byte[] buffer) throws IOException {
        Log.v(TAG, "write app icon to disk");
        // 将第一个尚不存在的图标写入磁盘
        for (Info i : m_IconList) {

            if (i.isExists)
                continue;

            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            dis.skip(2);
            int packlen = Short.reverseBytes(dis.readShort());
            dis.close();

            FileOutputStream fos = App.getInstance().openFileOutput(getName(i.path), Context.MODE_PRIVATE);
            OutputStream bos = new BufferedOutputStream(fos);
            // The payload starts at offset 9 and packlen counts the whole packet, so e.g. packlen
            // 1033 writes 1024 bytes.
            bos.write(buffer, 9, packlen - 9);
            bos.flush();
            bos.close();


            i.isExists = true;
            break;
        }

        return true;
    }

    public void addInfo(String path, boolean isExists) {
        for (Info i : m_IconList) {
            if (i.path.equals(path)) {
                i.path = path;
                i.isExists = isExists;
                return;
            }
        }

        Info i = new Info();
        i.path = path;
        i.isExists = isExists;

        m_IconList.add(i);
    }

    public byte[] getFirstNotExistFilePath() {
        for (Info i : m_IconList) {
            if (i.isExists)
                continue;

            try {
                // Only the first missing entry is considered; if GBK is unsupported, null is
                // returned just as when all icons exist.
                return i.path.getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            break;
        }

        return null;
    }


    public void addFilePath(String path) {
        // Existence is checked by bare file name, so two paths ending in the same name share one
        // stored file.
        addInfo(path, isFileExists(getName(path)));
    }

    public String getName(String path) {
        // Cuts after the last backslash or slash, so C:\icons\a.png and /x/a.png both give a.png;
        // with neither, -1 + 1 keeps the whole path.
        int iWin = path.lastIndexOf('\\');
        int iLinux = path.lastIndexOf('/');
        return path.substring((iWin > iLinux ? iWin : iLinux) + 1);
    }

    public boolean isFileExists(String name) {
        File file = App.getInstance().getFileStreamPath(name);
        return file.exists();
    }
}
