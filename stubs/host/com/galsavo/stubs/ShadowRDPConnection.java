/*
 * A plain stand-in for the native remote-desktop engine (no RDP): a Robolectric shadow answering
 * the 17 static native methods of RDPConnection. rdpProcess runs a session on the caller's thread
 * (MainloopService's): it reports states 1, 2, 3 through RDPConnection.notifyConnectState, keeps a
 * frame buffer painted with a desktop and one window per started app (announced through
 * MainActivity.OnGraphicsUpdate, copied out by MainActivity.neuron_update_graphics), reports the
 * windows through MainActivity.notifyTaskbar, records every call it is sent, and blocks until
 * native_Disconnect/native_Logoff (or serverDisconnect), then reports state 4 and returns the
 * disconnect reason. All callbacks of a session come from that session's thread, as the engine's do.
 */
package com.galsavo.stubs;

import android.graphics.Bitmap;

import com.galsavo.remote.MainActivity;
import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.model.SettingInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(value = RDPConnection.class, isInAndroidSdk = false)
public class ShadowRDPConnection {

    static final Charset GBK = Charset.forName("GBK");

    /** Every native call of RDPConnection and MainActivity, e.g. "sendInput 32769 2048 10 20". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** Throwables the app's callbacks threw on the engine thread (the engine keeps running). */
    public static final List<Throwable> callbackErrors = Collections.synchronizedList(new ArrayList<>());

    /** Input methods reported through MainActivity.setInputMethod at session start; empty = none. */
    public static final List<ServerIm> serverInputMethods = new ArrayList<>();

    public static final class ServerIm {
        public final int id;
        public final String name;
        public final boolean selected;

        public ServerIm(int id, String name, boolean selected) {
            this.id = id;
            this.name = name;
            this.selected = selected;
        }
    }

    /** A remote window of the session, one per startupApp. */
    public static final class RemoteWindow {
        public final int id;
        public final int appType;
        public final String title, path, parameter, workingDir;

        RemoteWindow(int id, int appType, String title, String path, String parameter, String workingDir) {
            this.id = id;
            this.appType = appType;
            this.title = title;
            this.path = path;
            this.parameter = parameter;
            this.workingDir = workingDir;
        }

        @Override
        public String toString() {
            return id + ":" + title;
        }
    }

    static final int DESKTOP = 0xFF2F6F8F, TASKBAR = 0xFF202020, WINDOW = 0xFFF0F0F0,
            TITLE_ACTIVE = 0xFF1F4E9A, TITLE_INACTIVE = 0xFF8A8A8A, TASK_BUTTON = 0xFF5A5A5A;
    static final int FIRST_WINDOW_ID = 0x10001;

    static final Object LOCK = new Object();
    static final Runnable END = () -> { };

    // engine state, guarded by LOCK
    static int initWidth, initHeight, initColor;
    static int width, height;
    static int[] frame;
    /** z-order, bottom first; the last one is the active window. */
    static final List<RemoteWindow> windows = new ArrayList<>();
    static int nextWindowId = FIRST_WINDOW_ID;
    static Session session;
    static int state; // 0 no session yet, 1..3 as reported, 4 ended
    static int sessions;

    static final class Session {
        final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        volatile boolean loggedOn;
        boolean ending;
        int reason;
    }

    /** Clears all state; ends a running session (reason 0) first. */
    public static void reset() {
        synchronized (LOCK) {
            if (session != null) {
                end(session, 0);
            }
            session = null;
            state = 0;
            sessions = 0;
            initWidth = initHeight = initColor = 0;
            width = height = 0;
            frame = null;
            windows.clear();
            nextWindowId = FIRST_WINDOW_ID;
            serverInputMethods.clear();
            serverInputMethods.add(new ServerIm(0x0409, "English (US)", true));
            serverInputMethods.add(new ServerIm(0x0804, "中文(简体) - 拼音", false));
            LOCK.notifyAll();
        }
        calls.clear();
        callbackErrors.clear();
        ShadowMainActivity.resetCloud();
    }

