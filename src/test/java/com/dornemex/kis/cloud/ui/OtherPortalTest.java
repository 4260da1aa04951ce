/*
 * Drives the portal web screen under Robolectric by invoking the page's bridge methods through the
 * base class's call helper, then checks what the screen, the gateway, the API, the RDP shadow and
 * the services did in reply. Each test that builds its screen through screen() has its controller
 * recorded, so closeScreens can destroy it and wait for the session service stop that the destroy
 * brings. Tests read a PageCall's result after await(); opened() joins the separate steps of
 * opening a session into one wait. The statics in GlobalCacheData and MainActivity that a test can
 * set are reset after each test.
 */
package com.dornemex.kis.cloud.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.util.Base64;
import android.webkit.WebResourceRequest;

import com.dornemex.cloudapp.R;
import com.dornemex.cloudservice.KingdeeKisCloudService;
import com.dornemex.cloudservice.KisPrivateCloudService;
import com.dornemex.kis.cloud.views.JsWebView;
import com.galsavo.remote.HostTestBase;
import com.galsavo.remote.MainActivity;
import com.galsavo.remote.MainloopService;
import com.galsavo.remote.model.MessageEvent;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.newdata.presenter.GlobalCacheData;
import com.galsavo.remote.newdata.presenter.ProCloudPresenter;
import com.galsavo.remote.newdata.presenter.UserAgent;
import com.galsavo.stubs.ShadowRDPConnection;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The other portal's screen, started by its class name as the README's start command does. */
public class OtherPortalTest extends HostTestBase {
    /**
     * Host given to showPublicProduct; publicProductIsLookedUpThenOpened checks that the base
     * class's api saw the connection-info request after it.
     */
    static final String API = "http://api.vendor.example:8088";

    /**
     * Filled by screen(); a test that builds its own controller adds it here only when it wants
     * closeScreens to destroy it and wait for its service stop.
     */
    private final List<ActivityController<NewWebProContentActivity>> screens = new ArrayList<>();

    @After
    public void closeScreens() throws InterruptedException {
        // A test may already have destroyed a screen itself
        // (aScreenOpenedAfterAnotherClosedHearsLoginElsewhere does), so only those still alive are
        // destroyed here.
        for (ActivityController<NewWebProContentActivity> c : screens) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        // A closed screen logs out on a thread that then stops the service from the main looper;
        // that step lands in this test, not in the next one's setup.
        long end = System.currentTimeMillis() + 5000;
        // One stopped service is counted per listed screen, destroyed here or earlier, with a 5 s
        // limit overall; with two screens the loop ends after the second stop is seen.
        for (int left = screens.size(); left > 0 && System.currentTimeMillis() < end; ) {
            // Runs the stop posted to the main looper; getNextStoppedService then takes one
            // recorded stop off the list, and when none is there yet the loop sleeps 20 ms and
            // polls again.
            ShadowLooper.idleMainLooper();
            if (shadowOf(app()).getNextStoppedService() != null) left--; else Thread.sleep(20);
        }
        // Tests set mMessage before posting the login-elsewhere event; clearing these statics
        // keeps one test's values out of the next.
        GlobalCacheData.mPubSelectItemData = null;
        GlobalCacheData.mMessage = null;
        MainActivity.mToExit = 0;
    }

    private NewWebProContentActivity screen() {
        // setup() drives the new screen to its resumed state before the test touches it.
        ActivityController<NewWebProContentActivity> c = Robolectric.buildActivity(NewWebProContentActivity.class).setup();
        screens.add(c);
        return c.get();
    }

    private static JSONObject login(NewWebProContentActivity screen, String id) throws Exception {
        // The answer's msg is empty on success, and its data array then lists the cloud's apps.
        return pageLogin(screen, "loginPrivateCloud", id);
    }

