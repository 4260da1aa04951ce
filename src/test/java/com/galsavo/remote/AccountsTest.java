/*
 * Drives the account screens under Robolectric: adding through AddServerActivity and
 * AddUserActivity, choosing in UserListActivity, editing through the three EditUserSetting screens
 * and deleting, then checks the saved list of the SettingInfo singleton and what LoginActivity
 * shows. Helpers save accounts straight through SettingInfo, find them by user and server
 * together, and type into or click views by id. A screen one screen starts is only recorded by
 * Robolectric, so tests build it from the recorded intent (openStarted, or openUserList for the
 * result-returning list) and hand results back with receiveResult. Password changes go to the base
 * class's gateway, so tests wait for a toast or for the screen to finish.
 */
package com.galsavo.remote;

import static com.galsavo.remote.SettingsTest.clickRow;
import static com.galsavo.remote.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.model.UserInfo;
import com.galsavo.remote.verify.VerifyServer;
import com.galsavo.remote.view.LoginProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Adding, choosing, editing and deleting saved accounts. */
public class AccountsTest extends HostTestBase {

    /** Saves an account the way AddUserActivity does. */
    static void save(String server, int port, String user, String password) {
        // The setters fill the current settings first, and addUserIntoList then stores those
        // values; each account is saved with its password remembered and auto login off.
        SettingInfo s = SettingInfo.getInstance();
        s.setServer(server);
        s.setPort(port);
        s.setUsername(user);
        s.setPassword(password);
        s.setRememberPasswd(true);
        s.setAutoLogin(false);
        s.addUserIntoList();
    }

    static ArrayList<UserInfo> saved() {
        return SettingInfo.getInstance().getUserInfoList();
    }

