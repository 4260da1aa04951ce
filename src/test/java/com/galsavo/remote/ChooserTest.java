/*
 * Exercises the app chooser reached by logging in through LoginActivity against the test gateway
 * and the shadowed RDP engine, plus ServerApp, AppDataAdapter_new, ClickChangeGrayImageView and
 * VerifyServer's logout request on their own. choose stores a showKind (0 for the list, 1 for
 * pages), logs in, waits for the chooser to be started, starts the session through startSession
 * and opens the chooser. startSession can add a Connecting listener that holds the engine at state
 * 2, so a tap can be seen waiting behind the loading dialog until the test releases it. cleanUp
 * releases and removes that listener, calls breakHeart on any NewVerifyServer, and resets
 * StoreUtil.spf and MainActivity.mToExit, static state that would otherwise carry over between
 * tests.
 */
package com.galsavo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.utils.StoreUtil;
import com.galsavo.remote.verify.NewVerifyServer;
import com.galsavo.remote.verify.VerifyServer;
import com.galsavo.remote.view.ChooserLayout_new;
import com.galsavo.remote.view.ClickChangeGrayImageView;
import com.galsavo.stubs.GatewayServer;
import com.galsavo.stubs.ShadowRDPConnection;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ChooserTest extends HostTestBase {

    /** Holds the engine at state 2 (connecting) until released, as a slow RDP connect would. */
    static final class Connecting implements RDPConnection.OnStateChangedListener {
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Volatile because startSession polls it from the test thread through waitFor.
         */
        volatile boolean held;

        public void changed(int state) {
            if (state == 2 && release.getCount() > 0) {
                held = true;
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    private Connecting connecting;

    @After
    public void cleanUp() {
        // Counting down first frees any engine thread still blocked in changed before the listener
        // is removed.
        if (connecting != null) {
            connecting.release.countDown();
            RDPConnection.removeStateChangedListener(connecting);
        }
        if (NewVerifyServer.instance != null) {
            NewVerifyServer.instance.breakHeart();
        }
        StoreUtil.spf = null;
        MainActivity.mToExit = 0;
    }

    /** Logs in through the login screen; the session service starts, held at "connecting" if asked. */
    AppChoserForPhoneActivity choose(String account, int showKind, boolean holdConnecting) {
        LoginActivity login = LoginTest.openLogin();
        // Written before the login so the chooser opens in the wanted mode: 0 shows the list, 1
        // shows the paged view.
        StoreUtil.getInstance(login).edit().putInt("showKind", showKind).commit();
        LoginTest.submit(login, account, R.id.login);
        // peek leaves the started intent queued, so openStarted can still read it.
        waitFor("the app chooser", () -> shadowOf(login).peekNextStartedActivity() != null);
        startSession(holdConnecting);
        return openStarted(login, AppChoserForPhoneActivity.class);
    }

    void startSession(boolean holdConnecting) {
        if (holdConnecting) {
            // Only one Connecting may be registered; a second startSession, as in
            // dropAndReconnect, replaces the old one.
            if (connecting != null) {
                RDPConnection.removeStateChangedListener(connecting);
            }
            connecting = new Connecting();
            RDPConnection.addStateChangedListener(connecting);
        }
        startRequestedService();
        // With a hold, this waits until the engine thread is blocked inside changed; without one,
        // until the shadow reports state 3.
        waitFor("the engine", () -> holdConnecting ? connecting.held : ShadowRDPConnection.state() == 3);
    }

    /**
     * getNextStartedActivity removes the intent, so the next call sees the app opened after it.
     */
    static ServerApp opened(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return (ServerApp) next.getSerializableExtra("ServerApp");
    }

    static boolean loadingShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog must be the latest one, still showing, and must hold the loading message
        // somewhere in its view tree.
        return d != null && d.isShowing() && hasText(d, "正在打开应用，请稍候...");
    }

    static boolean hasText(Dialog d, String text) {
        ArrayList<View> out = new ArrayList<>();
        // findViewsWithText searches the whole decor view, matching any view whose text contains
        // the given string, ignoring case.
        d.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }

    /**
     * Taps the settings entry; the latest dialog is then the settings menu.
     */
    static Dialog settings(AppChoserForPhoneActivity chooser) {
        chooser.findViewById(R.id.setting_tv).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Taps one row of a fresh settings menu and returns the dialog that row opened.
     */
    static Dialog openSetting(AppChoserForPhoneActivity chooser, int row) {
        settings(chooser).findViewById(row).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theListShowsEachAppWithIconAndName() throws Exception {
        AppChoserForPhoneActivity chooser = choose("corp01", 0, false);
        ListView list = chooser.findViewById(R.id.app_listShow);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.viewflow).getVisibility());
        // corp01 has two apps; row 1 must show Inventory with an icon, over the default background
        // public_bg_image_0.
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Inventory", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.app_icon)).getBackground() != null);
        assertEquals(R.drawable.public_bg_image_0,
                shadowOf(chooser.findViewById(R.id.root_rel).getBackground()).getCreatedFromResId());
    }

    /** Where the filled (current page) dot is drawn: -1 left half, 1 right half, 0 none. */
    static int filledDot(CircleFlowIndicator dots) {
        // Real pixels are needed here, which the calling test gets from NATIVE graphics mode; the
        // middle row is scanned left to right and the first pure white pixel decides the half.
        Bitmap bitmap = Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            if (bitmap.getPixel(x, bitmap.getHeight() / 2) == Color.WHITE) {
                return x < bitmap.getWidth() / 2 ? -1 : 1;
            }
        }
        return 0;
    }

    /** Every cell of every page lies inside its page and shows its app's name. */
    static void cellsInsideTheirPages(ViewFlow flow) {
        for (int p = 0; p < flow.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) flow.getChildAt(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                ViewGroup cell = (ViewGroup) page.getChildAt(i);
                // The name is taken as the cell's second child.
                TextView name = (TextView) cell.getChildAt(1);
                String at = "page " + p + " cell " + i + " at " + cell.getLeft() + "," + cell.getTop() + "-" + cell.getRight() + "," + cell.getBottom();
                assertTrue(at, new Rect(0, 0, page.getWidth(), page.getHeight()).contains(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom()));
                assertTrue(at, new Rect(0, 0, cell.getWidth(), cell.getHeight()).contains(name.getLeft(), name.getTop(), name.getRight(), name.getBottom())
                        && name.getWidth() > 0 && name.getText().toString().startsWith("App "));
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    public void pagesHoldTwelveAppsInPortraitAndTheDotsFollowThePage() throws Exception {
        // corp-many has 13 apps: portrait pages of 12 give 12 and 1, and the filled dot starts on
        // the left.
        AppChoserForPhoneActivity chooser = choose("corp-many", 1, false);
        ViewFlow flow = chooser.findViewById(R.id.viewflow);
        cellsInsideTheirPages(flow);
        CircleFlowIndicator dots = chooser.findViewById(R.id.viewflowindic);
        assertEquals(View.VISIBLE, flow.getVisibility());
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.app_listShow).getVisibility());
        assertEquals(2, flow.getChildCount());
        assertEquals(12, ((ChooserLayout_new) flow.getChildAt(0)).getChildCount());
        assertEquals(1, ((ChooserLayout_new) flow.getChildAt(1)).getChildCount());
        assertEquals(-1, filledDot(dots));

        // A swipe from near the right edge to x 10: with right at 1000, the moves go to 800, 600,
        // 400, 200 and 0, 20 ms apart, then the up at 120 ms. An idle second lets the scroll
        // settle before the dot is read again.
        long t = SystemClock.uptimeMillis();
        int y = flow.getHeight() / 2, right = flow.getWidth() - 10;
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int i = 1; i <= 5; i++) {
            flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, right - i * right / 5f, y, 0));
        }
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, filledDot(dots));
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp-land-xxhdpi")
    public void pagesHoldTenAppsInLandscape() throws Exception {
        // Landscape pages hold 10 of the 13 apps, leaving 3 on page 2.
        AppChoserForPhoneActivity chooser = choose("corp-many", 1, false);
        ViewFlow flow = chooser.findViewById(R.id.viewflow);
        assertEquals(10, ((ChooserLayout_new) flow.getChildAt(0)).getChildCount());
        assertEquals(3, ((ChooserLayout_new) flow.getChildAt(1)).getChildCount());
        cellsInsideTheirPages(flow);
    }

    @Test
    @Config(qualifiers = "w280dp-h653dp-xxhdpi")
    public void onANarrowPhoneTheLastColumnStaysOnItsPage() throws Exception {
        // A width of 280dp checks that the narrowest layout still keeps each cell and its name
        // inside the page.
        cellsInsideTheirPages(choose("corp-many", 1, false).findViewById(R.id.viewflow));
    }

    /** The session drops; a tap reconnects at the gateway; the service starts again, held at "connecting". */
    void dropAndReconnect(Runnable tap) throws InterruptedException {
        // State 4 is awaited before the tap, so the tap meets a dropped session.
        ShadowRDPConnection.serverDisconnect(0);
        assertTrue(ShadowRDPConnection.awaitState(4, 5000));
        // Counts gateway commands of code 266 before the tap: the tap must add exactly one and
        // show the reconnect toast.
        int logins = gateway.commands(266).size();
        tap.run();
        waitFor("the reconnect", () -> "已经恢复连接".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(logins + 1, gateway.commands(266).size());
        // The restarted service is held at connecting again, so the next tap also has to wait
        // behind the loading dialog.
        startSession(true);
    }

    @Test
    public void aListAppOpensOnceConnectedAndAfterAReconnect() throws Exception {
        AppChoserForPhoneActivity chooser = choose("corp01", 0, true);
        ListView list = chooser.findViewById(R.id.app_listShow);
        // Item 1 is Inventory; the engine is held, so only the loading dialog appears until
        // release.
        list.performItemClick(null, 1, 1);
        assertTrue(loadingShown());
        connecting.release.countDown();
        waitFor("the app", () -> shadowOf(chooser).peekNextStartedActivity() != null);
        assertEquals("Inventory", opened(chooser).getAppName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // After the drop, the first tap on item 0 only reconnects; the second tap on item 0 is the
        // one that opens Ledger.
        dropAndReconnect(() -> list.performItemClick(null, 0, 0));
        list.performItemClick(null, 0, 0);
        assertTrue(loadingShown());
        connecting.release.countDown();
        waitFor("the app", () -> shadowOf(chooser).peekNextStartedActivity() != null);
        assertEquals("Ledger", opened(chooser).getAppName());
    }

    @Test
    public void anAppPathWithoutAFolderHasAnEmptyWorkingDir() {
        // The working dir is the path before the last backslash: "C:\Apps\ledger.exe" gives
        // "C:\Apps", and a bare file name gives "".
        ServerApp app = new ServerApp();
        app.setAppPath("notepad.exe");
        assertEquals("", app.getWorkingDir());
        app.setAppPath("C:\\Apps\\ledger.exe");
        assertEquals("C:\\Apps", app.getWorkingDir());
    }

    @Test
    public void aGrayImageButtonClicksFromTheKeyboardToo() {
        ClickChangeGrayImageView button = new ClickChangeGrayImageView(app(), null);
        AtomicInteger clicks = new AtomicInteger();
        button.setOnClickListener(v -> clicks.incrementAndGet());
        // performClick takes the same path as keyboard or accessibility activation, with no touch
        // event, and must still reach the listener exactly once.
        button.performClick(); // as D-pad centre, Enter or accessibility do
        assertEquals(1, clicks.get());
    }

    static View cell(AppChoserForPhoneActivity chooser, int page, int index) {
        ViewFlow flow = chooser.findViewById(R.id.viewflow);
        // Cells are the direct children of each page.
        return ((ViewGroup) flow.getChildAt(page)).getChildAt(index);
    }

    @Test
    public void aPageCellOpensItsAppAndAfterAReconnect() throws Exception {
        AppChoserForPhoneActivity chooser = choose("corp-many", 1, false);
        // Page 1 cell 0 is the 13th app; with the session up it opens at once and the orientation
        // stays SENSOR.
        cell(chooser, 1, 0).performClick();
        assertEquals("App 13", opened(chooser).getAppName());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, chooser.getRequestedOrientation());

        dropAndReconnect(() -> cell(chooser, 0, 0).performClick());
        // While a cell waits for the held session, the orientation is locked to PORTRAIT.
        cell(chooser, 0, 1).performClick();
        assertTrue(loadingShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, chooser.getRequestedOrientation());
        connecting.release.countDown();
        waitFor("the app", () -> shadowOf(chooser).peekNextStartedActivity() != null);
        assertEquals("App 02", opened(chooser).getAppName());
    }

    @Test
    public void aReconnectAfterTheGatewayRestartedLogsInOnTheNewConnection() throws Exception {
        AppChoserForPhoneActivity chooser = choose("corp01", 0, false);
        // Stopping and restarting the gateway drops the login's connection, so the reconnect in
        // dropAndReconnect has to work over a new one.
        gateway.stop(); // the gateway restarts; the login's connection is gone
        gateway.start(5000, 1288);
        ListView list = chooser.findViewById(R.id.app_listShow);
        dropAndReconnect(() -> list.performItemClick(null, 0, 0));
    }

    @Test
    public void pagesOfEightNeedNoOrientationPagesFirst() {
        // No data yields 0 pages; 19 apps split into pages of 8 give 8, 8 and 3, with no
        // orientation set beforehand.
        AppDataAdapter_new adapter = new AppDataAdapter_new(app());
        assertEquals(0, adapter.getCount());
        ArrayList<ServerApp> apps = new ArrayList<>();
        for (int i = 0; i < 19; i++) {
            apps.add(new ServerApp("App " + i, "app" + i + ".exe", ""));
        }
        adapter.setData("all", apps);
        assertEquals(3, adapter.getCount());
        assertEquals(3, ((List<?>) adapter.getItem(2)).size());
    }

    @Test
    @Config(qualifiers = "land")
    public void aSessionLostWhileACellWaitsIsReportedAndItsOkLogsOut() throws Exception {
        // The landscape qualifier makes a waiting cell lock the orientation to LANDSCAPE.
        AppChoserForPhoneActivity chooser = choose("corp-many", 1, true);
        cell(chooser, 0, 2).performClick();
        assertTrue(loadingShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, chooser.getRequestedOrientation());
        Thread.sleep(200); // the cell's poll has seen "connecting"; the session comes up and drops before its next look
        // Released, the engine reaches state 3 and is then dropped to 4 while the cell is still
        // waiting, so the cell finds a lost session rather than one it can open.
        connecting.release.countDown();
        assertTrue(ShadowRDPConnection.awaitState(3, 5000));
        ShadowRDPConnection.serverDisconnect(0);
        assertTrue(ShadowRDPConnection.awaitState(4, 5000));

        // The failure alert unlocks the orientation back to SENSOR; its positive button must send
        // logout command 5 with protocol 55AA for corp-many, log off the engine and open no app.
        waitFor("the failure dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("RDP连接失败,请重新登录", shadowOf(failure).getMessage().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, chooser.getRequestedOrientation());
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        GatewayServer.Command logout = gateway.awaitCommand(5, 5000);
        assertEquals("55AA", logout.protocol());
        assertEquals("corp-many", logout.user());
        assertFalse(ShadowRDPConnection.calls("logoff").isEmpty());
        assertNull(shadowOf(chooser).peekNextStartedActivity());
    }

    @Test
    public void settingsSwitchTheModeAndTheSkin() throws Exception {
        AppChoserForPhoneActivity chooser = choose("corp01", 0, false);
        Dialog dialog = settings(chooser);
        // In list mode, the menu offers the grid mode; a tap switches to the paged view and stores
        // showKind 1.
        assertEquals("九宫格式显示", ((TextView) dialog.findViewById(R.id.showHints)).getText().toString());
        dialog.findViewById(R.id.setting_showKind).performClick();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.viewflow).getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.app_listShow).getVisibility());
        assertEquals(1, StoreUtil.getInstance(chooser).getInt("showKind", 0));

        openSetting(chooser, R.id.setting_skin_rel);
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.skin_linear).getVisibility());
        Gallery gallery = chooser.findViewById(R.id.gallery_change_bg);
        // The skin gallery starts at item 103, and picking item 104 must set public_bg_image_2 on
        // the root layout.
        assertEquals(103, gallery.getSelectedItemPosition());
        gallery.performItemClick(null, 104, 104);
        assertEquals(R.drawable.public_bg_image_2,
                shadowOf(chooser.findViewById(R.id.root_rel).getBackground()).getCreatedFromResId());
        chooser.findViewById(R.id.skin_cancel).performClick();
        assertEquals(View.GONE, chooser.findViewById(R.id.skin_linear).getVisibility());

        // StoreUtil.spf is only cleared after the test, so the second login reads the mode and
        // skin saved above.
        LoginActivity login = LoginTest.openLogin(); // the next login finds the saved mode and skin
        LoginTest.submit(login, "corp01", R.id.login);
        waitFor("the app chooser", () -> shadowOf(login).peekNextStartedActivity() != null);
        AppChoserForPhoneActivity again = openStarted(login, AppChoserForPhoneActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.viewflow).getVisibility());
        assertEquals(R.drawable.public_bg_image_2,
                shadowOf(again.findViewById(R.id.root_rel).getBackground()).getCreatedFromResId());
    }

    static void changePassword(AppChoserForPhoneActivity chooser, String old, String nw, String confirm) {
        // Each call opens a fresh password dialog from the settings menu, fills old, new and
        // confirm, and presses OK.
        Dialog d = openSetting(chooser, R.id.motifypswd_rel);
        ((EditText) d.findViewById(R.id.original_in_pswd)).setText(old);
        ((EditText) d.findViewById(R.id.new_in_pswd)).setText(nw);
        ((EditText) d.findViewById(R.id.sure_in_pswd)).setText(confirm);
        d.findViewById(R.id.sure_btn).performClick();
    }

    @Test
    public void passwordChangeChecksTheFormAndAsksTheGateway() throws Exception {
        AppChoserForPhoneActivity chooser = choose("corp01", 0, false);
        // The first four forms are refused with a toast before anything is sent, so no command 270
        // reaches the gateway; a wrong old password "9" is one of these.
        changePassword(chooser, "", "2", "2");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        changePassword(chooser, "1", "2", "3");
        assertEquals("您两次输入的新密码不一致,请重新输入", ShadowToast.getTextOfLatestToast());
        changePassword(chooser, "1", "1", "1");
        assertEquals("您未修改密码", ShadowToast.getTextOfLatestToast());
        changePassword(chooser, "9", "2", "2");
        assertEquals("您输入的原密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(gateway.commands(270).isEmpty());

        // A valid change is sent as command 270, and the gateway's stored password for corp01
        // becomes the new one.
        changePassword(chooser, "1", "2", "2");
        waitFor("the reply", () -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", gateway.password("corp01"));
        changePassword(chooser, "2", "3", "3"); // the new password is the one to give next
        waitFor("the reply", () -> gateway.commands(270).size() == 2);
        assertEquals("3", gateway.password("corp01"));
    }

    @Test
    public void feedbackGoesToTheAdministratorAndTheMaker() throws Exception {
        AppChoserForPhoneActivity chooser = choose("corp01", 0, false);
        // The feedback menu leads to two forms; empty fields are refused with a toast before
        // sending.
        Dialog menu = openSetting(chooser, R.id.setting_feedback_rel);
        menu.findViewById(R.id.feedback_anim_btn).performClick();
        Dialog adm = ShadowDialog.getLatestDialog();
        adm.findViewById(R.id.adm_submit_btn).performClick();
        assertEquals("反馈的标题或内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) adm.findViewById(R.id.in_title_et)).setText("Printer");
        ((EditText) adm.findViewById(R.id.in_content_et)).setText("Ledger cannot print");
        adm.findViewById(R.id.adm_submit_btn).performClick();
        waitFor("the reply", () -> "反馈给管理员成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(menu.isShowing());

        menu = openSetting(chooser, R.id.setting_feedback_rel);
        menu.findViewById(R.id.feedback_menufacturer_btn).performClick();
        Dialog maker = ShadowDialog.getLatestDialog();
        ((EditText) maker.findViewById(R.id.menufacturee_title_et)).setText("Idea");
        ((EditText) maker.findViewById(R.id.menufacturer_content_et)).setText("Dark skin");
        maker.findViewById(R.id.menufacturer_submit_btn).performClick();
        waitFor("the reply", () -> "成功反馈给厂商".equals(ShadowToast.getTextOfLatestToast()));
        // The administrator's entry is recorded as kind, user, title and content; the maker's
        // entry starts with "maker".
        assertEquals(List.of("admin", "corp01", "Printer", "Ledger cannot print"), List.of(gateway.feedback().get(0)));
        assertEquals("maker", gateway.feedback().get(1)[0]);
    }

    @Test
    public void aboutAndUpdateAnswerInTheSettings() throws Exception {
        AppChoserForPhoneActivity chooser = choose("corp01", 0, false);
        // About shows its title and closes on cancel; update answers with the up-to-date toast.
        Dialog about = openSetting(chooser, R.id.setting_about_rel);
        assertEquals("关于示例智慧登录", ((TextView) about.findViewById(R.id.tv1)).getText().toString());
        about.findViewById(R.id.about_cancel).performClick();
        assertFalse(about.isShowing());

        settings(chooser).findViewById(R.id.rl_setting_update).performClick();
        assertEquals("当前版本是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutAsksFirstCancelKeepsTheSessionAndOkLogsOutBeforeTheExit() throws Exception {
        AppChoserForPhoneActivity chooser = choose("corp01", 0, false);
        chooser.findViewById(R.id.logout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("注销", shadowOf(confirm).getTitle().toString());
        assertEquals("确定要注销当前用户吗？", shadowOf(confirm).getMessage().toString());
        // Cancel must close the dialog, send no command 5 and leave the engine at state 3.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(confirm.isShowing());
        assertTrue(gateway.commands(5).isEmpty());
        assertEquals(3, ShadowRDPConnection.state());

        chooser.findViewById(R.id.logout).performClick();
        AtomicInteger framesAtExit = new AtomicInteger(-1);
        // DoNotInstrument keeps Robolectric's instrumentation off this class. checkPermission
        // allows everything else, and checkExit notes how many logout frames the gateway holds,
        // then throws to stop the exit.
        @DoNotInstrument class NoExit extends SecurityManager { // System.exit(0) is refused and noted
            public void checkPermission(Permission p) {}
            public void checkExit(int status) {
                framesAtExit.set(gateway.commands(5).size());
                throw new SecurityException("System.exit with " + framesAtExit + " logout frames at the gateway");
            }
        }
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            // The click runs while the test holds the gateway's monitor; framesAtExit of 1 then
            // shows that the logout frame was delivered before System.exit was reached.
            synchronized (gateway) { // a slow gateway: it takes the frame only after 确定 has run
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
            }
            waitFor("the exit", () -> framesAtExit.get() >= 0);
        } finally {
            // Restored in finally, so a failed wait does not leave exits blocked for later tests.
            System.setSecurityManager(old);
        }
        assertEquals(1, framesAtExit.get());
        assertEquals("corp01", gateway.commands(5).get(0).user());
        assertFalse(ShadowRDPConnection.calls("logoff").isEmpty());
        assertTrue(chooser.isFinishing());
    }

    /** The logout request of 注销 to this port; its reader thread waits for the answer. */
    static Thread logoutRequest(int port) {
        VerifyServer.clean();
        VerifyServer verify = VerifyServer.getInstance();
        verify.setLogoutInfo("gateway.test", port, "corp01");
        return verify.Process(2);
    }

    @Test
    public void theLogoutRequestEndsWhenTheGatewayClosesOrResetsTheConnection() throws Exception {
        // Case 1: the gateway takes the logout, then shuts down before answering; the reader
        // thread must end within 3 s.
        Thread reader = logoutRequest(1288);
        assertEquals("corp01", gateway.awaitCommand(5, 5000).user());
        gateway.stop(); // before the main looper has taken the answer
        reader.join(3000);
        assertFalse(reader.isAlive());

        // Case 2: a bare loopback socket on a free port reads once from the request, then closes
        // with SO_LINGER 0, which sends a reset; the reader must again end within 3 s.
        try (ServerSocket reset = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            reader = logoutRequest(reset.getLocalPort());
            Socket s = reset.accept();
            s.getInputStream().read(new byte[29]);
            s.setSoLinger(true, 0);
            s.close();
            reader.join(3000);
            assertFalse(reader.isAlive());
        }
    }

    @Test
    public void exitLogsOffTheEngineAndTheGatewayBeforeTheAppEnds() throws Exception {
        AppChoserForPhoneActivity chooser = choose("corp01", 0, false);
        // Back opens the exit dialog; its cancel closes it and leaves the session running.
        chooser.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.cancel_btn).performClick();
        assertFalse(exit.isShowing());

        settings(chooser).findViewById(R.id.logout_btn).performClick();
        exit = ShadowDialog.getLatestDialog();
        long clicked = System.currentTimeMillis();
        exit.findViewById(R.id.sure_btn).performClick();
        // From here on the main looper is not run: the app's last step, System.exit, waits on it.
        try {
            // Command 268 must arrive with kind logoff for corp01; the engine reaches state 4 with
            // logoff called, and mToExit reaches 2 within 3 s of the click.
            GatewayServer.Command logoff = gateway.awaitCommand(268, 5000);
            assertEquals("logoff", logoff.fields().get("kind"));
            assertEquals("corp01", logoff.user());
            assertTrue(ShadowRDPConnection.awaitState(4, 5000));
            assertFalse(ShadowRDPConnection.calls("logoff").isEmpty());
            while (MainActivity.mToExit != 2 && System.currentTimeMillis() < clicked + 3000) {
                Thread.sleep(20);
            }
            assertEquals(2, MainActivity.mToExit);
        } finally {
            // The exit step is queued for the main thread at most 3 s after the click: drop it unrun.
            Thread.sleep(Math.max(0, clicked + 4000 - System.currentTimeMillis()));
            // The exit step is posted on the Activity's private mHandler, read here by reflection;
            // clearing all of its callbacks and messages drops that step unrun.
            Field handler = Activity.class.getDeclaredField("mHandler");
            handler.setAccessible(true);
            ((Handler) handler.get(chooser)).removeCallbacksAndMessages(null);
        }
    }

    @Test
    public void helpOpensTheHelpList() throws Exception {
        AppChoserForPhoneActivity chooser = choose("corp01", 0, false);
        // The help entry starts HelpListActivity.
        chooser.findViewById(R.id.help_applist).performClick();
        assertEquals(HelpListActivity.class.getName(),
                shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }
}
