/*
 * Drives the remote-session screen through Robolectric. Each test logs into the portal, opens a
 * product to get a MainActivity and its RemoteView, then feeds in synthetic touches, button
 * clicks, input-method commits or engine callbacks. It then checks the command strings that
 * ShadowRDPConnection recorded. The keys and mouse helpers build the expected strings, and sent
 * reads and then clears the record, so each assertion sees only what happened since the previous
 * one. Static state that outlives an activity (the taskbar singleton, latched Ctrl and Alt, and
 * two ServerApp flags) is reset by leaveSessionState after each test.
 */
package com.galsavo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.inputmethod.RemoteInputMethod;
import com.galsavo.remote.inputmethod.RemoteMethodInfo;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.newdata.NewWebProContentActivity;
import com.galsavo.remote.newdata.PrivateCloudTest;
import com.galsavo.remote.taskbar.Taskbar;
import com.galsavo.remote.view.PopInstance;
import com.galsavo.remote.view.RemoteView;
import com.galsavo.stubs.ShadowRDPConnection;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The remote-session screen, opened from the portal's product click, against the engine stand-in. */
public class SessionTest extends HostTestBase {
    /**
     * Titles and links passed to the engine callbacks are encoded in GBK, so the taskbar and link
     * assertions only pass if the screen decodes them with the same charset.
     */
    static final Charset GBK = Charset.forName("GBK");

    /**
     * Set by openSession. It stays null in tests that never open a session, which is why
     * leaveSessionState checks it.
     */
    private MainActivity main;
    private RemoteView view;

    /**
     * Logs in as "corp01" and opens product 1 from the portal, so every session test starts from
     * the same screen and remote desktop.
     */
    private void openSession() throws Exception {
        NewWebProContentActivity portal = launchPortal();
        PrivateCloudTest.login(portal, "corp01");
        main = PrivateCloudTest.openProduct(portal, 1);
        main.onWindowFocusChanged(true); // the OS focuses the new window
        view = main.findViewById(R.id.image);
        // Clears the commands sent while connecting, so the first sent call in a test sees only
        // what the test itself caused.
        ShadowRDPConnection.calls.clear();
    }

