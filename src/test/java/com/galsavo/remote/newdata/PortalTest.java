/*
 * Drives NewWebProContentActivity through the calls its page makes over the bridge, while the
 * host's HTTP API and gateway record what the client sends. The areas covered are opening a
 * public-cloud product, the update check and its dialog, clipboard, status bar, cache clearing,
 * the Back key, the logged-in-elsewhere notice, the two connectivity receivers and NetManager
 * requests. Every portal a test opens through portal() is listed, so closePortals can unregister
 * it from EventBus and destroy its public presenter. Static fields in GlobalCacheData and
 * MainActivity are reset after each test. serveApi swaps the API's data mid-test by restarting the
 * server on the same port.
 */
package com.galsavo.remote.newdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;

import com.galsavo.remote.HostTestBase;
import com.galsavo.remote.MainActivity;
import com.galsavo.remote.newdata.helper.net.NetManager;
import com.galsavo.remote.newdata.presenter.GlobalCacheData;
import com.galsavo.stubs.HttpApiServer;
import com.galsavo.stubs.ShadowRDPConnection;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PortalTest extends HostTestBase {
    /**
     * Base address of the API server; serveApi restarts it on port 8088, and showPub sends this
     * value as the product's host.
     */
    static final String API = "http://api.vendor.example:8088";
    /**
     * Path of the connection-info request whose status the public-product tests read back from the
     * server's log.
     */
    static final String CONNINFO = "/service/kisdepclient/get_web_prod_conninfo";
    /**
     * A format with one %s for the force flag: String.format(NEWER, false) offers an optional
     * versionCode 2 release, and true a forced one. The four backslashes in the source become \\n
     * in the JSON, which parses to a literal backslash followed by n; the dialog test expects the
     * portal to show that as a real line break.
     */
    static final String NEWER = "{\"releases\":{\"android\":[{\"versionCode\":2,\"version\":\"6.1\","
            + "\"download_url\":\"" + API + "/download/client-6.1.apk\","
            + "\"upgrade_point\":\"修复登录问题\\\\n提升速度\",\"force\":%s}]}}";

    /**
     * Holds the data files serveApi writes; the rule removes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled only by portal(), so portals the tests open can be released in closePortals.
     */
    private final List<NewWebProContentActivity> portals = new ArrayList<>();

    @After
    public void closePortals() {
        // What onDestroy would end: the page's event subscription and the public presenter's wait.
        for (NewWebProContentActivity p : portals) {
            EventBus.getDefault().unregister(p);
            p.getPubCloudPresenter().destroy();
        }
        // These static fields outlive each activity, so values one test leaves in them would
        // otherwise be seen by the next.
        GlobalCacheData.mPubSelectItemData = null;
        GlobalCacheData.mMessage = null;
        MainActivity.mToExit = 0;
    }

    private NewWebProContentActivity portal() {
        NewWebProContentActivity p = launchPortal();
        portals.add(p);
        return p;
    }

    /** Restarts the HTTP API replacement server with its own data. */
    private void serveApi(String json) throws Exception {
        // The new data goes to a fresh temporary file, which must be written before the new server
        // reads it.
        Path file = tmp.newFile().toPath();
        Files.writeString(file, json);
        // The old server is stopped first because the new one binds the same port 8088.
        api.stop();
        api = new HttpApiServer(file);
        api.start(8088);
    }

    /**
     * Sends showPubProductItem with the API address as host, the given product code, a fixed
     * browser id and isOpen "1". The caller awaits the returned PageCall only when it needs the
     * answer.
     */
    private static PageCall showPub(NewWebProContentActivity portal, String code) throws Exception {
        return call(portal, "showPubProductItem", new JSONObject().put("host", API).put("code", code)
                .put("browserid", "web-01").put("isOpen", "1"));
    }

    /**
     * Keeps the order a public product needs. The tap first asks for the session service, and the
     * test starts that service itself. Only then is the session screen requested. The call's msg
     * is empty on success, and the started MainActivity is then built and returned.
     */
    private MainActivity openPublic(NewWebProContentActivity portal) throws Exception {
        PageCall call = showPub(portal, "P7001");
        waitFor("the session service", () -> shadowOf(app()).peekNextStartedService() != null);
        startRequestedService();
        waitFor("the session screen", () -> shadowOf(portal).peekNextStartedActivity() != null);
        assertEquals("", ((JSONObject) call.await().result).getString("msg"));
        return openStarted(portal, MainActivity.class);
    }

    /**
     * Null when no alert dialog has been shown yet, which the no-update test relies on.
     */
    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns the button's label and clicks it, then drains the main looper, so work the click
     * posts (a download, finishing the portal) is done before the caller asserts.
     */
    private static String pressed(AlertDialog dialog, int which) {
        String text = dialog.getButton(which).getText().toString();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
        return text;
    }

    private static void back(NewWebProContentActivity portal) {
        // Only the key-down event is sent, since the portal's handling is tested through onKeyDown
        // alone.
        portal.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    // ---- 1. public-cloud product ----

    @Test
    public void publicProductOpensWithItsKeyAndWebApiServer() throws Exception {
        NewWebProContentActivity portal = portal();
        MainActivity main = openPublic(portal);

        // A public product starts the session screen with from_type 1; a private product gives 2
        // in PrivateCloudTest.
        assertEquals(1, main.getIntent().getIntExtra("from_type", -1));
        // The connection reaches state 3, the same value the private-cloud login expects.
        assertEquals(3, ShadowRDPConnection.state());
        // The first request to CONNINFO got status 200; with a mismatched key the same request
        // gets 401.
        assertEquals(200, api.awaitRequest(CONNINFO, 0).result());
        assertEquals("pub7001", gateway.commands(266).get(0).user());
        // Waits up to 5000 ms for the connection to go idle before reading the recorded startupApp
        // calls.
        ShadowRDPConnection.awaitIdle(5000);
        String started = ShadowRDPConnection.calls("startupApp").get(0);
        // The started command must carry the product's login key and the API host as query-style
        // pairs; passing the string as the message shows it if the check fails.
        assertTrue(started, started.contains("KisCloudLoginKey=k7001-3f9a2c&Host=" + API));
    }

    @Test
    public void aNewTapIsNotTimedOutByTheWaitOfAnEarlierOne() throws Exception {
        NewWebProContentActivity portal = portal();
        long first = System.currentTimeMillis();
        // The unknown product P9999 is answered at once, but its tap began the 20 s wait the later
        // comment refers to.
        showPub(portal, "P9999").await();
        // After this 4 s gap, the second tap's own 20 s wait ends at about 24 s, well past the
        // first tap's.
        Thread.sleep(4000);
        PageCall call = showPub(portal, "P7001");
        waitFor("the session service", () -> shadowOf(app()).peekNextStartedService() != null);
        // The first tap's 20 s wait runs out before the session comes up.
        Thread.sleep(Math.max(0, first + 21000 - System.currentTimeMillis()));
        startRequestedService();
        waitFor("the session screen", () -> shadowOf(portal).peekNextStartedActivity() != null);
        assertEquals("", ((JSONObject) call.await().result).getString("msg"));
    }

    @Test
    public void unknownProductGetsTheServersMessage() throws Exception {
        // P9999 has no product on the server, and the server's text comes back to the page as msg.
        PageCall call = showPub(portal(), "P9999").await();
        assertEquals("未找到该产品", ((JSONObject) call.result).getString("msg"));
        // Nothing is sent to the gateway as command 266 for a refused product.
        assertEquals(0, gateway.commands(266).size());
    }

    @Test
    public void wrongSignatureIsRefused() throws Exception {
        // The server holds another key for the app, so the client's signature does not match.
        serveApi(Files.readString(HttpApiServer.DEFAULT_DATA).replace("YOUR_APP_KEY", "OTHER_APP_KEY"));
        PageCall call = showPub(portal(), "P7001").await();

        // The server answers 401, the page gets the client's generic retry text, and no command
        // 266 is sent.
        assertEquals(401, api.awaitRequest(CONNINFO, 0).result());
        assertEquals("发生其他错误，请重试", ((JSONObject) call.result).getString("msg"));
        assertEquals(0, gateway.commands(266).size());
    }

    // ---- 2. update check ----

    @Test
    public void checkUpdateWithTheNewestVersionHasNoNew() throws Exception {
        // With the default data the server offers no newer release, so isHasNew is false and no
        // dialog is built.
        PageCall call = call(portal(), "checkUpdate", null).await();
        assertFalse(((JSONObject) call.result).getBoolean("isHasNew"));
        assertNull(latestDialog());
    }

    @Test
    public void newerVersionShowsTheNotesAndUpdateDownloads() throws Exception {
        NewWebProContentActivity portal = portal();
        // force false makes the offered release optional.
        serveApi(String.format(NEWER, false));
        PageCall call = call(portal, "checkUpdate", null).await();
        assertTrue(((JSONObject) call.result).getBoolean("isHasNew"));

        AlertDialog dialog = latestDialog();
        assertEquals("更新提示", shadowOf(dialog).getTitle().toString());
        assertEquals("修复登录问题\n提升速度", shadowOf(dialog).getMessage().toString());
        assertEquals("更新", pressed(dialog, DialogInterface.BUTTON_POSITIVE));
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download is queued, and it is for the release's download_url.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(API + "/download/client-6.1.apk", shadowOf(request).getUri().toString());
        // An optional update leaves the portal open after the download starts.
        assertFalse(portal.isFinishing());
    }

    @Test
    public void forcedUpdateFinishesThePortalWhenTheDialogCloses() throws Exception {
        NewWebProContentActivity portal = portal();
        serveApi(String.format(NEWER, true));
        call(portal, "checkUpdate", null).await();

        AlertDialog dialog = latestDialog();
        assertEquals("更新提示(强制更新)", shadowOf(dialog).getTitle().toString());
        // For a forced update, closing the dialog with the negative button finishes the portal.
        pressed(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(portal.isFinishing());
    }

    @Test
    public void launchChecksForUpdatesOnceADay() throws Exception {
        // The newer release is served before the first portal opens, so the launch itself checks
        // and shows the dialog without any page call.
        serveApi(String.format(NEWER, false));
        portal();
        waitFor("the update dialog", () -> latestDialog() != null);
        assertEquals("更新提示", shadowOf(latestDialog()).getTitle().toString());

        // The same day the next launch does not ask; only the page's own check goes out.
        call(portal(), "checkUpdate", null).await();
        // Two requests in total: the first launch's check and the page's own checkUpdate; the
        // second launch sent none.
        assertEquals(2, api.requests().size());
    }

    // ---- 3.-5. clipboard, status bar, cache ----

    @Test
    public void copyToPastBoardPutsTheTextOnTheClipboard() throws Exception {
        // The bridge argument here is a plain string, not a JSON object.
        call(portal(), "copyToPastBoard", "账套 7001");
        ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("账套 7001", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void statusBarColorAppliesOnceTheWelcomeCoverHasGone() throws Exception {
        NewWebProContentActivity portal = portal();
        View decor = portal.getWindow().getDecorView();
        call(portal, "changeStatusBarColor", "light");
        // After 1 s the welcome cover is still up, so the "light" request is held rather than
        // applied.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The cover keeps its dark status bar text for now.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        // After 3 more seconds, 4 s in all, the cover has gone. The held "light" request now takes
        // effect and clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR with no further call.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(portal.getWebProPresenter().isWelcomeUIExist());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // With the cover gone, "dark" sets the flag again at once, without idling the looper.
        call(portal, "changeStatusBarColor", "dark");
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void clearCacheClearsTheWebViewCacheToastsAndCompletes() throws Exception {
        NewWebProContentActivity portal = portal();
        // One call clears the web view cache including disk files, completes with a null result
        // and shows a toast.
        PageCall call = call(portal, "clearCache", null).await();
        assertTrue(shadowOf(webView(portal)).didClearCacheIncludeDiskFiles());
        assertNull(call.result);
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
    }

    // ---- 6. back key ----

    @Test
    public void backOnTheRootPageExitsOnTheSecondPress() {
        NewWebProContentActivity portal = portal();
        // The host's clock starts near 0; the user presses Back once the welcome cover has gone.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // The first Back on the root page only shows the toast and keeps the portal open.
        back(portal);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(portal.isFinishing());
        // The second press follows straight after the first, so the portal finishes.
        back(portal);
        assertTrue(portal.isFinishing());
    }

    @Test
    public void backElsewhereGoesBackInThePage() {
        NewWebProContentActivity portal = portal();
        // The page moves on from its root, as the web engine records it.
        shadowOf(webView(portal)).pushEntryToHistory("https://web.vendor.example/app/#Login");
        shadowOf(webView(portal)).pushEntryToHistory("https://web.vendor.example/app/#Products");
        // With history beyond the root, Back calls goBack once, shows no toast and returns the web
        // view to #Login.
        back(portal);
        assertEquals(1, shadowOf(webView(portal)).getGoBackInvocations());
        assertEquals("https://web.vendor.example/app/#Login", webView(portal).getUrl());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(portal.isFinishing());
    }

    @Test
    public void volumeKeysKeepTheirDefaultHandling() {
        NewWebProContentActivity portal = portal();
        // For a volume key onKeyDown returns false, leaving the event to the default handling.
        assertFalse(portal.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    // ---- 7. logged in elsewhere ----

    private static void loggedInElsewhere(String text) {
        // Runs MainActivity.notifyfromcloud through ShadowRDPConnection.onEngine, with the text
        // encoded as GBK bytes and the other arguments fixed at 0, 0, 0 and 100.
        ShadowRDPConnection.onEngine(() -> MainActivity.notifyfromcloud(0,
                text.getBytes(Charset.forName("GBK")), 0, 0, 100));
    }

    @Test
    public void loggedInElsewhereOverAPublicProductShowsTheNotice() throws Exception {
        NewWebProContentActivity portal = portal();
        openPublic(portal);
        loggedInElsewhere("您的账号已在其他设备登录");

        // The notice appears asynchronously, so the test waits for the dialog before reading it.
        waitFor("the notice", () -> latestDialog() != null);
        AlertDialog dialog = latestDialog();
        assertEquals("您的账号已在其他设备登录", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // Besides the notice, a command 268 whose kind field is logoff must have reached the
        // gateway.
        assertTrue(gateway.commands().stream().anyMatch(c -> c.cmd() == 268 && "logoff".equals(c.fields().get("kind"))));
    }

    @Test
    public void loggedInElsewhereWithoutAPublicProductClosesTheSession() throws Exception {
        NewWebProContentActivity portal = portal();
        PrivateCloudTest.login(portal, "corp01");
        MainActivity main = PrivateCloudTest.openProduct(portal, 1);
        // An empty text with only a private session closes the session screen and leaves the
        // message in GlobalCacheData instead of showing a dialog.
        loggedInElsewhere("");

        waitFor("the session screen to close", main::isFinishing);
        assertEquals("当前账套已被强制退出!", GlobalCacheData.mMessage);
        assertNull(latestDialog());
    }

    // ---- 8. connectivity helpers ----

    @Test
    public void connectivityHelpersCallTheirListenersUntilUnregistered() {
        List<String> heard = new ArrayList<>();
        Context context = app();
        // The receiver in this app and the one in the zxing utility package are both registered on
        // the same context, each with a listener that records its source.
        com.galsavo.remote.newdata.receiver.NetWorkChangReceiver.registerReceiver(context,
                (type, connected) -> heard.add("newdata " + type + " " + connected));
        com.renvozo.android_zxinglibrary.utils.NetWorkChangReceiver.registerReceiver(context,
                (type, connected) -> heard.add("zxing " + type + " " + connected));

        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        context.sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        // A Wi-Fi CONNECTED broadcast gives each listener type 1 (TYPE_WIFI) and true; the
        // expected list also fixes the order.
        assertEquals(List.of("newdata 1 true", "zxing 1 true"), heard);

        com.galsavo.remote.newdata.receiver.NetWorkChangReceiver.unRegisterReceiver(context);
        com.renvozo.android_zxinglibrary.utils.NetWorkChangReceiver.unRegisterReceiver(context);
        context.sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        // After both unregister, the same broadcast adds nothing, so the list still holds 2
        // entries.
        assertEquals(2, heard.size());
    }

    // ---- 9. requests ----

    /** A local server that records each request's raw query and answers once {@code go} opens. */
    private static HttpServer server(List<String> queries, CountDownLatch go) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress().
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            // The raw query keeps the percent-encoding exactly as the client sent it.
            queries.add(ex.getRequestURI().getRawQuery());
            try {
                // Waits at most 5 s, so the response still goes out if go is never opened; an
                // interrupt is ignored and the answer sent anyway.
                go.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            // Length -1 means the response has no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        s.start();
        return s;
    }

    @Test
    public void getParametersAreSentEncoded() throws Exception {
        List<String> queries = new ArrayList<>();
        // A latch already at 0 lets the server answer at once.
        HttpServer s = server(queries, new CountDownLatch(0));
        try {
            NetManager.getNewInstance(app()).url("http://127.0.0.1:" + s.getAddress().getPort() + "/q")
                    .get().addStrParams("name", "A&B=C #1").sync();
        } finally {
            s.stop(0);
        }
        // Each reserved character is escaped: & becomes %26, = becomes %3D, the space %20 rather
        // than +, and # becomes %23.
        assertEquals(List.of("name=A%26B%3DC%20%231"), queries);
    }

    @Test
    public void closingTheScreenCancelsItsPendingRequest() throws Exception {
        List<String> heard = new ArrayList<>();
        CountDownLatch go = new CountDownLatch(1);
        HttpServer s = server(new ArrayList<>(), go);
        // A plain Activity serves as the context that owns the request.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        NetManager.getNewInstance(screen).url("http://127.0.0.1:" + s.getAddress().getPort() + "/q").post()
                .addStrParams("a", "1").async(new NetManager.RequestCallBack() {
                    public void success(NetManager manager, String data) { heard.add("success"); }
                    public void fail(NetManager manager, IOException e) { heard.add("fail"); }
                });
        // The context's requests are removed before the server may answer; the latch opens only
        // afterwards, so any response arrives after the cancel.
        NetManager.removeContextNet(screen);
        go.countDown();
        // Polls up to 50 times at 40 ms, about 2 s, running main-looper tasks so a callback that
        // was delivered would be recorded.
        for (int i = 0; i < 50 && heard.isEmpty(); i++) {
            Thread.sleep(40);
            ShadowLooper.idleMainLooper();
        }
        s.stop(0);
        // Neither success nor fail is called for the cancelled request.
        assertEquals(List.of(), heard);
    }
}
