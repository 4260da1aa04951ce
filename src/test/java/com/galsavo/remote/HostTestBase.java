/*
 * Gives each test a fresh gateway, HTTP API and reset engine shadow, and afterwards stops them and
 * nulls the app's static singletons by reflection, so nothing one test leaves behind reaches the
 * next. Tests drive the app through helpers that launch activities and services from the intents
 * the app recorded with Robolectric. They wait on results through waitFor, which idles the main
 * looper between short sleeps so background threads can post their answers. PageCall records what
 * the bridge hands back to a page call. pageLogin combines these, starting the session service
 * partway through the call when the app asks for it before answering.
 */
package com.galsavo.remote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dornemex.cloudapp.R;
import com.dornemex.kis.cloud.views.JsWebView;
import com.galsavo.remote.newdata.NewWebProContentActivity;
import com.galsavo.stubs.GatewayServer;
import com.galsavo.stubs.HttpApiServer;
import com.galsavo.stubs.ShadowRDPConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import wendu.dsbridge.CompletionHandler;

/**
 * Runs the replacement gateway (ports 5000 and 1288) and HTTP API (8088) around each test, with
 * the native engine stand-in reset, and plays the OS's part in starting what the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected GatewayServer gateway;
    protected HttpApiServer api;

    @Before
    public void startHosts() throws Exception {
        // Reset before anything starts, so calls recorded by an earlier test in the same JVM are
        // not seen by this one.
        ShadowRDPConnection.reset();
        gateway = new GatewayServer();
        gateway.start(5000, 1288);
        api = new HttpApiServer();
        api.start(8088);
    }

    @After
    public void stopHosts() throws Exception {
        ShadowRDPConnection.reset();
        gateway.stop();
        api.stop();
        com.galsavo.remote.utils.net.NewVerifyUtil.closeSocket();
        // Each named static field is set to null so the next test does not find the objects this
        // test left there; a misspelled class or field name throws and fails the teardown.
        clear("com.galsavo.remote.model.SettingInfo", "instance", "prefs");
        clear("com.galsavo.remote.utils.net.VerifyParams", "instance", "socket");
        clear("com.galsavo.remote.db.DatabaseHelper", "databaseHelper");
        clear("com.galsavo.remote.verify.NewVerifyServer", "instance");
        clear("com.galsavo.remote.RDPConnection", "instance");
        // mRetCode is static, so it is put back to 0 for the next test.
        MainActivity.mRetCode = 0;
    }

    /**
     * Works only on static fields, since the target object passed is null; an instance field would
     * make Field.set throw NullPointerException.
     */
    private static void clear(String className, String... fields) throws Exception {
        for (String name : fields) {
            Field f = Class.forName(className).getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Idles the main looper until the condition holds; worker threads post to it meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The 15-second deadline is wall-clock time, not looper time, so it bounds real work on
        // worker threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling comes before the check, so a condition that only needs already-posted
            // messages holds on the first pass without any sleep.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The 20 ms pause lets worker threads progress between idles; at that rate the
                // deadline allows roughly 750 rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher from the package's launch intent. */
    protected static NewWebProContentActivity launchPortal() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(NewWebProContentActivity.class, launch).setup().get();
    }

    protected static JsWebView webView(Activity portal) {
        return portal.findViewById(R.id.webview);
    }

    /** Starts the service the app asked the OS for, as the OS would. */
    protected static void startRequestedService() {
        Intent svc = shadowOf(app()).getNextStartedService();
        if (svc == null) {
            fail("no service was started");
        }
        // Flags 0 and start id 1 are passed as the first start of a freshly created service.
        Robolectric.buildService(MainloopService.class, svc).create().startCommand(0, 1);
    }

    /** Opens the activity that {@code from} asked for, as the OS would. */
    protected static <T extends Activity> T openStarted(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // next is checked for null first, so the component lookup is only reached for a real
        // intent; a missing one fails with "got null".
        if (next == null || !cls.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + cls.getName() + " to be started, got " + next);
        }
        // getNextStartedActivity has already consumed the intent, so a second call for the same
        // start fails.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** A page's call into the bridge, recording Java's answers. */
    public static class PageCall implements CompletionHandler<Object> {
        /**
         * The list is synchronized and the fields volatile, so values set on another thread are
         * visible to the test thread polling in waitFor.
         */
        public final List<Object> progress = Collections.synchronizedList(new ArrayList<>());
        public volatile Object result;
        public volatile boolean done;

        public void complete(Object value) {
            // result is written before the volatile done, so a reader that sees done as true also
            // sees the result.
            result = value;
            done = true;
        }

        /**
         * Completing with no value leaves result null, which pageLogin then returns as null.
         */
        public void complete() {
            done = true;
        }

        public void setProgressData(Object value) {
            progress.add(value);
        }

        public PageCall await() {
            waitFor("the page call to complete", () -> done);
            return this;
        }
    }

    protected static PageCall call(Activity portal, String name, Object arg) throws Exception {
        PageCall call = new PageCall();
        // Returns without waiting; callers use await, or waitFor on the call's fields.
        webView(portal).callFromPage(name, arg, call);
        return call;
    }

    /** The page logs in through the bridge method given; the OS starts the session service when asked. */
    protected static JSONObject pageLogin(Activity portal, String method, String id) throws Exception {
        PageCall call = call(portal, method, id);
        // peekNextStartedService leaves the intent queued, so startRequestedService can still take
        // it below.
        waitFor("the session service or an answer",
                () -> call.done || shadowOf(app()).peekNextStartedService() != null);
        if (!call.done) {
            startRequestedService();
        }
        // A call completed without a value yields null; a non-JSONObject answer throws
        // ClassCastException here.
        return (JSONObject) call.await().result;
    }
}