    @After
    public void leaveSessionState() {
        // Undoes the focus given in openSession. It is skipped when no session was opened, as in
        // the popup test.
        if (main != null) {
            main.onWindowFocusChanged(false);
        }
        Taskbar.getTaskbarInstance().cleanTask();
        // The Ctrl and Alt latches are static on RDPConnection. softKeyboardTextReachesTheEngine
        // leaves Ctrl latched, and without this reset the next test's typed text would go out as
        // Ctrl combinations.
        RDPConnection.setCtrlKey(false);
        RDPConnection.setAltKey(false);
        ServerApp.setEnable_local_im(1);
        ServerApp.setEnable_clipboard_buf(0);
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    /**
     * Takes the recorded calls for prefix and then clears the whole record, including calls with
     * other prefixes. A later sent call with a different prefix therefore sees only calls made
     * after this one.
     */
    private static List<String> sent(String prefix) {
        List<String> out = ShadowRDPConnection.calls(prefix);
        ShadowRDPConnection.calls.clear();
        return out;
    }

    /**
     * Reads the arguments as (scancode, flags) pairs, one pair per key event, and puts flags
     * before the scancode. For example, keys(29, 0) gives "sendInput 4 0 29 0". In these tests
     * each scancode appears first with 0 and then with 49152.
     */
    private static List<String> keys(int... scancodesDownUp) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < scancodesDownUp.length; i += 2) {
            out.add("sendInput 4 " + scancodesDownUp[i + 1] + " " + scancodesDownUp[i] + " 0");
        }
        return out;
    }

    /**
     * Flags are joined in decimal, so mouse(0x9000, 100, 50) is "sendInput 32769 36864 100 50".
     * This is why prefixes built as "sendInput 32769 " + 0x9000 match these strings.
     */
    private static String mouse(int flags, int x, int y) {
        return "sendInput 32769 " + flags + " " + x + " " + y;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs the tasks that fall due, such as the
        // double-tap and long-press timers that decide what a touch meant.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** One finger: DOWN, moves, UP at the last point; pressMs before the first move. */
    private void touch(long pressMs, int... xy) {
        // Every event of the gesture shares this down time. Later event times come from the clock
        // that idle advances.
        long down = SystemClock.uptimeMillis();
        dispatch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Holding longer than ViewConfiguration's long-press timeout lets the long-press timer
        // fire before any move or the release.
        idle(pressMs);
        // Points after the first pair become moves. A single pair produces no move and releases
        // where it was pressed.
        for (int i = 2; i < xy.length; i += 2) {
            dispatch(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        int n = xy.length;
        dispatch(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, xy[n - 2], xy[n - 1], 0));
    }

    private void dispatch(MotionEvent e) {
        view.dispatchTouchEvent(e);
        // The event came from obtain's pool and is returned once the view has handled it.
        e.recycle();
    }

    /** Two fingers: the first stays at (x, y0), the second moves down from y0 through ys. */
    private void pinch(int x, int y0, int... ys) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Both pointers are fingers with ids 0 and 1. The same props array is reused for every
        // event of the pinch.
        props[0].toolType = props[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Both fingers share x, so the gap between them is just the vertical distance y - y0.
        at[0].x = at[1].x = x;
        at[0].y = y0;
        at[1].y = ys[0];
        // With a pointer count of 1, only the first entries of props and at are used.
        dispatch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, props, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // The second finger's index (1) is shifted into the action, so the view sees pointer 1
        // going down.
        dispatch(MotionEvent.obtain(down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // Each value in ys moves only the second finger. In pinch(10, 0, 190, 230, 460) the gap
        // grows from 190 to 460.
        for (int y : ys) {
            at[1].y = y;
            dispatch(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 2, props, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        // Lifts the second finger first, then the first, ending the two-finger gesture.
        dispatch(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        dispatch(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, props, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private InputMethodManager imm() {
        return (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Collects the text of each taskbar button in order. The tests expect the fixed "取消" button
     * first and the window titles after it.
     */
    private List<String> taskButtons() {
        ViewGroup list = main.findViewById(R.id.taskbarView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((Button) list.getChildAt(i)).getText().toString());
        }
        return out;
    }

    @Test
    public void tapsAndPressesClickAtTheRemotePoint() throws Exception {
        openSession();
        // A single press-and-release at view (100, 50), before any pan or zoom.
        touch(10, 100, 50); // tap
        Dialog marker = ShadowDialog.getLatestDialog();
        assertTrue(marker.isShowing());
        // Waiting past the double-tap timeout confirms a single tap. Only then does the marker
        // close and the click pattern complete.
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
        assertFalse(marker.isShowing());
        assertEquals(Arrays.asList(mouse(0x0800, 100, 50), mouse(0x1000, 100, 50),
                mouse(0x9000, 100, 50), mouse(0x1000, 100, 50)), sent("sendInput"));

        touch(10, 60, 80); // double tap
        // 100 ms after the first tap, well inside the double-tap timeout, so both taps form one
        // double tap.
        idle(100);
        touch(10, 60, 80);
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
        // A double tap must still send one click for each tap at the touched point.
        assertEquals(2, sent("sendInput 32769 " + 0x9000 + " 60 80").size());

        // Held 50 ms past the long-press timeout. containsAll is used because other mouse events
        // may come before the right click.
        touch(ViewConfiguration.getLongPressTimeout() + 50, 150, 90); // long press: right click
        List<String> press = sent("sendInput");
        assertTrue(press.toString(), press.containsAll(Arrays.asList(mouse(0xA000, 150, 90), mouse(0x2000, 150, 90))));

        // The drag starts only after the long press fires. The last two events carry the finger's
        // final point (200, 90).
        touch(ViewConfiguration.getLongPressTimeout() + 50, 150, 90, 200, 90); // long press and drag
        assertEquals(Arrays.asList(mouse(0x0800, 150, 90), mouse(0x0800, 150, 90), mouse(0x9000, 150, 90),
                mouse(0x0800, 200, 90), mouse(0x1000, 200, 90)), sent("sendInput"));
    }

    @Test
    public void panPinchAndScrollReachTheEngine() throws Exception {
        openSession();
        // Moves from (200, 200) to (140, 160), so the desktop shifts by (-60, -40). These offsets
        // reappear as +30 and +20 once zoomed to 2.
        touch(10, 200, 200, 170, 180, 140, 160); // one-finger pan by (-60, -40)
        pinch(10, 0, 190, 230, 460); // spread the fingers: zoom x2
        assertEquals(2.0f, view.mScaleFactor, 0.01f);
        // Drops the pan and pinch traffic, so the following sent calls see only the tap.
        ShadowRDPConnection.calls.clear();
        touch(10, 100, 50);
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
        // view (100, 50) at zoom 2 over the panned desktop is remote (50 + 30, 25 + 20)
        assertEquals(mouse(0x9000, 80, 45), sent("sendInput 32769 " + 0x9000).get(0));
        // At zoom 2, view (203, 100) maps to (203 / 2 + 30, 100 / 2 + 20). With integer division
        // that is (131, 70), so the right click lands where the finger ended.
        touch(ViewConfiguration.getLongPressTimeout() + 50, 200, 100, 203, 100); // long press, slight move: right click
        List<String> press = sent("sendInput");
        assertTrue(press.toString(), press.containsAll(Arrays.asList(mouse(0xA000, 131, 70), mouse(0x2000, 131, 70))));

        // Moves 60 px down in 20 px steps. The expected string is mouse(0x0278, 0, 0), which is
        // "sendInput 32769 632 0 0".
        touch(10, 200, 100, 200, 120, 200, 140, 200, 160); // slow swipe down: one wheel notch
        assertEquals(Arrays.asList(mouse(0x0278, 0, 0)), sent("sendInput 32769 " + 0x0278));
    }

    @Test
    public void softKeyboardTextReachesTheEngine() throws Exception {
        openSession();
        // Opening the keyboard must make the platform's soft input visible, checked through the
        // InputMethodManager shadow.
        tap(R.id.show_keyboard);
        assertTrue(shadowOf(imm()).isSoftInputVisible());
        // Gets the connection an input method would use, so commitText goes through the view's own
        // handling.
        InputConnection ime = view.onCreateInputConnection(new EditorInfo());

        ime.commitText("a5", 1); // local input method on: characters
        // Each character goes as its code ('a' is 97, '5' is 53) through sendMsgToFocusWnd, not as
        // key scancodes.
        assertEquals(Arrays.asList("sendMsgToFocusWnd 0 97 0 0 0", "sendMsgToFocusWnd 0 53 0 0 0"),
                sent("sendMsgToFocusWnd"));
        assertEquals(0, sent("sendInput").size());

        tap(R.id.ctrl); // Ctrl latched: scancodes, Ctrl held
        ime.commitText("c", 1);
        // Ctrl (29) goes down, then 'c' (46) down and up, then Ctrl up, the same pattern the Copy
        // button sends.
        assertEquals(keys(29, 0, 46, 0, 46, 49152, 29, 49152), sent("sendInput"));
        assertEquals(0, sent("sendMsgToFocusWnd").size());
    }

    @Test
    public void toolbarKeysReachTheEngine() throws Exception {
        openSession();
        // The Home and End ids come from the dsbridge library's merged R class, not from the app's
        // own.
        int[] ids = {R.id.esc, R.id.tab, wendu.dsbridge.R.id.home, wendu.dsbridge.R.id.end, R.id.scroll_lock};
        for (int id : ids) {
            tap(id);
        }
        // Expects one press and one release per button, in tap order: Esc 1, Tab 15, Home 71, End
        // 79, Scroll Lock 70.
        assertEquals(keys(1, 0, 1, 49152, 15, 0, 15, 49152, 71, 0, 71, 49152, 79, 0, 79, 49152, 70, 0, 70, 49152),
                sent("sendInput"));

        // Copy, Paste, Cut, Undo, Redo: Ctrl+C/V/X/Z/Y, each key released as pressed
        int[][] combos = {{R.id.copy, 46}, {R.id.paste, 47}, {R.id.cut, 45}, {R.id.undo, 44}, {R.id.redo, 21}};
        for (int[] c : combos) {
            tap(c[0]);
            // sent clears the record after each combo, so each assertion sees only that button's
            // four key events.
            assertEquals(keys(29, 0, c[1], 0, c[1], 49152, 29, 49152), sent("sendInput"));
        }

        tap(R.id.alt);
        // Alt is a latch on RDPConnection. The first tap sets it and turns the label yellow, and
        // the second tap clears it.
        assertTrue(RDPConnection.getAltKey());
        assertEquals(Color.YELLOW, ((Button) main.findViewById(R.id.alt)).getCurrentTextColor());
        tap(R.id.alt);
        assertFalse(RDPConnection.getAltKey());

        tap(R.id.show_mouse); // mouse mode: taps click at the cursor, not under the finger
        assertEquals(View.VISIBLE, main.mouse.getVisibility());
        // The click point the test expects is the cursor view's position offset by (10, 3), not
        // the touch point (5, 5).
        int cx = (int) main.mouse.getX() + 10, cy = (int) main.mouse.getY() + 3;
        touch(10, 5, 5);
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
        assertTrue(sent("sendInput").contains(mouse(0x9000, cx, cy)));
        tap(R.id.show_mouse);
        assertEquals(View.GONE, main.mouse.getVisibility());

        tap(R.id.gesture);
        // The gesture panel must show its close button and hide it again when that button is
        // tapped.
        assertTrue(main.findViewById(R.id.gesture_view_close).isShown());
        tap(R.id.gesture_view_close);
        assertFalse(main.findViewById(R.id.gesture_view_close).isShown());
    }

    @Test
    public void keyPanelsOpenSendTheirKeysAndClose() throws Exception {
        openSession();
        tap(R.id.num_keyboard);
        assertTrue(main.findViewById(R.id.num_7).isShown());
        tap(R.id.num_7);
        // The keypad's 7 is sent as character 55 through sendMsgToFocusWnd, not as a scancode.
        assertEquals(Arrays.asList("sendMsgToFocusWnd 0 55 0 0 0"), sent("sendMsgToFocusWnd"));
        tap(R.id.num_keyboard_close);
        assertFalse(main.findViewById(R.id.num_7).isShown());

        tap(R.id.direction);
        assertTrue(main.findViewById(R.id.btn_up).isShown());
        tap(R.id.btn_up);
        tap(R.id.btn_left);
        tap(R.id.btn_rigth);
        // Up, left and right arrows give scancodes 72, 75 and 77, each pressed then released.
        assertEquals(keys(72, 0, 72, 49152, 75, 0, 75, 49152, 77, 0, 77, 49152), sent("sendInput"));
        tap(R.id.direction_close);
        assertFalse(main.findViewById(R.id.btn_up).isShown());

        tap(R.id.f1_f12);
        assertTrue(main.findViewById(R.id.btn_f12).isShown());
        tap(R.id.btn_f12);
        // F12 is scancode 88. The panel hides again when its close button is tapped.
        assertEquals(keys(88, 0, 88, 49152), sent("sendInput"));
        tap(R.id.close_f_function_view);
        assertFalse(main.findViewById(R.id.btn_f12).isShown());
    }

    @Test
    public void taskbarFollowsTheRemoteWindows() throws Exception {
        openSession();
        String first = ShadowRDPConnection.windows().get(0).title;
        // The taskbar is filled from engine callbacks off the main thread, so the test waits for
        // it rather than asserting at once.
        waitFor("the taskbar", () -> taskButtons().equals(Arrays.asList("取消", first)));
        tap(R.id.taskbar);
        assertTrue(main.findViewById(R.id.taskbarView).isShown());

        // As the following waits show, code 0 adds window 0x20001, code 2 retitles it, and code 1
        // removes it.
        ShadowRDPConnection.onEngine(() -> MainActivity.notifyTaskbar(0, 0x20001, "记事本".getBytes(GBK)));
        waitFor("the new window", () -> taskButtons().equals(Arrays.asList("取消", first, "记事本")));
        ShadowRDPConnection.onEngine(() -> MainActivity.notifyTaskbar(2, 0x20001, "记事本 - a.txt".getBytes(GBK)));
        waitFor("the new title", () -> taskButtons().equals(Arrays.asList("取消", first, "记事本 - a.txt")));

        ViewGroup list = main.findViewById(R.id.taskbarView);
        // Child 0 is the fixed button, so child 1 is the first remote window. Clicking it
        // activates that window by id and hides the list.
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList("activeWindow " + ShadowRDPConnection.windows().get(0).id), sent("activeWindow"));
        assertFalse(list.isShown());

        ShadowRDPConnection.onEngine(() -> MainActivity.notifyTaskbar(1, 0x20001, "记事本 - a.txt".getBytes(GBK)));
        waitFor("the closed window to go", () -> taskButtons().equals(Arrays.asList("取消", first)));
    }

    @Test
    public void inputMethodChoiceAndClipboardReachTheEngine() throws Exception {
        openSession();
        tap(R.id.change_inputmethod);
        // Keeps the request intent so the chooser's result can be passed back by hand; Robolectric
        // does not deliver activity results itself.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        InputMethodActivity chooser = openStarted(main, InputMethodActivity.class);
        ListView list = chooser.findViewById(R.id.inputmethod);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((RemoteMethodInfo) list.getAdapter().getItem(i)).getName());
        }
        // The local method is always row 0, followed by the methods the engine reports.
        assertEquals(Arrays.asList("本地输入法", "English (US)", "中文(简体) - 拼音"), names);

        // Picks row 2. The chooser must finish with a result rather than stay open.
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        assertTrue(chooser.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("中文(简体) - 拼音", ShadowToast.getTextOfLatestToast());
        // Reads with calls rather than sent, so the record is still there for the
        // setServerInputMethod check on the next line.
        assertEquals("switchInputMethod 0", ShadowRDPConnection.calls("switchInputMethod").get(0));
        assertEquals(Arrays.asList("setServerInputMethod 2052"), sent("setServerInputMethod"));
        ShadowRDPConnection.awaitIdle(5000); // the engine reports the active method
        // Row 2 is marked selected only after the engine's report, which awaitIdle waits for.
        assertEquals(1, RemoteInputMethod.getInstance().getInfo(2).getIsSelected());
        view.onCreateInputConnection(new EditorInfo()).commitText("a", 1); // typed text: scancodes now
        // With a server method active, 'a' goes as scancode 30, pressed and released.
        assertEquals(keys(30, 0, 30, 49152), sent("sendInput"));

        tap(R.id.change_inputmethod); // back to the local method, clipboard on, server setting
        request = shadowOf(main).peekNextStartedActivityForResult().intent;
        chooser = openStarted(main, InputMethodActivity.class);
        // Toggled before picking row 0, so the local method comes back with the clipboard setting
        // changed.
        chooser.findViewById(R.id.is_selected).performClick();
        list = chooser.findViewById(R.id.inputmethod);
        list.performItemClick(null, 0, 0);
        shadowOf(main).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // sent clears the record, so only this switch is checked. It carries 4 here, where
        // choosing row 2 sent 0.
        assertEquals(Arrays.asList("switchInputMethod 4"), sent("switchInputMethod"));
        view.onCreateInputConnection(new EditorInfo()).commitText("a", 1);
        // The first argument is now 1, where softKeyboardTextReachesTheEngine sent 0 for the same
        // character.
        assertEquals(Arrays.asList("sendMsgToFocusWnd 1 97 0 0 0"), sent("sendMsgToFocusWnd"));

        tap(R.id.change_inputmethod);
        chooser = openStarted(main, InputMethodActivity.class);
        // This button needs no result handling; it only sends showServerInputDialog and closes the
        // chooser.
        chooser.findViewById(R.id.open_server_inputmethod_setting).performClick();
        assertEquals(Arrays.asList("showServerInputDialog"), sent("showServerInputDialog"));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void engineCommandsDriveTheScreen() throws Exception {
        openSession();
        engine(() -> MainActivity.OnGraphicsUpdate(0, 10, 10, 20, 20));
        // A graphics update from the engine must invalidate the view.
        assertTrue(shadowOf(view).wasInvalidated());
        shadowOf(view).clearWasInvalidated();
        view.invalidateRegion(); // nothing new to draw: no redraw
        // Runs any posted redraw before checking, so a late invalidation would still be caught.
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(view).wasInvalidated());

        // The assertions trace each code: 12 shows the soft keyboard, 13 hides it, 15 stores the x
        // and y arguments, and 16 sets activeY to -1.
        engine(() -> MainActivity.notifyrdesktop(12, 0, 0));
        assertTrue(shadowOf(imm()).isSoftInputVisible());
        engine(() -> MainActivity.notifyrdesktop(13, 0, 0));
        assertFalse(shadowOf(imm()).isSoftInputVisible());
        engine(() -> MainActivity.notifyrdesktop(15, 30, 40));
        assertEquals(30, MainActivity.activeX);
        assertEquals(40, MainActivity.activeY);
        engine(() -> MainActivity.notifyrdesktop(16, 0, 0));
        assertEquals(-1, MainActivity.activeY);

        // Code 14 empties the taskbar model at once. The button list catches up later, hence the
        // wait.
        engine(() -> MainActivity.notifyrdesktop(14, 0, 0));
        assertEquals(0, Taskbar.getTaskbarInstance().getTaskbarSize());
        waitFor("the emptied taskbar", () -> taskButtons().equals(Arrays.asList("取消")));

        // The link ends in a space. The viewing intent must carry it trimmed.
        engine(() -> MainActivity.notifyfromcloud(0, "https://help.vendor.example/a?b=1 ".getBytes(GBK), 0, 0, 101));
        Intent link = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://help.vendor.example/a?b=1", link.getDataString());
        engine(() -> MainActivity.notifyfromcloud(0, "file:///sdcard/a".getBytes(GBK), 0, 0, 101));
        // A file scheme link must start no activity.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());

        engine(() -> MainActivity.notifyrdesktop(10, 0, 0));
        // Code 10 finishes the session screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void theCopyPastePopupShowsTheViewItIsGiven() {
        View first = new View(app()), second = new View(app());
        // getInstance1 keeps a single static popup. A second call must adopt the new view instead
        // of keeping the first one.
        PopInstance.getInstance1(first);
        assertSame(second, PopInstance.getInstance1(second).getContentView());
        // Clears the static popup so other tests do not inherit it.
        PopInstance.INSTANCE1 = null;
    }

    private static void engine(Runnable r) throws InterruptedException {
        // Runs r on the engine's thread and fails if it is not accepted. It then waits up to 5000
        // ms for that thread to go idle and drains the main looper, so the UI work it posted is
        // done before the caller asserts.
        assertTrue(ShadowRDPConnection.onEngine(r));
        ShadowRDPConnection.awaitIdle(5000);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void exitClosesTheRemoteWindowThenTheScreen() throws Exception {
        openSession();
        tap(R.id.exit);
        // Exit first asks the engine to close the remote window. The screen stays open until
        // later.
        assertEquals(Arrays.asList("closeWindow"), sent("closeWindow"));
        waitFor("the window to close", () -> Taskbar.getTaskbarInstance().getTaskbarSize() == 0);
        idle(500); // then two clicks at (100, 10) wake the remote client
        assertEquals(Arrays.asList(mouse(0x9000, 100, 10), mouse(0x9000, 100, 10)), sent("sendInput 32769 " + 0x9000));
        assertFalse(main.isFinishing());

        ShadowRDPConnection.serverDisconnect(0); // without a session, close_page just leaves
        // State 4 is what these tests wait for once serverDisconnect(0) has been handled.
        // close_page then finishes at once.
        waitFor("the closed session", () -> RDPConnection.getInstance().getState() == 4);
        tap(R.id.close_page);
        assertTrue(main.isFinishing());
        // The opening screen receives RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    }

    @Test
    public void idleTimeoutLeavesForTheScreenThatOpenedIt() throws Exception {
        openSession();
        // Disconnect code 3 finishes the screen with RESULT_OK, marks SettingInfo disconnected and
        // calls disconnect on the engine.
        ShadowRDPConnection.serverDisconnect(3);
        waitFor("the session screen to finish", main::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(0, SettingInfo.getInstance().getIsConnected());
        // Reads calls directly, since nothing in this test has cleared the record.
        assertTrue(ShadowRDPConnection.calls.contains("disconnect"));
    }

    @Test
    public void networkBackReachesTheConnectionOnlyAfterTheSessionClosed() throws Exception {
        openSession();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        BroadcastReceiver receiver = null; // declared in the manifest
        // Finds the receiver the manifest registers for connectivity changes. The test depends on
        // a MyReceiver being among them.
        for (BroadcastReceiver r : shadowOf(app()).getReceiversForIntent(change)) {
            if (r instanceof MyReceiver) {
                receiver = r;
            }
        }
        receiver.onReceive(app(), change);
        // While a session is open, a connectivity change must not queue message 67328 on the
        // connection's handler.
        assertFalse(RDPConnection.getmMainActivityHandler().hasMessages(67328));

        ShadowRDPConnection.serverDisconnect(0);
        waitFor("the closed session", () -> RDPConnection.getInstance().getState() == 4);
        receiver.onReceive(app(), change);
        // After the session has closed, the same broadcast queues 67328.
        assertTrue(RDPConnection.getmMainActivityHandler().hasMessages(67328));
    }
}
