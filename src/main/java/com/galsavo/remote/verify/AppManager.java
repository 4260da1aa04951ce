/*
 * Parses an app-list packet into groups of ServerApp entries held in one process-wide instance,
 * then registers each app's icon path with IconsManage. parse clears the map, reads a
 * little-endian length at offset 2 and decodes fixed-width GBK records starting at offset 9.
 * AddApp files each app under its group, skipping equal duplicates. getServerAppList flattens all
 * groups into one list in first-seen order.
 */
package com.galsavo.remote.verify;

import com.galsavo.remote.model.ServerApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppManager {
    private final static String TAG = "AppManager";

    private final static AppManager single = new AppManager();
    /**
     * Insertion-ordered, so groups keep the order in which parse first meets them.
     */
    private LinkedHashMap<String, ArrayList<ServerApp>> groupMap = new LinkedHashMap<String, ArrayList<ServerApp>>();
    String m_strCurFile = "";

    public LinkedHashMap<String, ArrayList<ServerApp>> getGroupMap() {
        return groupMap;
    }

    public List<ServerApp> getServerAppList() {
        List<ServerApp> list = new ArrayList<ServerApp>();

        Iterator<Map.Entry<String, ArrayList<ServerApp>>> iterR = groupMap.entrySet().iterator();
        while (iterR.hasNext()) {
            ArrayList<ServerApp> currList = iterR.next().getValue();

            for (ServerApp s : currList) {
                // Skips apps equal to one already added, so an app listed under several groups
                // appears once.
                if (!list.contains(s))
                    list.add(s);
            }
        }

        return list;
    }

    public static AppManager getInstance() {
        return single;
    }

    public void AddApp(String strGroup, ServerApp app) {
        if (!groupMap.containsKey(strGroup)) {
            groupMap.put(strGroup, new ArrayList<ServerApp>());
        }

        ArrayList<ServerApp> currentGroup = groupMap.get(strGroup);
        if (!currentGroup.contains(app))
            currentGroup.add(app);
    }

    private AppManager() {
    }

    public void parse(byte[] buffer) throws IOException {
        // Each parse replaces the previous groups entirely.
        groupMap.clear();

        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bais);
        int nBegin = 9;

        dis.skip(2);
        // The length is little-endian while readShort is big-endian, hence the byte swap; e.g.
        // bytes 0x60 0x03 give 0x0360 = 864.
        int packlen = Short.reverseBytes(dis.readShort());
        dis.close();
        // Each record is 880 bytes: group 50, name 50, app path 260, icon path 260, parameter 260.
        int nLen = 50 + 50 + 260 + 260 + 260;

        // Integer division drops a partial trailing record; e.g. packlen 1760 or 1761 both give 2
        // records.
        int nCount = packlen / nLen;
        for (int i = 0; i < nCount; i++) {
            String strGroup = new String(buffer, nBegin, getLength(buffer, nBegin, 50), "GBK");
            nBegin += 50;
            ServerApp app = new ServerApp();
            app.setAppName(new String(buffer, nBegin, getLength(buffer, nBegin, 50), "GBK"));
            nBegin += 50;
            app.setAppPath(new String(buffer, nBegin, getLength(buffer, nBegin, 260), "GBK"));
            nBegin += 260;
            app.setIconPath(new String(buffer, nBegin, getLength(buffer, nBegin, 260), "GBK"));
            nBegin += 260;
            app.setParameter(new String(buffer, nBegin, getLength(buffer, nBegin, 260), "GBK"));
            nBegin += 260;

            AddApp(strGroup, app);
        }

        IconsManage iconManage = IconsManage.getInstance();

        Iterator<Map.Entry<String, ArrayList<ServerApp>>> iterR = groupMap.entrySet().iterator();
        while (iterR.hasNext()) {
            ArrayList<ServerApp> currList = iterR.next().getValue();

            for (ServerApp s : currList) {
                iconManage.addFilePath(s.getIconPath());
            }
        }
    }

    /**
     * Returns the length of a zero-terminated field, capped at limit, so a field filling its whole
     * width needs no terminator.
     */
    public int getLength(byte[] buf, int pos, int limit) {
        int nLen = 0;

        while (nLen < limit) {
            if (buf[nLen + pos] == 0)
                break;
            nLen++;
        }

        return nLen;
    }
}