    static {
        reset();
    }

    // ---- hooks and queries for tests ----

    /** The engine's last reported state: 0 none yet, 1, 2, 3 during a session, 4 after it. */
    public static int state() {
        synchronized (LOCK) {
            return state;
        }
    }

    /** Number of sessions rdpProcess has started. */
    public static int sessionCount() {
        synchronized (LOCK) {
            return sessions;
        }
    }

    public static boolean sessionActive() {
        synchronized (LOCK) {
            return session != null;
        }
    }

    /** Waits until the engine has reported {@code s} (e.g. 3 = session ready, 4 = ended). */
    public static boolean awaitState(int s, long timeoutMs) throws InterruptedException {
        long until = System.currentTimeMillis() + timeoutMs;
        synchronized (LOCK) {
            while (state != s) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                LOCK.wait(left);
            }
            return true;
        }
    }

    /** Waits until the session thread has handled everything queued so far. False if no session. */
    public static boolean awaitIdle(long timeoutMs) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        if (!post(done::countDown)) {
            return false;
        }
        return done.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Runs code on the session thread (e.g. MainActivity.notifyrdesktop(12, 0, 0)). False if no session. */
    public static boolean onEngine(Runnable r) {
        return post(() -> callback(r));
    }

    /** The server ends the session by itself, e.g. reason 3 = idle timeout. */
    public static void serverDisconnect(int reason) {
        synchronized (LOCK) {
            if (session != null) {
                end(session, reason);
            }
        }
    }

    /** The open windows, bottom first; the last is the active one. */
    public static List<RemoteWindow> windows() {
        synchronized (LOCK) {
            return new ArrayList<>(windows);
        }
    }

    public static int frameWidth() {
        synchronized (LOCK) {
            return width;
        }
    }

    public static int frameHeight() {
        synchronized (LOCK) {
            return height;
        }
    }

    /** ARGB of one frame-buffer pixel (0 outside the frame or before the first session). */
    public static int pixel(int x, int y) {
        synchronized (LOCK) {
            if (frame == null || x < 0 || y < 0 || x >= width || y >= height) {
                return 0;
            }
            return frame[y * width + x];
        }
    }

    /** The recorded calls starting with {@code prefix} (e.g. "sendInput "). */
    public static List<String> calls(String prefix) {
        List<String> out = new ArrayList<>();
        synchronized (calls) {
            for (String c : calls) {
                if (c.startsWith(prefix)) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    // ---- the natives ----

    @Implementation
    protected static int rdpProcess(String server, int port, String username, String cpassword, String domain,
                                    String alternateShell, String workingDir, String clientName, int colorDepth,
                                    String timezone) {
        record("rdpProcess", server, port, username, cpassword, domain, alternateShell, workingDir, clientName,
                colorDepth, timezone);
        Session s = new Session();
        synchronized (LOCK) {
            if (session != null) {
                end(session, 0); // one session at a time, as one engine
            }
            session = s;
            sessions++;
            windows.clear();
            allocate();
        }
        report(1);
        s.loggedOn = true;
        report(2);
        reportInputMethods();
        repaint();
        report(3);
        while (true) {
            Runnable r;
            try {
                r = s.queue.take();
            } catch (InterruptedException e) {
                synchronized (LOCK) {
                    end(s, 0);
                }
                break;
            }
            if (r == END) {
                break;
            }
            r.run();
        }
        int reason;
        synchronized (LOCK) {
            reason = s.reason;
            s.loggedOn = false;
            if (session == s) {
                session = null;
                windows.clear();
            }
        }
        report(4);
        return reason;
    }

    @Implementation
    protected static void native_Disconnect() {
        record("disconnect");
        serverDisconnect(0);
    }

    @Implementation
    protected static void native_Logoff() {
        record("logoff");
        serverDisconnect(0);
    }

    @Implementation
    protected static void initWindow(int w, int h, int colorDepth) {
        record("initWindow", w, h, colorDepth);
        synchronized (LOCK) {
            initWidth = w;
            initHeight = h;
            initColor = colorDepth;
        }
        post(() -> {
            synchronized (LOCK) {
                if (w > 0 && h > 0 && (w != width || h != height)) {
                    allocate();
                } else {
                    return;
                }
            }
            repaint();
        });
    }

    @Implementation
    protected static void native_onlyfortesting() {
        record("onlyfortesting");
    }

    @Implementation
    protected static void native_sendInput(int message, int wParam, int lParam, int time) {
        record("sendInput", message, wParam, lParam, time);
    }

    @Implementation
    protected static void native_set_env(int density) {
        record("setEnv", density);
    }

    @Implementation
    protected static void setServerInputMethod(int type) {
        record("setServerInputMethod", type);
        post(() -> {
            boolean known;
            synchronized (LOCK) {
                known = serverInputMethods.stream().anyMatch(im -> im.id == type);
            }
            if (known) {
                callback(() -> MainActivity.activeServerIM(type));
            }
        });
    }

    @Implementation
    protected static void CloseRemoteWindow() {
        record("closeWindow");
        post(() -> {
            RemoteWindow w;
            synchronized (LOCK) {
                if (windows.isEmpty()) {
                    return;
                }
                w = windows.remove(windows.size() - 1);
            }
            callback(() -> MainActivity.notifyTaskbar(1, w.id, w.title.getBytes(GBK)));
            repaint();
        });
    }

    @Implementation
    protected static void activeRemoteWindow(int id) {
        record("activeWindow", id);
        post(() -> {
            synchronized (LOCK) {
                RemoteWindow w = find(id);
                if (w == null || windows.get(windows.size() - 1) == w) {
                    return;
                }
                windows.remove(w);
                windows.add(w);
            }
            repaint();
        });
    }

    @Implementation
    protected static void switchInputMethod(int inputType) {
        record("switchInputMethod", inputType);
    }

    @Implementation
    protected static void startupApp(short appType, byte[] appName, byte[] appPath, byte[] parameter,
                                     byte[] workingDir, int isFirstCall, int enableLocalIm, int enableClipboardBuf) {
        String name = str(appName), path = str(appPath), param = str(parameter), wd = str(workingDir);
        record("startupApp", appType, name, path, param, wd, isFirstCall, enableLocalIm, enableClipboardBuf);
        Session s;
        synchronized (LOCK) {
            s = session;
        }
        if (s == null || !s.loggedOn) {
            return; // not logged on: the engine drops it
        }
        post(() -> {
            RemoteWindow w;
            synchronized (LOCK) {
                w = new RemoteWindow(nextWindowId++, appType, name, path, param, wd);
                windows.add(w);
            }
            callback(() -> MainActivity.notifyTaskbar(0, w.id, w.title.getBytes(GBK)));
            repaint();
        });
    }

    @Implementation
    protected static void showServerLangBar() {
        record("showServerLangBar");
    }

    @Implementation
    protected static void showServerInputDialog() {
        record("showServerInputDialog");
    }

    @Implementation
    protected static void setPort(int port) {
        record("setPort", port);
    }

    @Implementation
    protected static void setReconnectFlag() {
        record("setReconnectFlag");
    }

    @Implementation
    protected static void sendMsgToFocusWnd(int message, short vkCode, short x, short y, short scancode) {
        record("sendMsgToFocusWnd", message, vkCode, x, y, scancode);
    }

    // ---- engine internals ----

    static void record(String name, Object... args) {
        StringBuilder b = new StringBuilder(name);
        for (Object a : args) {
            b.append(' ').append(a);
        }
        calls.add(b.toString());
    }

    static String str(byte[] b) {
        return b == null ? "" : new String(b, GBK);
    }

    /** Queues work for the current session's thread; false (dropped) if no session. */
    static boolean post(Runnable r) {
        synchronized (LOCK) {
            if (session == null || session.ending) {
                return false;
            }
            session.queue.add(r);
            return true;
        }
    }

    static void end(Session s, int reason) { // under LOCK
        if (!s.ending) {
            s.ending = true;
            s.reason = reason;
            s.queue.add(END);
        }
    }

    static RemoteWindow find(int id) { // under LOCK
        for (RemoteWindow w : windows) {
            if (w.id == id) {
                return w;
            }
        }
        return null;
    }

    static void report(int st) {
        synchronized (LOCK) {
            state = st;
            LOCK.notifyAll();
        }
        callback(() -> RDPConnection.notifyConnectState(st));
    }

    static void callback(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            callbackErrors.add(t);
            t.printStackTrace();
        }
    }

    static void reportInputMethods() {
        int[] ids, selected;
        byte[] names;
        synchronized (LOCK) {
            int n = serverInputMethods.size();
            if (n == 0) {
                return;
            }
            final int slot = 64;
            ids = new int[n];
            selected = new int[n];
            names = new byte[n * slot];
            for (int i = 0; i < n; i++) {
                ServerIm im = serverInputMethods.get(i);
                ids[i] = im.id;
                selected[i] = im.selected ? 1 : 0;
                byte[] nb = im.name.getBytes(GBK);
                System.arraycopy(nb, 0, names, i * slot, Math.min(nb.length, slot - 1));
            }
        }
        callback(() -> MainActivity.setInputMethod(ids, selected, names));
    }

    /** Sizes the frame from initWindow, else from SettingInfo, else 1024x768. Under LOCK. */
    static void allocate() {
        int w = initWidth, h = initHeight;
        if (w <= 0 || h <= 0) {
            try {
                w = SettingInfo.getInstance().getWidth();
                h = SettingInfo.getInstance().getHeight();
            } catch (RuntimeException e) {
                w = h = 0;
            }
        }
        if (w <= 0 || h <= 0) {
            w = 1024;
            h = 768;
        }
        width = w;
        height = h;
        frame = new int[w * h];
    }

    /** Paints desktop, taskbar and windows, then announces the whole frame. */
    static void repaint() {
        int w, h;
        synchronized (LOCK) {
            if (frame == null) {
                return;
            }
            w = width;
            h = height;
            Arrays.fill(frame, DESKTOP);
            int bar = Math.min(28, h / 10);
            fill(0, h - bar, w, bar, TASKBAR);
            for (int i = 0; i < windows.size(); i++) {
                boolean active = i == windows.size() - 1;
                int x = 40 + 30 * i, y = 30 + 30 * i;
                int ww = w / 2, wh = h / 2, title = Math.max(4, Math.min(24, wh / 8));
                fill(x, y, ww, wh, WINDOW);
                fill(x, y, ww, title, active ? TITLE_ACTIVE : TITLE_INACTIVE);
                fill(4 + 64 * i, h - bar + 3, 60, bar - 6, active ? TITLE_ACTIVE : TASK_BUTTON);
            }
        }
        callback(() -> MainActivity.OnGraphicsUpdate(0, 0, 0, w, h));
    }

    static void fill(int x, int y, int w, int h, int argb) { // under LOCK
        int x0 = Math.max(0, x), y0 = Math.max(0, y);
        int x1 = Math.min(width, x + w), y1 = Math.min(height, y + h);
        for (int yy = y0; yy < y1; yy++) {
            Arrays.fill(frame, yy * width + x0, Math.max(yy * width + x0, yy * width + x1), argb);
        }
    }

    /** MainActivity.neuron_update_graphics: copies a frame region into the bitmap. */
    static void copyTo(Bitmap bitmap, int x, int y, int w, int h) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return;
        }
        synchronized (LOCK) {
            if (frame == null) {
                return;
            }
            int x0 = Math.max(0, x), y0 = Math.max(0, y);
            int x1 = Math.min(Math.min(width, bitmap.getWidth()), x + w);
            int y1 = Math.min(Math.min(height, bitmap.getHeight()), y + h);
            if (x1 <= x0 || y1 <= y0) {
                return;
            }
            bitmap.setPixels(frame, y0 * width + x0, width, x0, y0, x1 - x0, y1 - y0);
        }
    }
}
