/*
 * Exercises the private-cloud path of the portal: logging in to a host, opening products by list
 * position in a session, logging out, and leaving a session to open another. login and openProduct
 * are public static, so PortalTest reuses them to set up a private session. openProduct waits for
 * the session screen to be requested and checks the call's empty msg. It then builds MainActivity,
 * waits up to 5000 ms for the connection to go idle, and waits again until the taskbar lists a
 * remote window.
 */
package com.galsavo.remote.newdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.HostTestBase;
import com.galsavo.remote.MainActivity;
import com.galsavo.remote.MainloopService;
import com.galsavo.remote.newdata.presenter.UserAgent;
import com.galsavo.remote.taskbar.Taskbar;
import com.galsavo.remote.utils.net.VerifyParams;
import com.galsavo.remote.view.RemoteView;
import com.galsavo.stubs.ShadowRDPConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class PrivateCloudTest extends HostTestBase {

    /** The page logs in to the private cloud; the OS starts the session service when asked. */
    public static JSONObject login(NewWebProContentActivity portal, String host) throws Exception {
        return pageLogin(portal, "loginForPrivateCloud", host);
    }

    public static MainActivity openProduct(NewWebProContentActivity portal, int position) throws Exception {
        // The page passes the product's list position as a bare int.
        PageCall call = call(portal, "clickProductItem", position);
        waitFor("the session screen", () -> shadowOf(portal).peekNextStartedActivity() != null);
        assertEquals("", ((JSONObject) call.await().result).getString("msg"));
        MainActivity main = openStarted(portal, MainActivity.class);
        ShadowRDPConnection.awaitIdle(5000);
        // A taskbar entry shows the remote window has appeared, so later checks can read it.
        waitFor("the remote window", () -> Taskbar.getTaskbarInstance().getTaskbarSize() > 0);
        return main;
    }

    @Test
    public void loginListsTheAccountsAppsWithIcons() throws Exception {
        NewWebProContentActivity portal = launchPortal();
        PageCall call = call(portal, "loginForPrivateCloud", "corp01");
        // Progress is reported before the session service is started, and its first entry carries
        // the expected text.
        waitFor("progress", () -> !call.progress.isEmpty());
        assertEquals("验证用户...", ((JSONObject) call.progress.get(0)).getString("msg"));
        waitFor("the session service", () -> shadowOf(app()).peekNextStartedService() != null);
        startRequestedService();
        JSONObject result = (JSONObject) call.await().result;

        assertEquals(3, ShadowRDPConnection.state());
        // A successful login leaves the static VerifyParams.isServiceExists flag set.
        assertTrue(VerifyParams.isServiceExists);
        assertEquals("", result.getString("msg"));
        JSONArray apps = result.getJSONArray("data");
        assertTrue(apps.length() > 0);
        JSONObject first = apps.getJSONObject(0);
        assertFalse(first.getString("appName").isEmpty());
        assertFalse(first.getString("appIconBase64").isEmpty());
        // The name given to login as host is what the gateway's first command 266 carries as the
        // user.
        assertEquals("corp01", gateway.commands(266).get(0).user());
    }

    @Test
    public void unknownAccountGetsTheErrorText() throws Exception {
        NewWebProContentActivity portal = launchPortal();
        JSONObject result = login(portal, "nobody");
        assertNotEquals("", result.getString("msg"));
        // A refused login reports a non-empty msg and starts no session.
        assertEquals(0, ShadowRDPConnection.sessionCount());
    }

    @Test
    public void refusedLoginsWatcherEndsWithThePresenter() throws Exception {
        NewWebProContentActivity portal = launchPortal();
        login(portal, "nobody");
        // The private mTimeOutThread is read by reflection, since the test needs the thread object
        // itself.
        Field field = UserAgent.class.getDeclaredField("mTimeOutThread");
        field.setAccessible(true);
        Thread watcher = (Thread) field.get(portal.getProCloudPresenter().mLoginAgent);
        portal.getProCloudPresenter().destroy();
        // Destroying the presenter must end that thread within 2000 ms.
        watcher.join(2000);
        assertFalse(watcher.isAlive());
    }

    @Test
    public void productClickOpensTheAppInTheSession() throws Exception {
        NewWebProContentActivity portal = launchPortal();
        login(portal, "corp01");
        MainActivity main = openProduct(portal, 1);

        // A private product starts the session screen with from_type 2, against 1 for a public
        // one.
        assertEquals(2, main.getIntent().getIntExtra("from_type", -1));
        String started = ShadowRDPConnection.calls("startupApp").get(0);
        // The first taskbar entry is named after the first window the connection reports, and
        // startupApp was given that window's path.
        assertEquals(ShadowRDPConnection.windows().get(0).title,
                Taskbar.getTaskbarInstance().getTaskbar().get(0).getName());
        assertTrue(started.contains(ShadowRDPConnection.windows().get(0).path));
        RemoteView view = main.findViewById(R.id.image);
        // The frame counts as drawn once the pixels at (5,5) and (6,6) match and are not 0, the
        // all-zero ARGB value.
        waitFor("the frame", () -> view.m_bitmap != null
                && view.m_bitmap.getPixel(5, 5) == view.m_bitmap.getPixel(6, 6)
                && view.m_bitmap.getPixel(5, 5) != 0);
    }

    @Test
    public void loginOutLogsOffAtTheGatewayAndStopsTheSession() throws Exception {
        NewWebProContentActivity portal = launchPortal();
        login(portal, "corp01");
        PageCall call = call(portal, "loginOut", null);
        // loginOut answers with an empty JSON object.
        assertEquals(0, ((JSONObject) call.await().result).length());

        // The gateway must have received a 55AA command 5 for user corp01.
        assertTrue(gateway.commands().stream().anyMatch(c -> "55AA".equals(c.protocol()) && c.cmd() == 5
                && "corp01".equals(c.user())));
        // The connection must reach state 4 within 5000 ms, and the session service must be
        // stopped.
        assertTrue(ShadowRDPConnection.awaitState(4, 5000));
        assertEquals(MainloopService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void leavingTheSessionReturnsToThePortal() throws Exception {
        NewWebProContentActivity portal = launchPortal();
        login(portal, "corp01");
        MainActivity main = openProduct(portal, 1);

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("退出提示", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the session screen to finish", main::isFinishing);
        // Confirming the exit dialog finishes the session screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());

        // Robolectric does not hand the result back by itself, so it is delivered to the portal
        // explicitly.
        shadowOf(portal).receiveResult(main.getIntent(),
                Activity.RESULT_OK, shadowOf(main).getResultIntent());
        // The private session stays up, so the next product opens without a new login.
        openProduct(portal, 2);
        // Still one command 266 after product 2 opens, so no second login was sent.
        assertEquals(1, gateway.commands(266).size());
    }
}