    /**
     * User and server are both matched because one name can be saved on several servers (carol on
     * c.test and b.test); returns null when none matches.
     */
    static UserInfo find(String user, String server) {
        for (UserInfo u : saved()) {
            if (u.getUsername().equals(user) && u.getServer().equals(server)) {
                return u;
            }
        }
        return null;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The login screen's account button, played by the OS. */
    static ActivityController<UserListActivity> openUserList(LoginActivity login) throws Exception {
        // The button must start the list for a result; the list is built from that same intent, so
        // list.getIntent() can later be passed to receiveResult.
        click(login, R.id.user_list);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(UserListActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserListActivity.class, started.intent).setup();
    }

    static ListView rows(Activity list) {
        return list.findViewById(R.id.user_listview);
    }

    /** The edit button of a row of the account list. */
    static void edit(Activity list, int position) {
        // The row is built by the adapter for its position; its last child is the edit button.
        LinearLayout row = (LinearLayout) rows(list).getAdapter().getView(position, null, rows(list));
        row.getChildAt(row.getChildCount() - 1).performClick();
    }

    /** Confirms the open dialog; its button's click reaches the listener through the main looper. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addedAccountIsSavedAndShownOnTheLoginScreen() {
        ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = lc.get();
        click(login, R.id.add_server);
        AddServerActivity addServer = openStarted(login, AddServerActivity.class);
        type(addServer, R.id.server, "gateway.test");
        // An empty port sets an error on the port field.
        type(addServer, R.id.port, "");
        click(addServer, R.id.next);
        assertNotNull(((EditText) addServer.findViewById(R.id.port)).getError());
        // Eleven digits, more than an int can hold (2,147,483,647), also stop the step: nothing is
        // started.
        type(addServer, R.id.port, "12345678901");
        click(addServer, R.id.next);
        assertNull(shadowOf(addServer).peekNextStartedActivity());
        type(addServer, R.id.port, "5000");
        click(addServer, R.id.next);
        AddUserActivity addUser = openStarted(addServer, AddUserActivity.class);

        click(addUser, R.id.finish_add_user);
        // Finishing without a user name sets an error on that field.
        assertNotNull(((EditText) addUser.findViewById(R.id.username)).getError());
        type(addUser, R.id.username, "alice");
        type(addUser, R.id.password, "alice-pw1");
        // Ticks remember password, so it is saved as true below.
        click(addUser, R.id.is_remeber_passwd);
        click(addUser, R.id.finish_add_user);
        assertTrue(addUser.isFinishing());

        UserInfo account = saved().get(0);
        assertEquals("alice", account.getUsername());
        assertEquals("gateway.test", account.getServer());
        assertEquals(5000, account.getPort());
        assertEquals("alice-pw1", account.getPassword());
        assertTrue(account.getRememberPasswd());
        assertFalse(account.getAutoLogin());
        // The login screen is brought back to the front, where its fields show the new account.
        lc.pause().stop().restart().start().resume();
        assertEquals("alice", text(login, R.id.username));
        assertEquals("gateway.test", text(login, R.id.inputip_et));
    }

    @Test
    public void chosenAccountBecomesCurrentAndStaysListedAfterASession() throws Exception {
        save("gateway.test", 5000, "alice", "alice-pw1");
        save("other.test", 1288, "bob", "bob-pw2");
        ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = lc.get();
        UserListActivity list = openUserList(login).get();
        // Both saved accounts are listed, alice first.
        assertEquals(2, rows(list).getAdapter().getCount());

        click(list, R.id.add_user_list);
        openStarted(list, AddServerActivity.class);
        edit(list, 0);
        EditUserSetting1Activity edit1 = openStarted(list, EditUserSetting1Activity.class);
        // The edit screen gets the chosen account as the serializable "userInfo" extra.
        assertEquals("alice", ((UserInfo) edit1.getIntent().getSerializableExtra("userInfo")).getUsername());

        // Choosing a row ends the list with RESULT_OK.
        clickRow(rows(list), 1);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Robolectric does not pass results between screens, so the list's result is handed to the
        // login screen by hand.
        shadowOf(login).receiveResult(list.getIntent(), Activity.RESULT_OK, shadowOf(list).getResultIntent());
        lc.pause().stop().restart().start().resume();
        assertEquals("bob", text(login, R.id.username));
        // Port 5000 in the first test showed the server alone; bob's 1288 is shown after a colon.
        assertEquals("other.test:1288", text(login, R.id.inputip_et));

        // Ending a session must not drop or merge any of the saved accounts.
        RDPConnection.logoff(); // the end of a session
        list = openUserList(login).get();
        assertEquals(2, rows(list).getAdapter().getCount());
    }

    @Test
    public void editingAnAccountChangesItsServerPasswordAndFlags() throws Exception {
        save("gateway.test", 1288, "alice", "alice-pw1");
        UserListActivity list = openUserList(SettingsTest.startLogin()).get();
        edit(list, 0);
        EditUserSetting1Activity edit1 = openStarted(list, EditUserSetting1Activity.class);
        // The first edit step shows the saved port.
        assertEquals("1288", text(edit1, R.id.port_user));
        type(edit1, R.id.port_user, "12345678901");
        click(edit1, R.id.next_edit_user1);
        assertNotNull(((EditText) edit1.findViewById(R.id.port_user)).getError());
        type(edit1, R.id.port_user, "5000");
        click(edit1, R.id.next_edit_user1);
        EditUserSetting2Activity edit2 = openStarted(edit1, EditUserSetting2Activity.class);
        assertEquals("alice-pw1", text(edit2, R.id.password_edit_view));
        click(edit2, R.id.change_password);
        EditUserSetting3Activity edit3 = openStarted(edit2, EditUserSetting3Activity.class);

        // The confirmation differs from the new password, so the field shows an error and no
        // gateway command is sent.
        type(edit3, R.id.old_password, "alice-pw1");
        type(edit3, R.id.new_password, "new-pw9");
        type(edit3, R.id.confirm_password, "new-pw8");
        click(edit3, R.id.finish_change_password);
        assertNotNull(((EditText) edit3.findViewById(R.id.confirm_password)).getError());
        assertTrue(gateway.commands().isEmpty());

        // A wrong old password reaches the gateway: the progress dialog shows, then the failure
        // toast, and the dialog is dismissed.
        type(edit3, R.id.old_password, "wrong");
        type(edit3, R.id.confirm_password, "new-pw9");
        click(edit3, R.id.finish_change_password);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginProgressDialog);
        String wrongOld = edit3.getString(R.string.server1_info5);
        waitFor("the failure message", () -> wrongOld.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(edit3, R.id.old_password, "alice-pw1");
        click(edit3, R.id.finish_change_password);
        // With the right old password the change goes through and the screen finishes with the
        // success toast.
        waitFor("the change", edit3::isFinishing);
        assertEquals(edit3.getString(R.string.server1_info7), ShadowToast.getTextOfLatestToast());
        assertEquals("new-pw9", gateway.password("alice"));
        // Port 5000, typed in the first step and not yet saved, is already used by the first
        // gateway command, the failed attempt.
        assertEquals(5000, gateway.commands().get(0).port());

        // Reopened from the password screen, the second step shows the new password.
        edit2 = openStarted(edit3, EditUserSetting2Activity.class);
        assertEquals("new-pw9", text(edit2, R.id.password_edit_view));
        // Turns auto login on; the saved account then has both flags, the new port and the new
        // password, and the current settings hold that password too.
        click(edit2, R.id.auto_login);
        click(edit2, R.id.next_edit_user2);
        assertTrue(edit2.isFinishing());
        UserInfo account = saved().get(0);
        assertEquals(5000, account.getPort());
        assertEquals("new-pw9", account.getPassword());
        assertTrue(account.getAutoLogin() && account.getRememberPasswd());
        assertEquals("new-pw9", SettingInfo.getInstance().getPassword());
    }

    @Test
    public void aLongNewPasswordGoesInItsTwentyBytes() throws Exception {
        String nw = "新密码新密码新密码新密码新密码新"; // 32 bytes in GBK
        VerifyServer verify = VerifyServer.getInstance(); // as EditUserSetting3Activity asks
        // Sets up the change as the password screen would; 16 characters make 32 bytes in GBK, two
        // bytes each.
        verify.setChangePassInfo("gateway.test", 1288, "alice", "alice-pw1", nw);
        verify.Process(1);
        // Waits up to 5 s for the gateway command numbered 4 and expects status "0".
        assertEquals("0", gateway.awaitCommand(4, 5000).fields().get("status"));
        // Ten characters of two GBK bytes each are the first 20 of the 32 bytes.
        assertEquals(nw.substring(0, 10), gateway.password("alice")); // as the login sends it, too
    }

    @Test
    public void deletingAnAccountShowsTheRestOrTheEmptyLoginScreen() throws Exception {
        // bob is saved last and so is the current account.
        save("gateway.test", 1288, "alice", "alice-pw1");
        save("gateway.test", 1288, "bob", "bob-pw2");
        ActivityController<UserListActivity> lc = openUserList(SettingsTest.startLogin());
        UserListActivity list = lc.get();

        // bob, the current account, goes; the first one left becomes current.
        edit(list, "bob".equals(saved().get(0).getUsername()) ? 0 : 1);
        EditUserSetting1Activity edit1 = openStarted(list, EditUserSetting1Activity.class);
        click(edit1, R.id.del_user);
        // The delete asks for confirmation first; once confirmed, the list is started again with
        // CLEAR_TOP set.
        confirm();
        Intent back = shadowOf(edit1).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Pausing and resuming the list reloads it: one row is left and alice is now current.
        lc.pause().resume();
        assertEquals(1, rows(list).getAdapter().getCount());
        assertEquals("alice", SettingInfo.getInstance().getUsername());

        edit(list, 0);
        edit1 = openStarted(list, EditUserSetting1Activity.class);
        // Deleting the last account opens the login screen with an empty user name and leaves no
        // saved accounts.
        click(edit1, R.id.del_user);
        confirm();
        LoginActivity login = openStarted(edit1, LoginActivity.class);
        assertEquals("", text(login, R.id.username));
        assertTrue(saved().isEmpty());
    }

    @Test
    public void editingOrEndingTheSessionOfOneAccountLeavesTheOthersAsTheyAre() {
        // Four accounts with carol on two servers; carol on b.test, saved last, is the current
        // one.
        save("c.test", 1288, "carol", "pw-c0"); // the same name on another server
        save("a.test", 1288, "admin", "pw-a");
        save("b.test", 5000, "dave", "pw-d");
        save("b.test", 5000, "carol", "pw-c");
        UserInfo carol = find("carol", "b.test");
        // carol moves to a.test, where admin is already saved under another name.
        carol.setServer("a.test");
        SettingInfo.getInstance().editUserOfList(carol);
        // Changes the current settings' password; after the logoff the saved carol on a.test holds
        // it.
        SettingInfo.getInstance().setPassword("pw-c2");
        RDPConnection.logoff(); // carol's session ends

        // No account is added, dropped or merged, and the other three keep their passwords.
        assertEquals(4, saved().size());
        assertEquals("pw-c0", find("carol", "c.test").getPassword());
        assertEquals("pw-a", find("admin", "a.test").getPassword());
        assertEquals("pw-d", find("dave", "b.test").getPassword());
        assertEquals("pw-c2", find("carol", "a.test").getPassword());
        // A lookup by name alone gives the edited carol on a.test, not the one on c.test saved
        // first.
        assertEquals("a.test", SettingInfo.getInstance().getUserInfoByNameFromSettings("carol").getServer());
    }
}
