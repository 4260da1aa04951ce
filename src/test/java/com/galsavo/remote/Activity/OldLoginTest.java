/*
 * Drives LoginTask and VerifyServerNew with FakeUtil as their verify util class: static fields of
 * FakeUtil set what each call returns, and latches hold login and requestCode until a test opens
 * them. newTask clears those statics and the singletons, then builds a LoginTask whose listener is
 * a dynamic proxy that records each callback into heard. The tests then compare heard,
 * FakeUtil.calls and the message codes in got with what the task should have reported.
 * resetSingletons runs both at the start of newTask and after each test, so a task or server
 * instance from one test is not reused by the next.
 */
package com.galsavo.remote.Activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galsavo.remote.HostTestBase;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.utils.net.BaseVerifyUtil;
import com.galsavo.remote.utils.net.ConnConstantValue;
import com.galsavo.remote.utils.net.VerifyParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The older login's task runner and verify server, driven with a stand-in verify util. */
public class OldLoginTest extends HostTestBase {

    /** A verify util answering at once, or when its gate opens; it records connects and list fetches. */
    public static class FakeUtil extends BaseVerifyUtil {
        /**
         * Read by the threads the task starts while the test thread writes them, hence volatile; a
         * non-zero connectResult such as 67080 is what the task should pass on through
         * loginFailed.
         */
        static volatile int connectResult, loginResult;
        /**
         * A latch of count 0 lets calls straight through; newTask sets both gates to one shared
         * zero latch, and a test swaps in a latch of 1 to hold login or requestCode until it
         * counts down.
         */
        static volatile CountDownLatch loginGate, requestGate;
        /**
         * Set by each login so a test can join the thread that ran it.
         */
        static volatile Thread loginThread;
        /**
         * Synchronized because connect and getAppList add from worker threads; entries look like
         * "connect 5000" or "list NewAppList", in call order.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        public FakeUtil() {}

        public FakeUtil(String ip, int port) { super(ip, port); }

        /**
         * await's result is ignored, so a gate left shut only delays the call by 5 s and the call
         * then returns normally; an interrupt is rethrown unchecked.
         */
        static void pass(CountDownLatch gate) {
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        public int connect(String ip, int port) { calls.add("connect " + port); return connectResult; }
        public int login(String user, String psw) { loginThread = Thread.currentThread(); pass(loginGate); return loginResult; }
        public int login(String user, String psw, Handler h) { return login(user, psw); }
        public int submitCheckCode(String code) { return 67075; }
        public int requestCode() { pass(requestGate); return 0; }
        /**
         * Records the requested class by simple name, or "list null" for a null class, and always
         * returns an empty list.
         */
        public <T> List<T> getAppList(Class<T> c) { calls.add("list " + (c == null ? null : c.getSimpleName())); return new ArrayList<>(); }
        public boolean logout(String user) { return true; }
        public void logoffuser() {}
        public Socket createTunnel() { return null; }
        public void drawIcon(Context c) {}
        public int reconnect() { return 0; }
        public void heartbeat() {}
    }

    /**
     * heard holds listener callbacks as "name firstArg"; got holds the what codes of messages that
     * reach handler.
     */
    final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    final List<Integer> got = Collections.synchronizedList(new ArrayList<>());
    /**
     * Bound to the main looper, so messages reach got only when a test idles that looper.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) { got.add(msg.what); }
    };
    LoginTask task;

    @Before
    public void newTask() throws Exception {
        resetSingletons();
        FakeUtil.connectResult = FakeUtil.loginResult = 0;
        FakeUtil.loginGate = FakeUtil.requestGate = new CountDownLatch(0);
        FakeUtil.loginThread = null;
        FakeUtil.calls.clear();
        // Each listener call is recorded as its method name plus its first argument, if any, so
        // loginFailed with 67080 is heard as "loginFailed 67080".
        LoginTask.LoginListener listener = (LoginTask.LoginListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LoginTask.LoginListener.class}, (p, m, a) -> heard.add(m.getName() + (a == null ? "" : " " + a[0])));
        // mInstance was just cleared, so this builds a fresh task with this test's listener.
        task = LoginTask.getInstance(listener, FakeUtil.class, ConnConstantValue.APP_LIST_BEAN_CLASS);
    }

    @After
    public void resetSingletons() throws Exception {
        // The private static mInstance is cleared by reflection; otherwise getInstance would
        // return the previous test's task with its old listener.
        Field f = LoginTask.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        VerifyServerNew.instance = null;
        // A fresh empty list, so an app list left by one test is not seen by the next.
        VerifyParams.appList = new ArrayList<>();
    }

    /**
     * SettingInfo is a shared instance, so every call rewrites the same object; tests pass a new
     * port to make a login look like one to a new endpoint.
     */
    static SettingInfo settings(int port) {
        SettingInfo si = SettingInfo.getInstance();
        si.setServer("gateway.test");
        si.setPort(port);
        return si;
    }