    private static MainActivity opened(NewWebProContentActivity screen, PageCall call) throws Exception {
        // Ends on whichever comes first: the answer, a start request for the session service, or a
        // started screen. The peek calls leave the recorded intents in place for the next steps.
        waitFor("the session service or screen", () -> call.done || shadowOf(app()).peekNextStartedService() != null
                || shadowOf(screen).peekNextStartedActivity() != null);
        // Robolectric only records a requested service, so the service is started here by hand;
        // only then can the session screen be started.
        if (shadowOf(app()).peekNextStartedService() != null) {
            startRequestedService();
        }
        waitFor("the session screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        // The answer is read only once the session screen has been started; an empty msg marks
        // success.
        assertEquals("", ((JSONObject) call.await().result).getString("msg"));
        // Returns the session screen built from the intent the portal screen started, so tests can
        // read its extras.
        return openStarted(screen, MainActivity.class);
    }

    /**
     * Sends without waiting; callers either await the answer or hand it to opened(). P7001 is a
     * product the lookup knows, P9999 one it does not.
     */
    private static PageCall showPublic(NewWebProContentActivity screen, String code) throws Exception {
        return call(screen, "showPublicProduct", new JSONObject().put("host", API).put("code", code)
                .put("browserid", "web-01").put("isOpen", "1"));
    }

    private static void back(NewWebProContentActivity screen) {
        // Only the key-down event is sent, straight to onKeyDown, where the screen handles back.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void privateLoginListsTheAppsWithTheirIcons() throws Exception {
        JSONObject result = login(screen(), "corp01");

        assertEquals("", result.getString("msg"));
        JSONArray apps = result.getJSONArray("data");
        assertTrue(apps.length() > 0);
        JSONObject first = apps.getJSONObject(0);
        assertFalse(first.getString("appName").isEmpty());
        // The icon is Base64 without line breaks; a non-empty decode shows image bytes came
        // through.
        assertTrue(Base64.decode(first.getString("appIconBase64"), Base64.NO_WRAP).length > 0);
        // The first gateway command numbered 266 carries the private cloud id as its user.
        assertEquals("corp01", gateway.commands(266).get(0).user());
    }

    @Test
    public void unknownPrivateCloudIdGetsAnErrorAnswer() throws Exception {
        JSONObject result = login(screen(), "nobody");
        assertNotEquals("", result.getString("msg"));
        // A failed login must leave no RDP session behind.
        assertEquals(0, ShadowRDPConnection.sessionCount());
    }

    @Test
    public void privateProductOpensTheSessionForThatApp() throws Exception {
        NewWebProContentActivity screen = screen();
        JSONArray apps = login(screen, "corp01").getJSONArray("data");
        // The page passes 2 and the session opens the app at index 1 of the listed data, so the
        // page counts apps from 1.
        MainActivity main = opened(screen, call(screen, "showPrivateProduct", 2));

        ServerApp app = main.getIntent().getParcelableExtra("ServerApp");
        assertEquals(apps.getJSONObject(1).getString("appName"), app.getAppName());
        // Waits up to 5 s for the RDP shadow to go idle before reading its recorded startupApp
        // calls.
        ShadowRDPConnection.awaitIdle(5000);
        assertTrue(ShadowRDPConnection.calls("startupApp").get(0).contains(app.getAppPath()));
    }

    @Test
    public void publicProductIsLookedUpThenOpened() throws Exception {
        NewWebProContentActivity screen = screen();
        MainActivity main = opened(screen, showPublic(screen, "P7001"));

        // The lookup request must have been answered with status 200 before the session opened.
        assertEquals(200, api.awaitRequest("/service/kisdepclient/get_web_prod_conninfo", 0).result());
        assertEquals(1, main.getIntent().getIntExtra("from_type", -1));
        // The page sent only the product code; the gateway user pub7001 comes from the answer to
        // that lookup.
        assertEquals("pub7001", gateway.commands(266).get(0).user());
    }

    @Test
    public void unknownPublicProductIsAnswered() throws Exception {
        PageCall call = showPublic(screen(), "P9999").await();
        assertEquals("未找到该产品", ((JSONObject) call.result).getString("msg"));
        // An unknown product is answered with the error text and reaches no gateway login.
        assertEquals(0, gateway.commands(266).size());
    }

    @Test
    public void logoutLogsOffAtTheGatewayAndAnswers() throws Exception {
        NewWebProContentActivity screen = screen();
        login(screen, "corp01");
        // The logout call takes no arguments, so null is passed.
        PageCall call = call(screen, "logout", null).await();

        assertEquals("", ((JSONObject) call.result).getString("msg"));
        assertEquals("corp01", gateway.awaitCommand(5, 5000).user()); // the 0x55AA logout, sent on its own thread
        // The RDP shadow must reach the state numbered 4 within 5 s, and a logoff must have been
        // called on it.
        assertTrue(ShadowRDPConnection.awaitState(4, 5000));
        assertTrue(ShadowRDPConnection.calls("logoff").size() > 0);
        // The first recorded stop must be the session service's.
        assertEquals(MainloopService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void showToastShowsThePagesText() throws Exception {
        call(screen(), "showToast", "已复制");
        // Page calls run through the bridge's main-looper handler, so the looper is idled before
        // the toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void welcomeCoverGoesWhenThePageLeavesItsLoginRoute() throws Exception {
        NewWebProContentActivity screen = screen();
        View cover = screen.findViewById(R.id.lay_welcome_conver);
        // Asked while the cover shows, so WelcomeController keeps the callback waiting.
        PageCall request = call(screen, "onWelcomeRequest", null);
        // The route arrives in lower case as "#login", which WelcomeController.handleUrl treats as
        // the login page, so the cover stays and the request stays open.
        call(screen, "onUrlChanged", "https://cloud.example/app/#Login");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertFalse(request.done);

        // "#products" does not contain "#login", so the cover goes and the waiting request is
        // answered.
        call(screen, "onUrlChanged", "https://cloud.example/app/#Products");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals("", ((JSONObject) request.await().result).getString("msg"));
    }

    @Test
    public void welcomeCoverGoesAfterThreeSeconds() throws Exception {
        NewWebProContentActivity screen = screen();
        // After 2 s the 3000 ms timer of WelcomeController.start has not yet fired; one more
        // second reaches it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lay_welcome_conver).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, screen.findViewById(R.id.lay_welcome_conver).getVisibility());
        // Once it has gone, a request is answered at once.
        assertTrue(call(screen, "onWelcomeRequest", null).await().done);
    }

    @Test
    public void clearWebCacheClearsToastsFinishesAndAnswers() throws Exception {
        NewWebProContentActivity screen = screen();
        PageCall call = call(screen, "clearWebCache", null).await();

        // The answer ends the call without a value, so its result stays null.
        assertNull(call.result);
        assertTrue(shadowOf(webView(screen)).wasClearCacheCalled());
        assertTrue(shadowOf(webView(screen)).didClearCacheIncludeDiskFiles());
        assertEquals("清理完成,请重启", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backGoesBackInThePageAwayFromItsStart() throws Exception {
        NewWebProContentActivity screen = screen();
        // Two history entries let goBack have somewhere to go; the routes are then reported to the
        // bridge in the same order.
        shadowOf(webView(screen)).pushEntryToHistory("https://cloud.example/app/#Login");
        shadowOf(webView(screen)).pushEntryToHistory("https://cloud.example/app/#Products");
        call(screen, "onUrlChanged", "https://cloud.example/app/#Login");
        call(screen, "onUrlChanged", "https://cloud.example/app/#Products");
        ShadowLooper.idleMainLooper();

        back(screen);
        // Back must step back once in the page rather than close the screen.
        assertEquals(1, shadowOf(webView(screen)).getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void backOnTheStartPageExitsOnTheSecondPress() {
        NewWebProContentActivity screen = screen();
        // Four seconds pass the 3 s welcome timer, so the cover is gone before back is pressed;
        // the web view has no history here.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        back(screen);
        // The first press only shows the toast; the second press finishes the screen, and goBack
        // is never called.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        back(screen);
        assertTrue(screen.isFinishing());
        assertEquals(0, shadowOf(webView(screen)).getGoBackInvocations());
    }

    @Test
    public void volumeKeysKeepTheirDefaultHandling() {
        // Returning false leaves the volume key to the system's default handling.
        assertFalse(screen().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void loadErrorShowsTheErrorViewWhichReloads() {
        NewWebProContentActivity screen = screen();
        View error = screen.findViewById(R.id.lay_loaderrorandreload);
        assertEquals(View.INVISIBLE, error.getVisibility());

        // A main-frame load error shows the error view; a click on it reloads, and progress
        // reaching 100 hides it again.
        shadowOf(webView(screen)).getWebViewClient().onReceivedError(webView(screen), request(true), null);
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        assertEquals(1, shadowOf(webView(screen)).getReloadInvocations());
        shadowOf(webView(screen)).getWebChromeClient().onProgressChanged(webView(screen), 100);
        assertEquals(View.INVISIBLE, error.getVisibility());
    }

    /** A load request of the page itself (main frame) or of one of its images or scripts. */
    static WebResourceRequest request(boolean mainFrame) {
        // The handler returns a Boolean for each method: true for isForMainFrame of a main-frame
        // request, false otherwise.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> mainFrame && m.getName().equals("isForMainFrame"));
    }

    @Test
    public void aFailedImageLeavesTheLoadedPageAlone() {
        NewWebProContentActivity screen = screen();
        View error = screen.findViewById(R.id.lay_loaderrorandreload);
        // A failed subresource must neither show the error view, show a toast nor mark the page as
        // failed.
        shadowOf(webView(screen)).getWebViewClient().onReceivedError(webView(screen), request(false), null);
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(webView(screen).loadFailed);
    }

    @Test
    public void aReloadFromTheErrorListenerReportsItsProgress() {
        JsWebView web = webView(screen());
        List<Integer> progress = new ArrayList<>();
        // The listener reloads from inside the error callback; progress 100 must still be reported
        // to it exactly once.
        web.setOnLoadListener(new JsWebView.OnLoadListener() {
            public void onLoadProgress(int p) { progress.add(p); }
            public void onLoadError() { web.reload(); }
        });
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(List.of(100), progress);
    }

    @Test
    public void loginElsewhereDuringAPublicSessionShowsTheMessage() throws Exception {
        NewWebProContentActivity screen = screen();
        opened(screen, showPublic(screen, "P7001"));
        // The notice goes in on the engine's thread as GBK bytes, so the dialog showing the same
        // text proves they are decoded as GBK.
        ShadowRDPConnection.onEngine(() -> MainActivity.notifyfromcloud(0,
                "您的账号已在其他设备登录".getBytes(Charset.forName("GBK")), 0, 0, 100));

        waitFor("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的账号已在其他设备登录", shadowOf(dialog).getMessage().toString());
        // The notice dialog cannot be cancelled.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void destroyReleasesTheListenersAndThePage() throws Exception {
        // Not added to screens: this test destroys the screen itself and waits for the gateway
        // logout below.
        ActivityController<NewWebProContentActivity> c = Robolectric.buildActivity(NewWebProContentActivity.class).setup();
        NewWebProContentActivity screen = c.get();
        login(screen, "corp01");
        c.pause().stop().destroy();

        // The same event that shows the notice in
        // aScreenOpenedAfterAnotherClosedHearsLoginElsewhere must show none once the screen is
        // destroyed.
        GlobalCacheData.mMessage = "已在其他设备登录";
        EventBus.getDefault().post(new MessageEvent(10000001));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        try {
            // call throws NoSuchMethodException once the destroyed screen no longer serves the
            // page's methods.
            call(screen, "showToast", "x");
            fail("the page is still served");
        } catch (NoSuchMethodException expected) {
        }
        // The session ends with the screen.
        waitFor("the gateway logout", () -> gateway.commands().stream().anyMatch(cmd -> "55AA".equals(cmd.protocol())
                && cmd.cmd() == 5));
    }

    @Test
    public void destroyEndsThePrivateServicesLoginWait() throws Exception {
        ActivityController<NewWebProContentActivity> c = Robolectric.buildActivity(NewWebProContentActivity.class).setup();
        // Added to screens so closeScreens waits for this screen's service stop too.
        screens.add(c);
        // The failed login leaves the private service's login agent with a timeout thread, read
        // below by reflection from private fields.
        login(c.get(), "nobody");
        Field presenter = KisPrivateCloudService.class.getDeclaredField("mProCloudPresenter");
        Field thread = UserAgent.class.getDeclaredField("mTimeOutThread");
        presenter.setAccessible(true);
        thread.setAccessible(true);
        Thread watcher = (Thread) thread.get(((ProCloudPresenter) presenter.get(KingdeeKisCloudService.mPrivateService)).mLoginAgent);
        c.pause().stop().destroy();
        // The destroy must end that thread within 2 s.
        watcher.join(2000);
        assertFalse(watcher.isAlive());
    }

    @Test
    public void aScreenOpenedAfterAnotherClosedHearsLoginElsewhere() throws Exception {
        screen();
        // The first screen's destroy must not remove the listener of the screen opened after it.
        screens.get(0).pause().stop().destroy();
        screen();
        GlobalCacheData.mMessage = "已在其他设备登录";
        EventBus.getDefault().post(new MessageEvent(10000001));
        ShadowLooper.idleMainLooper();
        assertEquals("已在其他设备登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
