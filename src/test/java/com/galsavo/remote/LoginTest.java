/*
 * Drives the login screen end to end against the local gateway. Each test builds LoginActivity,
 * fills its fields and clicks its buttons, then waits on toasts, the progress dialog's message or
 * recorded intents, and checks the commands the gateway received by number. The helpers run in a
 * fixed order: submit sends the form, and awaitChooser waits for the chooser intent, starts the
 * session service and only then opens the chooser. SMS flows are fed by turning the gateway's
 * outbox into SMS_RECEIVED broadcasts built from hand-made PDUs. After each test the heartbeat is
 * stopped and the skin store dropped, in addition to the base class teardown.
 */
package com.galsavo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.utils.StoreUtil;
import com.galsavo.remote.utils.net.ConnConstantValue;
import com.galsavo.remote.utils.net.VerifyParams;
import com.galsavo.remote.verify.NewVerifyServer;
import com.galsavo.remote.view.AboutActivity;
import com.galsavo.remote.view.LoginProgressDialog;
import com.galsavo.stubs.ShadowRDPConnection;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LoginTest extends HostTestBase {

    /** Ends the heartbeat a login started and forgets the skin store bound to this test's app. */
    @After
    public void stopHeartAndStore() {
        // instance stays null in tests that never reach a login, so the heartbeat is only broken
        // when one exists.
        if (NewVerifyServer.instance != null) {
            NewVerifyServer.instance.breakHeart();
        }
        // spf is static, so dropping it keeps the next test from using a store tied to this test's
        // Application.
        StoreUtil.spf = null;
    }

    static ActivityController<LoginActivity> loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class, new Intent(app(), LoginActivity.class)).setup();
    }

    static LoginActivity openLogin() {
        return loginScreen().get();
    }

    /** Types the account id into the form shown and presses the button. */
    static void submit(LoginActivity login, String account, int button) {
        ((EditText) login.findViewById(R.id.username)).setText(account);
        login.findViewById(button).performClick();
    }

    /** The chooser a login opened, with the session service the login asked for running. */
    static AppChoserForPhoneActivity awaitChooser(LoginActivity login) {
        // Peeking leaves the chooser intent queued for openStarted; the service is started before
        // the chooser is built.
        waitFor("the app chooser", () -> shadowOf(login).peekNextStartedActivity() != null);
        startRequestedService();
        return openStarted(login, AppChoserForPhoneActivity.class);
    }

    /** Logs in on the normal page and opens the chooser. */
    static AppChoserForPhoneActivity loginAndChoose(String account) {
        LoginActivity login = openLogin();
        submit(login, account, R.id.login);
        return awaitChooser(login);
    }

    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Anything other than a showing LoginProgressDialog gives null, so awaitMessage keeps
        // waiting instead of matching text from a closed dialog.
        return d instanceof LoginProgressDialog && d.isShowing()
                ? ((TextView) d.findViewById(R.id.dia_tv_msg)).getText().toString() : null;
    }

    static void awaitMessage(String text) {
        // Written as text.equals so a null message simply counts as no match.
        waitFor("the message " + text, () -> text.equals(message()));
    }

    /** A GSM SMS-DELIVER PDU with the text in UCS-2, as the phone network hands it over. */
    static byte[] smsPdu(String sender, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0); // no service centre
        b.write(0x04); // SMS-DELIVER
        // The address length is written as a count of digits, not bytes: 11 for an 11-digit
        // sender.
        b.write(sender.length());
        b.write(0x81);
        // Odd-length numbers get an F pad so the digits pair up evenly, e.g. "12345" becomes
        // "12345F".
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written with its second digit in the high nibble: "12" gives 0x21 and
            // "5F" gives 0xF5.
            b.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        b.write(0); // protocol id
        b.write(0x08); // UCS-2
        b.writeBytes(new byte[] {0x42, 0x10, 0x10, 0x21, 0, 0, 0}); // 2024-01-01 12:00:00
        // UTF-16BE uses two bytes per character, so a six-digit code gives 12 bytes, and for UCS-2
        // the length byte counts those octets.
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        b.write(ud.length);
        b.writeBytes(ud);
        return b.toByteArray();
    }

    /** Hands the gateway's outbox to the phone as SMS_RECEIVED broadcasts. */
    void deliverSms() {
        // Each outbox entry is read with index 2 as the sender and index 1 as the text.
        for (String[] sms : gateway.takeOutbox()) {
            Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED");
            // The pdus extra holds one PDU for each message, here a single one per broadcast.
            i.putExtra("pdus", new Object[] {smsPdu(sms[2], sms[1])});
            app().sendBroadcast(i);
        }
        // Idling lets the broadcast receivers run before the caller checks the code field.
        ShadowLooper.idleMainLooper();
    }

    static void flip(LoginActivity login, int id) {
        login.findViewById(id).performClick();
        // Two seconds of looper time let the page-turn animation finish so the new page's views
        // can be found.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the page turn
    }

    @Test
    public void normalLoginOpensTheChooserWithTheAccountsApps() throws Exception {
        LoginActivity login = openLogin();
        submit(login, "corp01", R.id.login);
        AppChoserForPhoneActivity chooser = awaitChooser(login);

        // The gateway records commands by number; the first 266 must carry the form's fixed
        // password.
        assertEquals("1", gateway.commands(266).get(0).fields().get("password"));
        assertEquals(2, gateway.commands(264).size());
        // Waits up to 5000 ms for the engine shadow to reach state 3.
        assertTrue(ShadowRDPConnection.awaitState(3, 5000));
        ListView list = chooser.findViewById(R.id.app_listShow);
        // corp01 has two apps on the gateway, so the chooser shows two rows.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void refusedLoginsShowTheirMessages() throws Exception {
        LoginActivity login = openLogin();
        submit(login, "alice", R.id.login); // the form sends "1", not alice's password
        awaitMessage("用户名或者密码错误请重试");
        // Cancelling closes the dialog so the second submit starts from the form again.
        ShadowDialog.getLatestDialog().findViewById(R.id.canel_login_btn).performClick();

        submit(login, "corp-busy", R.id.login);
        awaitMessage("该用户名已登录！");
        // Neither refusal may start another screen.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void theFormRefusesEmptyAccountAndMalformedAddress() throws Exception {
        LoginActivity login = openLogin();
        submit(login, "", R.id.login);
        assertEquals("服务器地址或ID不能为空", ShadowToast.getTextOfLatestToast());

        // Opens the address field so the typed address is used instead of the saved one.
        login.findViewById(R.id.input_ip_iv).performClick();
        ((EditText) login.findViewById(R.id.inputip_et)).setText("10..0.1");
        submit(login, "corp01", R.id.login);
        assertEquals("IP格式有误，请重新输入！", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.inputip_et)).setText("gateway.test:");
        submit(login, "corp01", R.id.login);
        assertEquals("端口号错误", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.inputip_et)).setText("127.0.0.1");
        submit(login, "corp01", R.id.login);
        assertEquals("IP格式有误，请重新输入！", ShadowToast.getTextOfLatestToast());
        assertNull(message());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After a second of looper time no progress dialog has shown and no 266 command has
        // reached the gateway, so all four refusals happen before any network call.
        assertTrue(gateway.commands(266).isEmpty());
    }

    @Test
    public void anAccountWithoutAppsEndsTheLoadingDialog() throws Exception {
        LoginActivity login = openLogin();
        submit(login, "corp-empty", R.id.login);
        awaitMessage("获取应用列表失败！");
        // The cancel button is shown so the dialog can be left after the failure.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.canel_login_btn).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void aRefusedLoginAfterAnEarlierSessionSendsOnlyTheRefusal() throws Exception {
        LoginActivity login = openLogin();
        List<Integer> got = Collections.synchronizedList(new ArrayList<>());
        // A leftover entry from a previous session is seeded so the test can show it does not
        // trigger extra handler messages.
        VerifyParams.appList.add(new Object()); // the last session's list
        try {
            NewVerifyServer.getInstance(login, "gateway.test", 5000, ConnConstantValue.VERIFY_UTIL_CLASS).login("alice", "1",
                    ConnConstantValue.APP_LIST_BEAN_CLASS, new Handler(Looper.getMainLooper(), msg -> got.add(msg.what)));
            // mLoginThread is private, so it is read by reflection to join the login worker rather
            // than polling; the join gives up after 10 seconds.
            Field thread = NewVerifyServer.class.getDeclaredField("mLoginThread");
            thread.setAccessible(true);
            ((Thread) thread.get(NewVerifyServer.instance)).join(10000);
            ShadowLooper.idleMainLooper();
            // The handler must have received exactly one message, with what 67082.
            assertEquals(List.of(67082), got);
        } finally {
            // A fresh list is set even on failure so later tests do not see the seeded entry.
            VerifyParams.appList = new ArrayList<>();
        }
    }

    @Test
    public void smsLoginTakesTheCodeFromTheSms() throws Exception {
        LoginActivity login = openLogin();
        flip(login, R.id.sms_login);
        assertEquals(View.INVISIBLE, login.findViewById(R.id.pswd_linear).getVisibility()); // version 1 hides it
        submit(login, "corp-sms", R.id.requestCode);
        // Both the code field and the toast are required, so the step only proceeds once the
        // request has been answered.
        waitFor("the code form", () -> login.findViewById(R.id.input_code) != null
                && "短信验证码已发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("corp-sms", gateway.commands(276).get(0).fields().get("name"));

        deliverSms();
        EditText code = login.findViewById(R.id.input_code);
        // The code field is filled from the delivered SMS without typing, and must equal the code
        // the gateway issued.
        assertEquals(gateway.pendingCode("corp-sms"), code.getText().toString());
        login.findViewById(R.id.submit).performClick();
        AppChoserForPhoneActivity chooser = awaitChooser(login);
        assertEquals("true", gateway.commands(277).get(0).fields().get("ok"));
        // corp-sms has one app, so the chooser shows a single row.
        assertEquals(1, ((ListView) chooser.findViewById(R.id.app_listShow)).getAdapter().getCount());
    }

    @Test
    public void aWrongSmsCodeIsRefused() throws Exception {
        LoginActivity login = openLogin();
        flip(login, R.id.sms_login);
        submit(login, "corp-sms", R.id.requestCode);
        waitFor("the code form", () -> login.findViewById(R.id.input_code) != null);
        ((EditText) login.findViewById(R.id.input_code)).setText("000000");
        login.findViewById(R.id.submit).performClick();
        awaitMessage("验证码错误/失效！");
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void accountsOnTheWrongPageAreSentToTheOtherAndThePagesSwitchBack() throws Exception {
        LoginActivity login = openLogin();
        submit(login, "corp-sms", R.id.login);
        awaitMessage("账户要求短信验证，\n请切换到短信登陆界面");

        flip(login, R.id.sms_login);
        submit(login, "corp01", R.id.requestCode);
        awaitMessage("账户为普通账户，\n请切换到普通登陆界面");
        flip(login, R.id.normal_login);
        assertTrue(login.findViewById(R.id.login) != null && login.findViewById(R.id.requestCode) == null);

        flip(login, R.id.sms_login);
        submit(login, "corp-sms", R.id.requestCode);
        waitFor("the code form", () -> login.findViewById(R.id.input_code) != null);
        // sms_back and, below, checkCode_return both lead from the code form back to the request
        // form.
        flip(login, R.id.sms_back);
        assertTrue(login.findViewById(R.id.requestCode) != null && login.findViewById(R.id.input_code) == null);

        submit(login, "corp-sms", R.id.requestCode);
        waitFor("the code form", () -> login.findViewById(R.id.input_code) != null);
        flip(login, R.id.checkCode_return);
        assertTrue(login.findViewById(R.id.requestCode) != null && login.findViewById(R.id.input_code) == null);
        // After leaving the code form the app no longer reports an SMS receiver as registered.
        assertFalse(App.getInstance().getSmsRegistered());
    }

    @Test
    public void theCodeInTheLoginReplyIsAskedForInItsDialog() throws Exception {
        LoginActivity login = openLogin();
        submit(login, "corp-code", R.id.login);
        waitFor("the code dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.et_sms) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button again = dialog.findViewById(R.id.btn_sms_again);
        // The resend button counts down from 60 and loses one per second of looper time: 60, then
        // 59 after one second.
        assertEquals("重新获取(60)", again.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("重新获取(59)", again.getText().toString());
        assertFalse(again.isEnabled());

        ((EditText) dialog.findViewById(R.id.et_sms)).setText(gateway.pendingCode("corp-code"));
        dialog.findViewById(R.id.btn_sms_ok).performClick();
        awaitChooser(login);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theCodeDialogAsksAgainAfterItsCountdownAndCancels() throws Exception {
        LoginActivity login = openLogin();
        submit(login, "corp-code", R.id.login);
        waitFor("the code dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.et_sms) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String first = gateway.pendingCode("corp-code");
        ((EditText) dialog.findViewById(R.id.et_sms)).setText("000000");
        dialog.findViewById(R.id.btn_sms_ok).performClick();
        assertEquals("验证码错误！", ShadowToast.getTextOfLatestToast());

        // Running a full 60 seconds of looper time ends the countdown and restores the button's
        // label.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Button again = dialog.findViewById(R.id.btn_sms_again);
        assertEquals("获取验证码", again.getText().toString());
        again.performClick();
        // Asking again sends a second 266 command, and the code the app holds must match the
        // gateway's new pending code.
        waitFor("a new code", () -> gateway.commands(266).size() == 2 && VerifyParams.smscode.equals(gateway.pendingCode("corp-code")));
        // Asking again also logs the account out on the gateway first.
        assertTrue(gateway.logouts().contains("corp-code"));
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_sms_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void findPasswordSendsTheMailToTheGateway() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.find_pswd_iv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.findpswd_sure).performClick();
        // An empty address is refused by a toast before anything is sent.
        assertEquals("请输入邮箱地址", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.findpswd_ip_et)).setText("alice@mail.test");
        dialog.findViewById(R.id.findpswd_sure).performClick();
        waitFor("the reply", () -> "邮件已发送您的邮箱,请注意查收".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) dialog.findViewById(R.id.findpswd_ip_et)).setText("nobody@mail.test");
        dialog.findViewById(R.id.findpswd_sure).performClick();
        waitFor("the reply", () -> "找回密码失败".equals(ShadowToast.getTextOfLatestToast()));
        // Only the first 213 command is checked, and it must carry the first address.
        assertEquals("alice@mail.test", gateway.commands(213).get(0).fields().get("mail"));
    }

    @Test
    public void autoLoginUsesTheSavedAccountOncePerProcessAndAfterAnAccountIsAdded() throws Exception {
        SettingInfo saved = SettingInfo.getInstance();
        saved.setUsername("corp01");
        saved.setPort(5000);
        saved.setAutoLogin(true);
        // Building the screen with these saved settings logs in with no clicks.
        ActivityController<LoginActivity> screen = loginScreen();
        LoginActivity login = screen.get();
        awaitChooser(login);
        assertEquals("corp01", gateway.commands(262).get(0).fields().get("name"));
        assertTrue(ShadowRDPConnection.awaitState(3, 5000));
        // Exactly one engine process call is made for the gateway.
        assertEquals(1, ShadowRDPConnection.calls("rdpProcess gateway.test ").size());

        openLogin(); // once per process
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The second screen in the same process must not log in again, so the count stays at one.
        assertEquals(1, gateway.commands(266).size());

        login.findViewById(R.id.add_server).performClick();
        // The first screen is paused and stopped as the OS would do when another screen covers it,
        // so restarting it below behaves like a return.
        screen.pause().stop();
        AddServerActivity server = openStarted(login, AddServerActivity.class);
        server.findViewById(R.id.next).performClick();
        AddUserActivity user = openStarted(server, AddUserActivity.class);
        ((EditText) user.findViewById(R.id.username)).setText("corp-many");
        ((EditText) user.findViewById(R.id.password)).setText("1");
        ((CheckBox) user.findViewById(R.id.is_auto_login)).setChecked(true);
        user.findViewById(R.id.finish_add_user).performClick();
        screen.restart().start().resume();
        // Returning to the login screen after adding an auto-login account triggers a second login
        // with that account.
        waitFor("the second login", () -> gateway.commands(262).size() == 2);
        assertEquals("corp-many", gateway.commands(262).get(1).fields().get("name"));
    }

    @Test
    public void theFormsButtonsOpenTheirScreensAndRows() throws Exception {
        LoginActivity login = openLogin();
        int[] ids = {R.id.settings, R.id.help, R.id.about, R.id.add_server};
        Class<?>[] screens = {SettingsActivity.class, HelpListActivity.class, AboutActivity.class, AddServerActivity.class};
        for (int i = 0; i < ids.length; i++) {
            login.findViewById(ids[i]).performClick();
            // getNextStartedActivity consumes each intent, so each round sees only the screen its
            // own click opened.
            assertEquals(screens[i].getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(View.INVISIBLE, login.findViewById(R.id.input_ip_liner).getVisibility());
        login.findViewById(R.id.input_ip_iv).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.input_ip_liner).getVisibility());
        login.findViewById(R.id.username).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.username_linear).getVisibility());
    }

    @Test
    public void theSkinChosenInTheChooserIsTheLoginBackground() throws Exception {
        AppChoserForPhoneActivity chooser = loginAndChoose("corp01");
        ChooserTest.openSetting(chooser, R.id.setting_skin_rel);
        ((Gallery) chooser.findViewById(R.id.gallery_change_bg)).performItemClick(null, 104, 104);
        LoginActivity login = openLogin();
        ViewGroup bg = login.findViewById(R.id.logon_bg);
        // A login screen built after the choice must use public_bg_image_2 as its background.
        assertEquals(R.drawable.public_bg_image_2, shadowOf(bg.getBackground()).getCreatedFromResId());
    }
}
