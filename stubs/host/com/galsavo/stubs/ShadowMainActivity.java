/*
 * A plain stand-in for the native remote-desktop engine (no RDP): a Robolectric shadow answering
 * the 3 static native methods of MainActivity. neuron_start_cloud (the cloud lookup) answers through
 * MainActivity.notifyfromcloud with retCode 1 and the gateway address of the run's settings, unless
 * a test queued another answer; neuron_update_graphics copies the engine's frame buffer
 * (ShadowRDPConnection) into the Bitmap. Calls are recorded in ShadowRDPConnection.calls.
 * It extends ShadowActivity, as a shadow of an Activity subclass must.
 */
package com.galsavo.stubs;

import android.graphics.Bitmap;

import com.galsavo.remote.MainActivity;
import com.galsavo.remote.global.GlobalParams;
import com.galsavo.remote.model.SettingInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = MainActivity.class, isInAndroidSdk = false)
public class ShadowMainActivity extends ShadowActivity {

    /** Gateway host answered; null = system property gateway.host, else GlobalParams.GATEWAY_SERVER. */
    public static volatile String gatewayHost;
    /** Gateway port answered; 0 = system property gateway.port, else SettingInfo's port, else 5000. */
    public static volatile int gatewayPort;
    /** The local port and cs port of the answer. */
    public static volatile int localPort, csPort;
    /** 0 = answer inside neuron_start_cloud; more = answer from another thread after that many ms. */
    public static volatile long cloudDelayMs;
    /** How often neuron_update_graphics was called. */
    public static final AtomicInteger graphicsUpdates = new AtomicInteger();

    static final class Answer {
        final int localPort, desPort, csPort, retCode;
        final String name;

        Answer(int localPort, String name, int desPort, int csPort, int retCode) {
            this.localPort = localPort;
            this.name = name;
            this.desPort = desPort;
            this.csPort = csPort;
            this.retCode = retCode;
        }
    }

    static final Deque<Answer> nextAnswers = new ArrayDeque<>();

    /** The next lookup answers {@code retCode} with {@code text} as the name (100: message, 101: URL, 1001..: error). */
    public static void answerNext(int retCode, String text) {
        answerNext(0, text, 0, 0, retCode);
    }

    /** The next lookup answers exactly these notifyfromcloud arguments. */
    public static void answerNext(int localPort, String name, int desPort, int csPort, int retCode) {
        synchronized (nextAnswers) {
            nextAnswers.add(new Answer(localPort, name, desPort, csPort, retCode));
        }
    }

    static void resetCloud() {
        gatewayHost = null;
        gatewayPort = 0;
        localPort = 0;
        csPort = 0;
        cloudDelayMs = 0;
        graphicsUpdates.set(0);
        synchronized (nextAnswers) {
            nextAnswers.clear();
        }
    }

    /** The gateway host the lookup answers. */
    public static String gatewayHost() {
        String h = gatewayHost;
        if (h == null || h.isEmpty()) {
            h = System.getProperty("gateway.host");
        }
        if (h == null || h.isEmpty()) {
            h = GlobalParams.GATEWAY_SERVER;
        }
        return h;
    }

    /** The gateway port the lookup answers. */
    public static int gatewayPort() {
        int p = gatewayPort;
        if (p <= 0) {
            p = Integer.getInteger("gateway.port", 0);
        }
        if (p <= 0) {
            try {
                p = SettingInfo.getInstance().getPort();
            } catch (RuntimeException e) {
                p = 0;
            }
        }
        return p > 0 ? p : 5000;
    }

    @Implementation
    protected static void neuron_start_cloud(String strUniqueCld, String strWorkgrp, int nGrpid, String strVmid) {
        ShadowRDPConnection.record("startCloud", strUniqueCld, strWorkgrp, nGrpid, strVmid);
        Answer a;
        synchronized (nextAnswers) {
            a = nextAnswers.poll();
        }
        if (a == null) {
            a = new Answer(localPort, gatewayHost(), gatewayPort(), csPort, 1);
        }
        final Answer answer = a;
        Runnable r = () -> ShadowRDPConnection.callback(() -> MainActivity.notifyfromcloud(answer.localPort,
                answer.name == null ? new byte[0] : answer.name.getBytes(ShadowRDPConnection.GBK),
                answer.desPort, answer.csPort, answer.retCode));
        long delay = cloudDelayMs;
        if (delay <= 0) {
            r.run();
            return;
        }
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            r.run();
        }, "engine-cloud");
        t.setDaemon(true);
        t.start();
    }

    @Implementation
    protected static void neuron_update_graphics(int syncFlg, Bitmap bitmap, int x, int y, int width, int height) {
        graphicsUpdates.incrementAndGet();
        ShadowRDPConnection.copyTo(bitmap, x, y, width, height);
    }

    @Implementation
    protected static void neuron_bitmap_sync(int syncFlg) {
        ShadowRDPConnection.record("bitmapSync", syncFlg);
    }
}