    /**
     * task.login returns a thread id, so the thread is found among all live ones and joined for up
     * to 5 s; if it has already ended, nothing is joined.
     */
    static void awaitEnd(long threadId) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getId() == threadId) t.join(5000);
        }
    }

    /**
     * The login blocks in login and the code request blocks in requestCode; the login is
     * cancelled, released and allowed to finish before the request is released. The exact list
     * then shows that the cancelled login reported nothing and only the request's success was
     * heard.
     */
    @Test
    public void cancellingALoginWhileACodeRequestIsPendingDropsItsResult() throws Exception {
        FakeUtil.loginGate = new CountDownLatch(1);
        FakeUtil.requestGate = new CountDownLatch(1);
        long login = task.login(settings(5000));
        task.requestCode();
        task.cancel(login);
        FakeUtil.loginGate.countDown();
        awaitEnd(login);
        FakeUtil.requestGate.countDown();
        waitFor("the code request", () -> heard.contains("requestSuccess"));
        assertEquals(List.of("requestSuccess"), heard);
    }

    /**
     * Same-port logins are not checked here; ports 5000 and 5001 must each cause a connect, in
     * that order, and a non-zero connect result must come back as loginFailed with that code.
     */
    @Test
    public void loginConnectsAgainForANewPortAndReportsAFailedConnect() {
        task.login(settings(5000));
        waitFor("the login", () -> heard.contains("loginSuccess"));
        task.login(settings(5001));
        waitFor("the second login", () -> heard.size() == 2);
        assertEquals(List.of("connect 5000", "connect 5001"), FakeUtil.calls);

        FakeUtil.connectResult = 67080;
        task.login(settings(5002));
        waitFor("the failure", () -> heard.contains("loginFailed 67080"));
    }

    @Test
    public void anAcceptedCodeAndTheAppListStepFetchTheListWithItsClass() {
        // run is called directly, so the check-code step with "1234" completes on the test thread
        // before getApplist; each step must fetch the list once with the NewAppList class.
        new TaskThread(new FakeUtil(), task, 5891, ConnConstantValue.APP_LIST_BEAN_CLASS, "1234").run();
        task.getApplist();
        waitFor("the app list", () -> heard.contains("getAppListSuccess"));
        assertEquals(List.of("list NewAppList", "list NewAppList"), FakeUtil.calls);
    }

    /**
     * The list from an earlier session is left in VerifyParams.appList, and login returns -2; the
     * handler must receive 67082 and nothing else.
     */
    @Test
    public void aRefusedLoginAfterAnEarlierSessionIsReportedAlone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerifyParams.appList.add(new Object()); // the last session's list
        FakeUtil.loginResult = -2;
        VerifyServerNew.getInstance(activity, "gateway.test", 5000, FakeUtil.class)
                .login("u", "p", ConnConstantValue.APP_LIST_BEAN_CLASS, handler);
        // The login runs on its own thread: wait until it has started, join it, then idle the main
        // looper so that everything it posted reaches handleMessage before got is checked.
        waitFor("the login", () -> FakeUtil.loginThread != null);
        FakeUtil.loginThread.join(5000);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(67082), got);
    }
}
