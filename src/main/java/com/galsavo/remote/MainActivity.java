/*
 * Runs the remote-session screen: it hosts the RemoteView that shows the server desktop, adds
 * number, direction, function-key, gesture-help and task-list panels on top of it, and turns
 * button taps into scancodes or characters sent through RDPConnection. Static entry points such as
 * drawImage, OnGraphicsUpdate, notifyrdesktop, notifyTaskbar and notifyfromcloud reach the live
 * screen only through the static fields mRemoteView, RDPConnecthandler and taskbar, and they hand
 * UI work to the main thread by posting messages. The static flags destroyed, paused and
 * mInitComplete let the drawing and notification entry points drop updates that arrive before
 * setup, while paused, or after onDestroy. While the window has focus the activity observes
 * RDPConnection and Taskbar, and update rebuilds the task list from their notifications. onDestroy
 * clears the static references, queued messages and observers so that later callbacks find nothing
 * to draw into.
 */
package com.galsavo.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.RDPConnection.RDP_KEY_ACTION;
import com.galsavo.remote.constans.Constans;
import com.galsavo.remote.inputmethod.RemoteInputMethod;
import com.galsavo.remote.inputmethod.RemoteMethodInfo;
import com.galsavo.remote.model.MessageEvent;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.newdata.helper.ViewHelper;
import com.galsavo.remote.newdata.presenter.GlobalCacheData;
import com.galsavo.remote.taskbar.Task;
import com.galsavo.remote.taskbar.Taskbar;
import com.galsavo.remote.utils.DensityUtil;
import com.galsavo.remote.utils.DeviceUtils;
import com.galsavo.remote.utils.DisplayUtils;
import com.galsavo.remote.utils.KeyBoardUtil;
import com.galsavo.remote.utils.LogUtil;
import com.galsavo.remote.utils.Utils;
import com.galsavo.remote.utils.ZoomScreen;
import com.galsavo.remote.view.LoginProgressDialog;
import com.galsavo.remote.view.MyZoomControls;
import com.galsavo.remote.view.RemoteView;
import com.galsavo.remote.view.ResizeLayout;
import com.galsavo.remote.view.StatusBarUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.taptwo.android.widget.MyPointer;

/**
 * Implements Observer so that RDPConnection and Taskbar can call update while the window has
 * focus. Much of its state is static because the static entry points have no activity reference
 * and must find the current screen through these fields.
 */
public class MainActivity extends Activity implements Observer, Constans {

	public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
	private static final String TAG = "MainActivity";
	/**
	 * Gates the verbose lifecycle logging in onRestart, onStart, onStop and onSaveInstanceState.
	 */
	private static final boolean DBG = true;
	private static final int BIGGER = 1;
	private static final int SMALLER = 2;
	static final int DIALOG_GAMEOVER_ID = 1;
	/**
	 * Message code handled by RDPConnecthandler: it clears the connection state and finishes the
	 * activity.
	 */
	private static final int DISCONNECT_DIALOG = 3;
	/**
	 * Message code handled by InputHandler; OnResize posts it with arg1 set to 1 or 2 and arg2 set
	 * to the zoomed touch y.
	 */
	private static final int MSG_RESIZE = 1;
	/**
	 * Handled by RDPConnecthandler, which opens the soft keyboard over mRemoteView unless arg1 is
	 * -1.
	 */
	public static final int SHOW_KEYBOARD = 7; 
	/**
	 * Static so the static OnGraphicsUpdate can read it. It is true between onPause and onResume,
	 * and during that time refreshUI and OnGraphicsUpdate skip drawing.
	 */
	private static boolean paused;
	private static final int REQUEST_CHANGE_INPUTMETHOD = 0;
	final static int DIALOG_CHOSE_INPUTMETHOD = 0;
	public static int ORIENTATION_PORTRAIT = 1;
	/**
	 * Left at its default of 0, while ORIENTATION_PORTRAIT is 1; notifyScreenState passes one of
	 * these two values to SettingInfo.
	 */
	public static int ORIENTATION_LANDSCAPE;
	/**
	 * Set in init and set to null in onDestroy. Every static caller checks it for null, because
	 * native or background callbacks can arrive after the view is gone.
	 */
	public static RemoteView mRemoteView;
	public MyZoomControls myZoomControls = null;
	/**
	 * Created in init on the main thread, so its handleMessage runs there no matter which thread
	 * sends to it. onDestroy empties its queue and sets it to null, which is why senders check it
	 * first.
	 */
	public static Handler RDPConnecthandler;

	private RelativeLayout.LayoutParams changeLayoutParams = null;
	/**
	 * Copy of the RemoteView layout taken in init. InputHandler changes its margins in place on
	 * each resize that makes the layout shorter.
	 */
	private ViewGroup.MarginLayoutParams clickMarginLayoutParams = null;
	
	private ResizeLayout layout;
	/**
	 * Orientation state fields; screenHeight and screenWidth are recomputed in OnResize before
	 * each MSG_RESIZE is sent.
	 */
	private int ORIENTATION = -1;
	private int screenHeight;
	private int screenWidth;
	private LinearLayout numKeyboardView = null;
	private LinearLayout directionKeyboardView = null;
	
	private LinearLayout ffunctionKeyboardView = null;
	private LinearLayout toolView = null;
	
	private HorizontalScrollView keyboardToolView = null;
	private LinearLayout gestureHelpView = null;
	
	private AlertDialog mWarningToFinishDialog;
	
	private LinearLayout taskBarView = null;
	
	private HorizontalScrollView taskBarScrollView = null;
	private ScrollView taskBarScrollViewH = null;
	private Dialog inputmethodDialog = null;
	private Button win_view = null;
	private Button showKeyBoard = null;
	public Button mouse = null;
	public Button showmouse = null;
	/**
	 * The point sent by notifyrdesktop command 15; -1 means no point is known, and command 16
	 * resets it. OnResize uses activeY when it is set and the view's cursorClickY when it is not.
	 */
	public static int activeX = -1;
	public static int activeY = -1;
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private RelativeLayout.LayoutParams layoutParams = null;
	private View iv_tag;
	private View view;
	private MyPointer mPointer = null;
	private Context mContext = null;
	private ServerApp newApp;
	public AlertDialog mAlterDialog = null;
	private LoginProgressDialog mReconnectDialog = null;
	private boolean mNeedShowDialgo = false;
	private static boolean mReConned = false;
	/**
	 * Reset to 0 whenever InputHandler receives STATUS_CHANNELS_OK.
	 */
	private byte mNeedReconnectTimes = 0;
	/**
	 * Set by OnResize: 2 when the layout height shrank, 1 for any other resize.
	 */
	private int change;
	/**
	 * The RemoteView layout saved before a shift, so that the view can be put back when the
	 * keyboard closes or show_keyboard is tapped again.
	 */
	private ViewGroup.MarginLayoutParams oldInputMargin; 
	/**
	 * Created during construction on the main thread, so its messages run on the main looper. init
	 * also gives it to RDPConnection through setmMainActivityHandler.
	 */
	private InputHandler mHandler = new InputHandler();
	private SettingInfo settingInfo = null;
	private SlidingDrawer slidingDrawer ;
	/**
	 * Static so the static entry points can check it. It is cleared in onCreate and set first
	 * thing in onDestroy.
	 */
	private static boolean destroyed;
	/**
	 * Countdown for WakeupBackApp. The exit path sets it to 1, which gives two clicks 200 ms
	 * apart.
	 */
	private int wakeUp = 1;
	/**
	 * Set by notifyK3BackMain: true only when it is called with 1.
	 */
	private static boolean k3Back;
	private Button mAppList;
	public static final String TYPE = "from_type";
	/**
	 * Read from the TYPE extra, or -1 when the extra is absent. With 1, the app-list button gets
	 * another background and exit goes through the confirm dialog; with 2, the app-list button
	 * finishes at once.
	 */
	private int mFromType;
	/**
	 * Connection values stored by the default branch of notifyfromcloud.
	 */
	public static int mCsPort;
	public static int mDesPort;
	public static String mDesServer = "";
	public static int mLocalPort;
	public static boolean mReConnection;
	public static int mVersion = 1;
	public static int mRetCode;
	public static int mCopyright;
	/**
	 * Set to 1 by notifyfromcloud for RetCode 100. The logoff thread stops waiting early as soon
	 * as another part of the program sets it to 2.
	 */
	public static int mToExit;
	public static String mStrUniqueCld = "";
	/**
	 * Static record of every task created through notifyTaskbar command 0, kept so destroyCallBack
	 * can destroy each one on teardown.
	 */
	private static List<Task> tasks = new ArrayList<Task>();
	/**
	 * Runnables posted by initTaskMsg. The list grows with each call until destroyCallBack cancels
	 * them and clears it.
	 */
	private List<Runnable> tasksRuns = new ArrayList<Runnable>() ;
	/**
	 * Bound to the main looper because the activity is built on the main thread; initTaskMsg posts
	 * its UI rebuilds here.
	 */
	private Handler handler = new Handler();
	/**
	 * Shared Taskbar singleton reference. onWindowFocusChanged sets it and sets it back to null,
	 * and notifyTaskbar fetches it again when it is null.
	 */
	public static Taskbar taskbar;
	/**
	 * Static, so it stays 1 for the life of the process after the first onCreate. That way
	 * native_set_env runs once, and the drawing entry points return early until it has run.
	 */
	private static int mInitComplete = 0;
	private ProgressDialog progressDialog = null;

	public static String mSvrIp = "";
	public static int mSvrPort = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must be called before any content is set, or Android throws; it removes the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		destroyed = false;
		LogUtil.e("des", "---------------进来----------------");
		setContentView(R.layout.main);
		StatusBarUtil.setRootViewFitsSystemWindows(this, false);// 是否让状态栏的背景有layout中的属性可透视的
		StatusBarUtil.setTranslucentStatus(this);// 设置状态栏透明
		AndroidBug5497Workaround.assistActivity(this);
		settingInfo=SettingInfo.getInstance();
		init();

		// Wrapped so that a failure to start the requested server app only prints a stack trace
		// and does not abort creation of the screen.
		try {
			/** 接受控制端传过来的参数信息 **/
			ReceiveIntent();
		} catch (Exception e) {
			e.printStackTrace() ;
		}

		// Only the first activity instance in the process calls native_set_env; later instances
		// skip it because the static flag is already 1.
		if (0 == mInitComplete) {
			mInitComplete = 1;
			
			RDPConnection.native_set_env(1);
		}

		refreshUI();

		EventBus.getDefault().register(this);
	}

	/**
	 * Forces a full repaint. The native call copies the whole SettingInfo width by height area
	 * into the view's bitmap, the same area is marked invalid, and message 100 makes
	 * RDPConnecthandler invalidate it on the main thread. For example, with a 1920x1080 session
	 * the rectangle is (0, 0, 1920, 1080). It returns at once while paused.
	 */
	private void refreshUI() {
		if(paused){
			return;
		}
		LogUtil.e("des","启动重新刷新机制");
		if(mRemoteView != null) {
			MainActivity.neuron_update_graphics(0, mRemoteView.m_bitmap, 0, 0, settingInfo.getWidth(), settingInfo.getHeight());
		}

		if (mRemoteView != null ){
			mRemoteView.addInvalidRegion(new Rect(0, 0, settingInfo.getWidth(), settingInfo.getHeight()));
		}
		// Message 100 is handled in RDPConnecthandler by mRemoteView.invalidateRegion, so the
		// redraw happens on the main thread even when the caller is not on it.
		if (null != RDPConnecthandler) {
			RDPConnecthandler.sendEmptyMessage(100);
		}
		
	}

	/**
	 * Finds the views, sets up listeners and overlays, and creates RDPConnecthandler. mRemoteView
	 * must be found before oldInputMargin and clickMarginLayoutParams are copied from its layout
	 * params, and before it is given the pointer and registered as a SettingInfo observer.
	 */
	public void init() {
		// Hides the navigation and status bars; the sticky immersive flag lets the bars come back
		// briefly on a swipe and then hide again.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		LoginActivity.CURRENTACTIVITY = "2";

		win_view = (Button) findViewById(R.id.taskbar);

		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		mRemoteView = (RemoteView) findViewById(wendu.dsbridge.R.id.image);

		myZoomControls = (MyZoomControls) findViewById(R.id.myZoomControl);

		showKeyBoard = ((Button) findViewById(R.id.show_keyboard));

		mouse = ((Button) findViewById(R.id.mouse));
		showmouse = ((Button) findViewById(R.id.show_mouse));
		slidingDrawer = (SlidingDrawer) findViewById(R.id.drawer);
		// The tool drawer starts open; its listeners below swap the handle image between close and
		// open states.
		slidingDrawer.animateOpen();
		keyboardToolView = (HorizontalScrollView) findViewById(R.id.keyboard_tool);
		oldInputMargin = new ViewGroup.MarginLayoutParams(mRemoteView.getLayoutParams());
		layout = (ResizeLayout) findViewById(R.id.slidingLinearLayout);
		mAppList = (Button) findViewById(R.id.appList);
		mFromType = getIntent().getIntExtra(MainActivity.TYPE,-1);
		if (mFromType==1){
			mAppList.setBackgroundResource(R.drawable.accountlist_btn);
		}
		// For type 2 both a single and a double click finish at once. Otherwise a single click
		// asks through warningToFinish, and a double click removes the helper's listener and calls
		// onBackPressed, which finishes without asking.
		new ViewHelper(mAppList).setOnClickListener(new ViewHelper.OnClickListener() {
			@Override
			public void onSingleClick(ViewHelper viewHelper, View view) {
				if (mFromType==2){
					finish() ;
					return;
				}
				warningToFinish();
			}

			@Override
			public void onDoubleClick(ViewHelper viewHelper, View view) {
				viewHelper.removeListener();
				if (mFromType==2){
					finish() ;
					return;
				}
				onBackPressed() ;
			}
		});
		// Runs when the root layout changes size, for example when the soft keyboard opens or
		// closes. It records the direction of the change and the point to keep visible, then hands
		// the layout work to InputHandler as MSG_RESIZE.
		layout.setOnResizeListener(new ResizeLayout.OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// Resize callbacks can still arrive during teardown; after onDestroy they are
				// ignored.
				if(destroyed)
					return;
				LogUtil.e("OnResize", "h=" + h + ",oldh=" + oldh + ",w=" + w + ",oldw=" + oldw);
				if (h < oldh) {
					change = 2;
				} else {
					change = 1;
				}
				int y;
				if (activeY != -1) {
					y = activeY;
				} else {
					y = mRemoteView.cursorClickY;
				}
				DeviceUtils.hideBottomUIMenu(MainActivity.this);
				// Usable height is the display height minus 5/72 of it, using integer division.
				// For example, a 1440 px display gives 1440 - 1440*5/72 = 1440 - 100 = 1340.
				screenHeight = getWindowManager().getDefaultDisplay().getHeight()
						- (getWindowManager().getDefaultDisplay().getHeight() * 5 / 72);
				screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				Message message = new Message();
				message.what = MSG_RESIZE;
				message.arg1 = change;
				// Scales the remote y into screen pixels with the current zoom factor, and the
				// cast drops any fraction. InputHandler compares it with screenHeight.
				message.arg2 = (int) (y * ZoomScreen.zoomParam(MainActivity.this));
				mHandler.sendMessage(message);
			}
		});

		clickMarginLayoutParams = new ViewGroup.MarginLayoutParams(mRemoteView.getLayoutParams());

		// mRemoteView is registered as a SettingInfo observer here; destroyCallBack later removes
		// all SettingInfo observers at once.
		if (mRemoteView != null)
			SettingInfo.getInstance().addObserver(mRemoteView);

		// Sends the current orientation to SettingInfo right away, before any configuration change
		// happens.
		notifyScreenState();
		LayoutInflater layoutInflater = getLayoutInflater();
		initTaskbarView(layoutInflater);

		// Lets RDPConnection post to InputHandler; onDestroy clears this by passing null.
		RDPConnection.setmMainActivityHandler(mHandler);

		mContext = this;

		mPointer = MyPointer.getInstance(this, R.style.MyDialog, R.layout.toast_touch_effect);
		if(null != mRemoteView)
			mRemoteView.setMyPoint(mPointer);

		initGestureHelpView(layoutInflater);
		initNumKeyboardView(layoutInflater);
		initDirectionKeyboardView(layoutInflater);
		initFfunctionKeyboardView(layoutInflater);

		slidingDrawer = (SlidingDrawer) findViewById(R.id.drawer);

		slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				ImageView imageView = ((ImageView) slidingDrawer.findViewById(R.id.handle));
				imageView.setImageResource(R.drawable.close_sliding_btn);
			}
		});

		slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				ImageView imageView = ((ImageView) slidingDrawer.findViewById(R.id.handle));
				imageView.setImageResource(R.drawable.open);
			}
		});

		// Main-thread dispatcher for the static entry points and other senders. 3 clears the state
		// and finishes, 7 and 12 show the soft keyboard, 13 hides it, 100 invalidates the view,
		// and 10 finishes. Any other code is ignored.
		RDPConnecthandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case DISCONNECT_DIALOG: {
					RDPConnection.cleanState();
					gotoLogonActivity();
				}
					break;
				// An arg1 of -1 suppresses the keyboard; notifyrdesktop's own show request uses
				// code 12 instead.
				case SHOW_KEYBOARD:
					if (msg.arg1 == -1)
						break;
					if (null != mRemoteView)
						KeyBoardUtil.showKeyBoard(mRemoteView, MainActivity.this);
					break;
				case 12:
					if (null != mRemoteView)
						KeyBoardUtil.showKeyBoard(mRemoteView, MainActivity.this);
					break;
				case 13:
					if (null != mRemoteView)
						KeyBoardUtil.hideKeyBoard(MainActivity.this, mRemoteView);
					break;
				case 100:
					if(mRemoteView!=null) {
						mRemoteView.invalidateRegion();
					}
					break;

					// Sent by notifyrdesktop command 10; the state is logged and the activity
					// finishes.
					case 10:
						LogUtil.e("des", "RDPConnecthandler state = " + RDPConnection.getInstance().getState());
						finish();
						break;
				}
			}

		};
		// Re-applies the view's current cursor visibility and makes the show_mouse button's
		// selected state match it.
		if(null != mRemoteView)
			mRemoteView.showCursor(mRemoteView.isShowCursor());
		if(null != mRemoteView)
			showmouse.setSelected(mRemoteView.isShowCursor());
	}
	/**
	 * The dialog is built once and reused; the isShowing check stops repeated taps from stacking
	 * dialogs. Confirming calls onBackPressed, which finishes the activity with RESULT_OK.
	 */
	private void warningToFinish() {
		if (null==mWarningToFinishDialog){
			mWarningToFinishDialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setTitle("退出提示").setMessage("请确认您的退出操作?").setNegativeButton("取消",null)
					.setPositiveButton("退出",(dialogInterface, i) -> {
						onBackPressed();
					}).create();
		}
		if (!mWarningToFinishDialog.isShowing()){
			mWarningToFinishDialog.show();
		}

	}

	/**
	 * The back key never finishes the screen directly: it opens the exit confirmation and is
	 * consumed by returning true. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if (keyCode==KeyEvent.KEYCODE_BACK){
			warningToFinish() ;
			return true ;
		}
		return super.onKeyDown(keyCode,event) ;
	}
	/**
	 * Starts the ServerApp passed in the intent, if there is one, using the flags kept statically
	 * on ServerApp. Afterwards it marks the in-memory object with isFirstCall 0. Nothing happens
	 * after onDestroy or when the extra is missing.
	 */
	public void ReceiveIntent() {
		if(destroyed)
			return;
		newApp = (ServerApp) getIntent().getParcelableExtra("ServerApp");
		int state = RDPConnection.getInstance().getState();
		if (null != newApp) {
			startServerApp(newApp.getAppType(), newApp.getAppName(), newApp.getAppPath(), newApp.getParameter(),
					newApp.getWorkingDir(), newApp.getIsFirstCall(), ServerApp.getEnable_local_im(),
					ServerApp.getEnable_clipboard_buf());
			newApp.setIsFirstCall(0);
		}

	}

	/**
	 * Any value other than 1 clears the flag.
	 */
	public static void notifyK3BackMain(int isBack) {
		if (isBack == 1) {
			System.out.println("OKKKKKKKKKKKKKKKKKKKK");
			k3Back = true;
		} else {
			k3Back = false;
		}
	}

	/**
	 * The dialog takes 35% of the display width and 45% of its height; for example, 1920x1080
	 * gives 672x486. Touches outside it do not close it.
	 */
	private void showReconnectDialog(String message, boolean setCancelable){

		mReconnectDialog = LoginProgressDialog.getDialog(this, R.style.ReconnectDialog);

		mReconnectDialog.setMessage(message);

		mReconnectDialog.hideButton() ;
		mReconnectDialog .setCanceledOnTouchOutside(false);
		mReconnectDialog .setCancelable(true);
		setDialogSize(mReconnectDialog,0.35,0.45);
		mReconnectDialog.show();
	}

	protected void onRestart() {
		if (DBG)
			Log.v(TAG, "onRestart");
		super.onRestart();
	}

	protected void onStart() {
		if (DBG)
			Log.v(TAG, "onStart");
		super.onStart();
	}



	/**
	 * paused is cleared before refreshUI, because refreshUI returns at once while paused. This
	 * lets the screen repaint fully on return. mRemoteView is set by init in onCreate, which runs
	 * before any resume.
	 */
	protected void onResume() {
		paused = false;
		mRemoteView.resume();
		refreshUI();
		Log.e("MainActivity", "onResume");
	
		super.onResume();
	}

	/**
	 * The view is paused first, then paused is set, so that OnGraphicsUpdate and refreshUI stop
	 * drawing until onResume.
	 */
	protected void onPause() {
		mRemoteView.pause();
		Log.e("MainActivity", "onPause");
		paused = true;
		super.onPause();
		overridePendingTransition(R.anim.normal,R.anim.out_fade);
	}

	protected void onStop() {
		if (DBG)
			Log.v(TAG, "onStop");
		super.onStop();
	}

	/**
	 * Every exit path in this class ends here, so the caller always gets RESULT_OK.
	 */
	@Override
	public void finish() {
		this.setResult(RESULT_OK);
		super.finish();
	}



	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtil.e("de", "onNewIntent -----------------------onNewIntent -------------------------");
	}

	/**
	 * The order matters. destroyed is set first so the static entry points stop, the view is
	 * removed from its parent and the static reference is set to null, then queued messages are
	 * dropped before RDPConnecthandler is set to null. After that RDPConnection loses its handler,
	 * destroyCallBack detaches the observers and tasks, and the mainloop service is stopped.
	 */
	@Override
	protected void onDestroy() {
		destroyed = true;
		long start = System.currentTimeMillis();
		if(null != mRemoteView){
			mRemoteView.destroy();
		    ((ViewGroup)mRemoteView .getParent() ).removeView(mRemoteView);
		}
		mRemoteView = null;
		LogUtil.e("des","mRemoteView =====   null");
		if(null != RDPConnecthandler)
			RDPConnecthandler.removeCallbacksAndMessages(null);
		RDPConnecthandler = null;
		mPointer.cancel();
		RDPConnection.setmMainActivityHandler(null);
		System.gc();
		destroyCallBack();
		EventBus.getDefault().unregister(this);
		stopService(new Intent(this, MainloopService.class));
		super.onDestroy();
		LogUtil.e("des","ondestory 耗时 : "+(System.currentTimeMillis() - start));
	}


	/**
	 * Runs on the main thread. Event 10000002, which notifyfromcloud posts when no selected item
	 * key is present, finishes this screen; other events are ignored here.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent messageEvent){
		if (messageEvent.event == 10000002){
			finish() ;
		}
	}
	/**
	 * Observers are attached only while the window has focus. On gaining focus the task list is
	 * rebuilt right away from the taskbar's current tasks.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.v(TAG, "onWindowFocusChanged" + hasFocus);
		if(destroyed)
			return;		
		taskbar = Taskbar.getTaskbarInstance();
		if (hasFocus) {
			RDPConnection.getInstance().addObserver(this);
			taskbar.addObserver(this);
			initTaskMsg(taskbar.getTaskbar());
		} else {
			// Observers exist only while the window has focus. taskbar is nulled afterwards, which
			// is why notifyTaskbar and destroyCallBack check it for null.
			RDPConnection.getInstance().deleteObserver(this);
			taskbar.deleteObserver(this);
			taskbar= null;
		}
	}

	/**
	 * Does nothing unless SettingInfo reports a connection and the activity is alive. Strings are
	 * encoded as GBK bytes and appType is cut to 16 bits. An encoding failure is only printed, and
	 * the app is not started.
	 */
	public void startServerApp(int appType, String appName, String appPath, String parameter, String workingDir,
			int isFirstCall, int enableLocalIm, int enable_clipboad_buf) {
        
		if (!isConnected() || destroyed) {
			return;
		}
        try {
            RDPConnection.startupApp((short) appType, appName.getBytes("GBK"), 
            		appPath.getBytes("GBK"), parameter.getBytes("GBK"), 
            		workingDir.getBytes("GBK"), isFirstCall, enableLocalIm, enable_clipboad_buf);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
	}

	protected void onSaveInstanceState(Bundle outState) {
		if (DBG)
			Log.v(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Adds the gesture help panel as a hidden overlay at the top-left. Its touch listener returns
	 * true for every event, so touches on the panel are consumed and never reach the remote view
	 * beneath it.
	 */
	private void initGestureHelpView(LayoutInflater layoutInflater) {
		gestureHelpView = (LinearLayout) layoutInflater.inflate(R.layout.gesture_help_view, null, false);
		gestureHelpView.setVisibility(LinearLayout.GONE);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		addContentView(gestureHelpView, lp);
		gestureHelpView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
				switch (event.getAction()) {
				}
				return true;
			}
		});

	}

	/**
	 * The task-list overlay spans the full width and stays hidden until the taskbar button shows
	 * it; initTaskMsg fills taskBarView with buttons.
	 */
	private void initTaskbarView(LayoutInflater layoutInflater) {
		taskBarScrollViewH = (ScrollView) layoutInflater.inflate(R.layout.taskbar, null, false);
		taskBarView = (LinearLayout) taskBarScrollViewH.findViewById(R.id.taskbarView);
		taskBarScrollViewH.setVisibility(LinearLayout.GONE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addContentView(taskBarScrollViewH, lp);

	}

	/**
	 * Hidden overlay anchored at the bottom-right, 80 px above the bottom edge. Like the gesture
	 * panel, it consumes every touch and does not move.
	 */
	private void initDirectionKeyboardView(LayoutInflater layoutInflater) {
		directionKeyboardView = (LinearLayout) layoutInflater.inflate(R.layout.direction_keyboard, null, false);
		directionKeyboardView.setVisibility(LinearLayout.GONE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = 80;
		lp.rightMargin = 0;
		lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		addContentView(directionKeyboardView, lp);

		directionKeyboardView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
				switch (event.getAction()) {
				}
				return true;
			}
		});
	}

	/**
	 * Divides by the screen density and rounds to the nearest whole number. For example, 150 px at
	 * density 3 gives 150/3 + 0.5 = 50.5, so 50. The drag limits below and the InputHandler shift
	 * are measured in these units.
	 */
	public int px2dip(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Adds the number pad as a hidden, draggable overlay at the top-left.
	 */
	private void initNumKeyboardView(LayoutInflater layoutInflater) {
		numKeyboardView = (LinearLayout) layoutInflater.inflate(R.layout.num_board, null, false);
		numKeyboardView.setVisibility(LinearLayout.GONE);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		addContentView(numKeyboardView, lp);
		numKeyboardView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					break;
				// A drag moves the pad only if the touch is inside its top px2dip(42) strip, more
				// than px2dip(343) above the screen bottom, and the right-hand room exceeds
				// px2dip(415)/2 + 80. At density 2 these limits are 21, 172 and 104 + 80 = 184.
				// Any move that breaks a limit is consumed and the pad stays put.
				case MotionEvent.ACTION_MOVE:
					if (event.getY() > px2dip(42)) {
						return true;
					}
					if(displayMetrics.heightPixels - (int)event.getRawY() <= px2dip(343)){
						return true;
					}
					if(displayMetrics.widthPixels - ((int)event.getRawX() - v.getWidth()/2) <= (px2dip(415)/2+80)){
						return true;
					}
					// The pad's top follows the raw finger y. Its left edge centres on the finger
					// only when that would be positive, so the pad never moves past the left edge.
					params.topMargin = (int) event.getRawY();
					if (((int) event.getRawX() - (v.getWidth() / 2)) > 0) {
						params.leftMargin = ((int) event.getRawX() - (v.getWidth() / 2));
					}
					v.setLayoutParams(params);
					break;
				}
				return true;
			}
		});

	}

	/**
	 * Adds the F1 to F12 panel as a hidden overlay. Unlike the number pad, it follows every move
	 * with no bounds: its top follows the finger and it is centred on the finger horizontally, so
	 * the left margin can go negative.
	 */
	private void initFfunctionKeyboardView(LayoutInflater layoutInflater) {
		ffunctionKeyboardView = (LinearLayout) layoutInflater.inflate(R.layout.f1_f12, null, false);
		ffunctionKeyboardView.setVisibility(LinearLayout.GONE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		addContentView(ffunctionKeyboardView, lp);

		ffunctionKeyboardView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					params.topMargin = (int) event.getRawY();
					params.leftMargin = (int) event.getRawX() - v.getWidth() / 2;
					v.setLayoutParams(params);
					break;
				}
				return true;
			}
		});

	}

	/**
	 * After onDestroy a configuration change is ignored; otherwise the new orientation is sent to
	 * SettingInfo before the framework handles the change.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if(destroyed)
			return;
		LogUtil.i("Screen1", "屏幕改变");
		LogUtil.i("MainActivity", "settingInfo.getWidth= " + settingInfo.getWidth());
		LogUtil.i("MainActivity", "DisplayUtils.getWindowWidth(this)=" + DisplayUtils.getWindowWidth(this));
		LogUtil.i("MainActivity", "settingInfo.getHeight= " + settingInfo.getHeight());
		LogUtil.i("MainActivity", "DisplayUtils.getWindowHeight(this)=" + DisplayUtils.getWindowHeight(this));
		notifyScreenState();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sends 0 for landscape and 1 for portrait to SettingInfo. Any other orientation value sends
	 * nothing.
	 */
	private void notifyScreenState() {
		if(destroyed)
			return;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			LogUtil.e("des", "ORIENTATION_LANDSCAPE notifyScreenState " + destroyed + " " + mRemoteView);
			SettingInfo.getInstance().notifyScreenOrientation(ORIENTATION_LANDSCAPE);
			if (null != mRemoteView)
				LogUtil.i("Screen1", "MainActivity mScaleFactor: " + mRemoteView.mScaleFactor);
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			SettingInfo.getInstance().notifyScreenOrientation(ORIENTATION_PORTRAIT);
			if (null != mRemoteView)
				LogUtil.i("Screen1", "MainActivity mScaleFactor: " + mRemoteView.mScaleFactor);
		}

	}

	/**
	 * Returning false means the options menu is never displayed.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Input method menu items: one opens InputMethodActivity for a result, and the other two ask
	 * the server to show its input dialog or language bar.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.inputmethod:
			Intent intent = new Intent(MainActivity.this, InputMethodActivity.class);
			startActivityForResult(intent, REQUEST_CHANGE_INPUTMETHOD);
			break;
		case R.id.inputdialog:
			RDPConnection.showServerInputDialog();
			break;
		case R.id.languagebar:
			RDPConnection.showServerLangBar();
			break;
		}
		return true;
	}

	/**
	 * Only the value 1 counts as connected; any other value, including 0, does not.
	 */
	public boolean isConnected() {
		if (1 == SettingInfo.getInstance().getIsConnected()) {
			return true;
		}
		return false;

	}

	// Send a 2bytes char to Server.
	public void sendCharToServer(char ch) {
		if(destroyed)
			return;
		if (isConnected() && 0 != ServerApp.getEnable_local_im()) {

			RDPConnection.sendMsgToFocusWnd(ServerApp.getEnable_clipboard_buf(), (short) ch, (short) 0, (short) 0,
					(short) 0);
		}
	}

	// Send a key-code to Server.
	public void sendKeyToServer(int keyCode, boolean ctl, boolean shift, boolean alt) {
		if(destroyed)
			return;
		if (ctl) {
			RDPConnection.rdpKeyDown(29, 0);
		}
		if (shift) {
			RDPConnection.rdpKeyDown(42, 0);
		}
		if (alt) {
			RDPConnection.rdpKeyDown(56, 0);
		}
		RDPConnection.rdpKeyClick(keyCode, 0);
		if (ctl) {
			RDPConnection.rdpKeyUp(29, 0);
		}
		if (shift) {
			RDPConnection.rdpKeyUp(42, 0);
		}
		if (alt) {
			RDPConnection.rdpKeyUp(56, 0);
		}
	}
	
	public static native void neuron_start_cloud(String strUniqueCld, String strWorkgrp, int nGrpid, String strVmid);

	// drawImage
	public static void drawImage(int x, int y, int width, int height, int[] bitsImage) {
		LogUtil.e("des", "MainActivity drawImage");
		if (mInitComplete == 0) {
			return;
		}
		if(null != mRemoteView){
			mRemoteView.drawImage(x, y, width, height, bitsImage);
		}
	}

	// setCursor
	public static void setCursor(int hotSpotX, int hotSpotY, int width, int height, int[] bitsCursor) {

		LogUtil.e("des", "MainActivity setCursor");
		if (mInitComplete == 0) {

			return;
		}

		if(null != mRemoteView){
			mRemoteView.setCursor(hotSpotX, hotSpotY, width, height, bitsCursor);
		}
	}

	// setNullCursor
	public static void setNullCursor() {
		LogUtil.e("des", "MainActivity setNullCursor");
		if (mInitComplete == 0) {

			return;
		}
		if(null != mRemoteView){
			mRemoteView.setNullCursor();
		}
	}

	// movePointer
	public static void movePointer(int hotSpotX, int hotSpotY) {
		LogUtil.e("des", "MainActivity movePointer");
		if (mInitComplete == 0) {

			return;
		}
		if(null != mRemoteView){
			mRemoteView.movePointer(hotSpotX, hotSpotY);
		}
	}

	// setInputMethod
	public static void setInputMethod(int[] id, int[] type, byte[] name) {
		LogUtil.e("des", "MainActivity setInputMethod");
		if(destroyed)
			return;
		int count = id.length;
		if (0 == count) {
			return;
		}
		String strName;
		int i, j;
		int cch = name.length / count;

		int cc;
		RemoteInputMethod remote = RemoteInputMethod.getInstance();
		// The previous list is cleared before any method is added, so it is replaced rather than
		// merged.
		remote.cleanInputMethod();
		for (i = 0; i < count; i++) {
			int itmId = id[i];
			int itmType = type[i];
			cc = 0;
			for (j = 0; j < cch; j++) {
				if (0 == name[cch * i + j]) {
					break;
				}
				cc++;
			}

			strName = "";
			try {
				// If GBK decoding fails, the method is still added, with an empty name.
				strName = new String(name, cch * i, cc, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			remote.addMethod(itmId, strName, itmType);

		}
	}

	/**
	 * Activates the server input method only when the local input method is off, that is, when the
	 * flag is 0.
	 */
	public static void activeServerIM(int id) {
		RemoteInputMethod remote = RemoteInputMethod.getInstance();
		if (0 == ServerApp.getEnable_local_im()) {
			remote.activeIM(id);
		}
	}

	/**
	 * Static entry point for a changed region. It skips while paused or before init, has the
	 * native side copy the region into the view bitmap, marks the region invalid, and posts 100 so
	 * the repaint runs on the main thread.
	 */
	public static void OnGraphicsUpdate(int sync, int nLeft, int nTop, int nRight, int nBottom) {
		if(paused) {
			LogUtil.e("des","paused 禁止刷新");
			return;
		}
		LogUtil.e("des", "MainActivity OnGraphicsUpdate"+mRemoteView);
		if (0 == mInitComplete) {
			return;
		}
		if(null != mRemoteView) {
			MainActivity.neuron_update_graphics(sync, mRemoteView.m_bitmap, nLeft, nTop, nRight, nBottom);
		}

		if (null != mRemoteView){
			// The last two values are treated as width and height: (10, 20, 100, 50) becomes
			// Rect(10, 20, 110, 70). refreshUI passes (0, 0, width, height), which gives the whole
			// screen.
			mRemoteView.addInvalidRegion(new Rect(nLeft, nTop, nLeft + nRight, nTop + nBottom));
		}

		if (RDPConnecthandler != null){
			RDPConnecthandler.sendEmptyMessage(100);
		}		
	}

	/**
	 * Static command dispatcher. 12 and 13 become messages that show or hide the keyboard on the
	 * main thread, 14 clears the taskbar's extra tasks unless a reconnection is under way, 10
	 * finishes through the handler, and 15 and 16 set or clear the active point. Other commands
	 * are ignored.
	 */
	public static void notifyrdesktop(int command, int x, int y) {
		LogUtil.e("des", "MainActivity notifyrdesktop");
		if(destroyed)
			return;
		switch (command) {
		case 12:
			Message showMessage = new Message();
			showMessage.what = 12;
			if (null != RDPConnecthandler) {
				RDPConnecthandler.sendMessage(showMessage);
			}

			break;
		case 13:
			Message hideMessage = new Message();
			hideMessage.what = 13;
			if (null != RDPConnecthandler) {
				RDPConnecthandler.sendMessage(hideMessage);
			}
			break;
		case 14: {
			if (taskbar != null && !mReConnection) {
				taskbar.cleanTaskex();
			}
			break;
		}
		case 10:
			LogUtil.e("des", "notifyrdesktop state = " + RDPConnection.getInstance().getState());
			if (null != RDPConnecthandler) {
				RDPConnecthandler.sendEmptyMessage(10);
			}
			break;
		case 15:
			activeX = x;
			activeY = y;
			break;
		case 16:
			activeX = -1;
			activeY = -1;
			break;
		}
	}

	// notify from cloud.---get ip by name.
	public static void notifyfromcloud(int port, byte[] name, int DesPort, int CsPort, int RetCode) {
		LogUtil.e("des", "MainActivity notifyfromcloud");
		try {
			switch (RetCode) {
				case 100:
					GlobalCacheData.mMessage = new String(name, "GBK");
					// An empty message is replaced by a fixed default text so the user always sees
					// a reason.
					if (GlobalCacheData.mMessage.isEmpty()) {
						GlobalCacheData.mMessage = "当前账套已被强制退出!";
					}
					mToExit = 1;
					// Logs off and then waits off the main thread: six 500 ms sleeps, at most 3
					// seconds, ending early if mToExit becomes 2. The event is then posted on the
					// main looper. 10000001 is posted when a selected item with a non-empty key
					// exists; otherwise 10000002 is posted, which makes onMessageEvent finish this
					// screen.
					new Thread(() -> {
						RDPConnection.logoff();
						for (int i = 0; i < 6; ++i) {
							try {
								if (2 == mToExit) {
									LogUtil.e("trace", "trace|2 == MainActivity.mToExit, i:" + i + ".");
									break;
								}
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						new Handler(Looper.getMainLooper()).post(() -> {
							if (null != GlobalCacheData.mPubSelectItemData && !GlobalCacheData.mPubSelectItemData.key.isEmpty()) {
								EventBus.getDefault().post(new MessageEvent(10000001));
							}else{
								EventBus.getDefault().post(new MessageEvent(10000002));
							}
						});
					}).start();
					break;
				case 101:
					String weburl = new String(name, "GBK");
					LogUtil.e("des", "weburl = " + weburl);
					Uri webUri = Uri.parse(weburl.trim());
					// Only http or https addresses with a host are opened; any other address is
					// logged and dropped.
					if (!isWebUri(webUri)) {
						LogUtil.e("MainActivity", "trace|notifyfromcloud, unsupported weburl.");
						break;
					}
					Intent intent = new Intent();
					intent.setData(webUri);
					// The activity is started from the application object rather than an activity,
					// and Android requires FLAG_ACTIVITY_NEW_TASK in that case.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setAction(Intent.ACTION_VIEW);
					App.getInstance().startActivity(intent);
					break;
				default:
					mLocalPort = port;
					mDesServer = new String(name, "GBK");
					mDesPort = DesPort;
					mCsPort = CsPort;
					mRetCode = RetCode;
					break;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			LogUtil.e("MainActivity", "trace|notifyfromcloud, UnsupportedEncodingException.");
		}
	}

	/**
	 * True only for an http or https scheme, in any letter case, with a non-empty host. A null
	 * scheme or host gives false.
	 */
	private static boolean isWebUri(Uri uri) {
		String scheme = uri.getScheme();
		String host = uri.getHost();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& host != null && !host.isEmpty();
	}

	public static void setconnmode(int nmode) {
		LogUtil.e("des", "MainActivity setconnmode");
		if(destroyed)
			return;
		SettingInfo.getInstance().setconnmode(nmode);
	}

	/**
	 * Decodes the GBK bytes into the client address stored in SettingInfo; after onDestroy it does
	 * nothing.
	 */
	public static void setcltinternetip(byte[] name) {
		LogUtil.e("des", "MainActivity setcltinternetip");
		if(destroyed)
			return;
		try {
			String strcltinternetip = new String(name, "GBK");
			SettingInfo.getInstance().setcltinternetip(strcltinternetip);
			LogUtil.e("MainActivity", "trace|setcltinternetip, strcltinternetip:" + strcltinternetip);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			LogUtil.e("MainActivity", "trace|setcltinternetip, UnsupportedEncodingException.");
		}
	}

	/**
	 * Commands 0, 1 and 2 create, destroy or modify a task built from the window id and GBK name.
	 * Observers are notified after each change, and through update this rebuilds the task list
	 * while connected.
	 */
	public static void notifyTaskbar(int command, int windowid, byte[] name) {
		LogUtil.e("des", "MainActivity notifyTaskbar");
		if(destroyed)
			return;
		try {
			String windowName = new String(name, "GBK");
			Log.d(TAG, "notifyTaskbar command : " + command + ", id : " + windowid + ", name : " + windowName);
			Task task = new Task(windowid, windowName);
			if (taskbar == null) {
				taskbar = Taskbar.getTaskbarInstance();
			}
			switch (command) {
				case 0:
					// Created tasks are also kept in the static tasks list, so destroyCallBack can
					// destroy each one on teardown. Commands other than 0, 1 or 2 are ignored.
					tasks.add(task);
					taskbar.createTask(task);
					taskbar.notifyObservers(taskbar);
					LogUtil.e("1083:", "create");
					break;
				case 1:
					taskbar.destroyTask(task);
					taskbar.notifyObservers(taskbar);
					LogUtil.e("1090", "destroy");
					break;
				case 2:
					taskbar.modifyTask(task);
					taskbar.notifyObservers(taskbar);
					LogUtil.e("1098", "motify");
					break;
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			LogUtil.e("MainActivity","trace|notifyTaskbar|UnsupportedEncodingException");
		}

	}

	/**
	 * The dialog cannot be dismissed without confirming; confirming clears the connection state
	 * and finishes.
	 */
	private void showDisconnectDialog() {
		new AlertDialog.Builder(this).setMessage("服务器断开连接,请重新登录").setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RDPConnection.cleanState();
				gotoLogonActivity();
			}
		}).setCancelable(false).show();
	}

	/**
	 * A closed connection is passed to InputHandler as STATUS_CHANNELS_OK, which runs its
	 * click-and-move step. While connected, a Taskbar notification rebuilds the task list and an
	 * Integer notification is ignored. When not connected nothing changes.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if(destroyed)
			return;
		int state = RDPConnection.getInstance().getState();
		Log.v(TAG, "connectionState : " + state);
		if (state == RDPConnection.STATUS_CLOSE) {
			Message msg;
			msg = new Message();
			msg.what = RDPConnection.STATUS_CHANNELS_OK;
			mHandler.sendMessage(msg);
		} else {
			if (SettingInfo.getInstance().getIsConnected() == 1) {
				if (data instanceof Integer) {
					return;
				} else {
					Taskbar taskbar = (Taskbar) data;
					int size = taskbar.getTaskbarSize();
					initTaskMsg(taskbar.getTaskbar());
					LogUtil.e("task:bar:1148", taskbar.getTaskbar().size() + "::  update");

				}
			} else {
				RDPConnection.getInstance().getState();
			}
		}

	}

	/**
	 * Teardown for observers and tasks. Every recorded task is destroyed only if taskbar is still
	 * set; if focus was already lost it is null, and the static list is cleared anyway. All
	 * SettingInfo observers, pending task-list runnables and InputHandler messages are removed
	 * too.
	 */
	private void destroyCallBack(){

		if (taskbar!= null){
			taskbar.deleteObservers();
			for (Task task : tasks){
				taskbar.destroyTask(task);
			}
		}
		for (Runnable runnable:tasksRuns){
			handler.removeCallbacks(runnable);
		}
		RDPConnection.getInstance().deleteObserver(this);
		tasks.clear();
		SettingInfo.getInstance().deleteObservers();
		tasksRuns.clear();
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Posts a rebuild of the task list to the main thread: a cancel button first, then one button
	 * per task in list order. Tapping any button hides the overlay and clears the taskbar button;
	 * a task button also brings that remote window forward by its id.
	 */
	private void initTaskMsg(final LinkedList<Task> tasklist) {
		Runnable r = null;
		handler.post(r = new Runnable() {

			@Override
			public void run() {

				if (taskBarView == null) {
					initTaskbarView(getLayoutInflater());
				}
				taskBarView.removeAllViews();
				Button cancelBtn = new Button(MainActivity.this);
				cancelBtn.setBackgroundColor(0);
				cancelBtn.setText("取消");
				cancelBtn.setTextColor(Color.BLACK);
				cancelBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				cancelBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						taskBarScrollViewH.setVisibility(View.GONE);
						win_view.setSelected(false);
					}
				});
				taskBarView.addView(cancelBtn);
				for (int i = 0; i < tasklist.size(); i++) {
					Button taskBtn = new Button(MainActivity.this);
					final Task task = tasklist.get(i);
					taskBtn.setText(task.getName());
					taskBtn.setBackgroundColor(0);
					taskBtn.setTextColor(Color.BLACK);
					taskBtn.setFocusable(false);
					taskBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					taskBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							taskBarScrollViewH.setVisibility(View.GONE);
							win_view.setSelected(false);
							RDPConnection.activeRemoteWindow(task.getId());
						}
					});
					taskBarView.addView(taskBtn);
				}
			}
		});
		// The runnable is kept so that destroyCallBack can remove it if it has not run yet.
		tasksRuns.add(r);
	}

	/**
	 * Acts only on the input-method request when it comes back as RESULT_CANCELED with data. Id 0
	 * selects the local input method; any other id selects that server input method. The keyboard
	 * tool bar is then toggled, and so is the soft keyboard.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUEST_CHANGE_INPUTMETHOD == requestCode && RESULT_CANCELED == resultCode && data != null) {
			RemoteMethodInfo methodinfo = (RemoteMethodInfo) data.getSerializableExtra("remotemethodinfo");
			Toast.makeText(this, methodinfo.getName(), Toast.LENGTH_SHORT).show();
			if (methodinfo.getId() == 0) {
				Log.v(TAG, "---------local inputmethod");
				ServerApp.setEnable_local_im(1);
			} else {

				Log.v(TAG, "---------server inputmethod");
				ServerApp.setEnable_local_im(0);
				RDPConnection.setServerInputMethod(methodinfo.getId());
			}
			
			if(mRemoteView != null)
				mRemoteView.changeInputType((ServerApp.getEnable_local_im() == 0) ? false : true);
			
			if (!keyboardToolView.isShown()) {
				keyboardToolView.setVisibility(View.VISIBLE);
			} else {
				keyboardToolView.setVisibility(View.GONE);
			}

			InputMethodManager msgMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			msgMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	public HorizontalScrollView getKeyboardToolView() {
		return keyboardToolView;
	}

	/**
	 * Finishes without confirmation; the hardware back key is caught earlier in onKeyDown and goes
	 * to the dialog instead.
	 */
	@Override
	public void onBackPressed() {

		finish();

	}

	/**
	 * 使用唤醒客户端的方法切出
	 * 
	 */
	public class WakeupBackApp implements Runnable {

		@Override
		public void run() {
			if (mRemoteView == null) {
				return;
			}
			mRemoteView.performLeftClickAtPoint(100, 10);
			if (wakeUp > 0) {
				if (mRemoteView != null)
					mRemoteView.postDelayed(this, 200);
			}

			wakeUp--;
		}

	}

	/**
	 * Shows at most one message dialog at a time; confirming only closes it.
	 */
	private void showDisconnectDialog(String msg) {
		if (null == mAlterDialog || !mAlterDialog.isShowing()) {
			mAlterDialog = new AlertDialog.Builder(this).setMessage(msg)
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setCancelable(false).show();
		}

	}

	/**
	 * Dispatches taps on the toolbar and overlay buttons by view id. Plain keys send a press and
	 * then a release scancode, while the panel buttons toggle visibility and mirror it in the
	 * button's selected state.
	 */
	public void performOnClick(View v) {

		switch (v.getId()) {
		case R.id.esc:
			// Each key is sent twice: first pressed, then released.
			RDPConnection.sendScancodeInput(1, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(1, RDP_KEY_ACTION.RDP_KEYRELEASE);

			break;
		case R.id.tab:
			RDPConnection.sendScancodeInput(15, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(15, RDP_KEY_ACTION.RDP_KEYRELEASE);
			break;
		case R.id.ctrl:

			// Ctrl and Alt are sticky toggles kept in RDPConnection; the button turns yellow while
			// the modifier is on and white when it is off.
			RDPConnection.setCtrlKey(!RDPConnection.getCtrlKey());
			if (RDPConnection.getCtrlKey()) {
				((Button) v).setTextColor(Color.YELLOW);
			} else {
				((Button) v).setTextColor(Color.WHITE);
			}

			break;
		case R.id.alt:
			RDPConnection.setAltKey(!RDPConnection.getAltKey());
			if (RDPConnection.getAltKey()) {
				((Button) v).setTextColor(Color.YELLOW);
			} else {
				((Button) v).setTextColor(Color.WHITE);
			}

			break;
		case wendu.dsbridge.R.id.home:

			RDPConnection.sendScancodeInput(71, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(71, RDP_KEY_ACTION.RDP_KEYRELEASE);

			break;
		case R.id.f1_f12:
			if (ffunctionKeyboardView.isShown()) {
				ffunctionKeyboardView.setVisibility(View.GONE);
			} else {
				ffunctionKeyboardView.setVisibility(View.VISIBLE);
			}

			break;
		case wendu.dsbridge.R.id.end:

			RDPConnection.sendScancodeInput(79, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(79, RDP_KEY_ACTION.RDP_KEYRELEASE);

			break;
		case R.id.copy:

			// Ctrl (29) is pressed first and released last, so the middle key is sent
			// while ctrl is held. The same order is used for paste, cut, undo and redo.
			RDPConnection.sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(46, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(46, RDP_KEY_ACTION.RDP_KEYRELEASE);
			RDPConnection.sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYRELEASE);

			break;
		case R.id.paste:

			RDPConnection.sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(47, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(47, RDP_KEY_ACTION.RDP_KEYRELEASE);
			RDPConnection.sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYRELEASE);

			break;
		case R.id.cut:

			RDPConnection.sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(45, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(45, RDP_KEY_ACTION.RDP_KEYRELEASE);
			RDPConnection.sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYRELEASE);

			break;
		// Opens the input method and saves the current layout. An unselected button closes the
		// drawer; a selected one restores the saved layout and unselects itself. Either way an
		// open drawer is closed.
		case R.id.show_keyboard:

			if (mRemoteView != null) {
				mRemoteView.showInputMethod();
				oldInputMargin = new ViewGroup.MarginLayoutParams(mRemoteView.getLayoutParams());
			}

			if (!v.isSelected()) {
				slidingDrawer.animateClose();
			} else {
				layoutParams = new RelativeLayout.LayoutParams(oldInputMargin);
				if (mRemoteView != null)
					mRemoteView.setLayoutParams(layoutParams);
				v.setSelected(false);
			}

			// 是否展开抽屉
			if (slidingDrawer.isOpened()) {
				slidingDrawer.animateClose();
				slidingDrawer.close();
			}
			break;
		// Flips the button state and the view's cursor visibility together, so the two stay in
		// step.
		case R.id.show_mouse:

			if (v.isSelected()) {
				v.setSelected(false);
			} else {
				v.setSelected(true);
			}

			if (mRemoteView != null) {
				mRemoteView.showCursor(!mRemoteView.isShowCursor());
			}
			break;
		case R.id.num_keyboard: {
			if (this.numKeyboardView.isShown()) {
				this.numKeyboardView.setVisibility(View.GONE);
				v.setSelected(false);
			} else {
				this.numKeyboardView.setVisibility(View.VISIBLE);
				v.setSelected(true);
			}
			break;
		}
		case R.id.direction: {
			if (this.directionKeyboardView.isShown()) {
				directionKeyboardView.setVisibility(View.GONE);
				v.setSelected(false);
			} else {
				this.directionKeyboardView.setVisibility(View.VISIBLE);
				v.setSelected(true);
			}
			// Showing or hiding the direction pad also hides the soft keyboard if the input method
			// is active.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			break;
		}
		case R.id.gesture: {
			if (this.gestureHelpView.isShown()) {
				this.gestureHelpView.setVisibility(View.GONE);
				v.setSelected(false);
			} else {
				this.gestureHelpView.setVisibility(View.VISIBLE);
				v.setSelected(true);
			}
			break;
		}
		case R.id.gesture_view_close: {
			this.gestureHelpView.setVisibility(View.GONE);
			findViewById(R.id.gesture).setSelected(false);
			break;
		}
		
		case R.id.direction_close: {
			this.directionKeyboardView.setVisibility(View.GONE);
			findViewById(R.id.direction).setSelected(false);
			break;
		}
		case R.id.close_f_function_view: {
			ffunctionKeyboardView.setVisibility(View.GONE);
			break;
		}
		
		case R.id.num_keyboard_close: {
			this.numKeyboardView.setVisibility(View.GONE);
			findViewById(R.id.num_keyboard).setSelected(false);
			break;
		}
		case R.id.appList:
			onBackPressed();
			break;
		// close_page falls through to exit and is handled the same way.
		case R.id.close_page:
		
		case R.id.exit: {
			// Type 1 asks for confirmation instead of closing. With no network, or a closed
			// connection, the screen finishes at once. Otherwise the keyboard is hidden, the
			// remote window is asked to close, and WakeupBackApp clicks twice.
			if(mFromType==1){
				warningToFinish();
				return;
			}
			int type = new Utils().getNetType();
			if (type == 0 || RDPConnection.getInstance().getState() == RDPConnection.STATUS_CLOSE) {
				finish();
			} else {
				if (null != mRemoteView) {
					KeyBoardUtil.hideKeyBoard(this, mRemoteView);
				}

				RDPConnection.CloseRemoteWindow();

				wakeUp = 1;

				if (mRemoteView != null) {
					mRemoteView.postDelayed(new WakeupBackApp(), 200);
				}
			}
			break;
		}
		case R.id.undo: {
			RDPConnection.sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(44, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(44, RDP_KEY_ACTION.RDP_KEYRELEASE);
			RDPConnection.sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYRELEASE);
			break;
		}
		case R.id.redo: {
			RDPConnection.sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(21, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(21, RDP_KEY_ACTION.RDP_KEYRELEASE);
			RDPConnection.sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYRELEASE);
			break;
		}
		case R.id.change_inputmethod: {
			Intent intent = new Intent(MainActivity.this, InputMethodActivity.class);
			startActivityForResult(intent, REQUEST_CHANGE_INPUTMETHOD);

			break;
		}
		// The arrow and function keys send a plain scancode click. F1 to F10 are consecutive from
		// 59 to 68, while F11 and F12 jump to 87 and 88.
		case R.id.btn_up:
			sendKeyToServer(72, false, false, false);
			break;
		case R.id.btn_down:
			sendKeyToServer(80, false, false, false);
			break;
		case R.id.btn_left:
			sendKeyToServer(75, false, false, false);
			break;
		case R.id.btn_rigth:
			sendKeyToServer(77, false, false, false);
			break;
		case R.id.btn_f1:
			sendKeyToServer(59, false, false, false);
			break;
		case R.id.btn_f2:
			sendKeyToServer(60, false, false, false);
			break;
		case R.id.btn_f3:
			sendKeyToServer(61, false, false, false);
			break;
		case R.id.btn_f4:
			sendKeyToServer(62, false, false, false);
			break;
		case R.id.btn_f5:
			sendKeyToServer(63, false, false, false);
			break;
		case R.id.btn_f6:
			sendKeyToServer(64, false, false, false);
			break;
		case R.id.btn_f7:
			sendKeyToServer(65, false, false, false);
			break;
		case R.id.btn_f8:
			sendKeyToServer(66, false, false, false);
			break;
		case R.id.btn_f9:
			sendKeyToServer(67, false, false, false);
			break;
		case R.id.btn_f10:
			sendKeyToServer(68, false, false, false);
			break;
		case R.id.btn_f11:
			sendKeyToServer(87, false, false, false);
			break;
		case R.id.btn_f12:
			sendKeyToServer(88, false, false, false);
			break;
		// Each pad key sends its character when the local input method is on, and otherwise a
		// scancode, adding shift for the shifted symbols. For example, '#' is 4 with shift while
		// '3' is 4 without, and the digits '1' to '9' map to 2 to 10 with '0' at 11.
		case R.id.num_pound:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('#');
			} else {
				sendKeyToServer(4, false, true, false);
			}
			break;
		case R.id.num_percent:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('%');
			} else {
				sendKeyToServer(6, false, true, false);
			}
			break;
		case R.id.num_equals:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('=');
			} else {
				sendKeyToServer(13, false, false, false);
			}
			break;
		case R.id.num_minus:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('-');
			} else {
				sendKeyToServer(12, false, false, false);
			}
			break;
		case R.id.num_multiply:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('*');
			} else {
				sendKeyToServer(9, false, true, false);
			}
			break;
		case R.id.num_period:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('.');
			} else {
				sendKeyToServer(52, false, false, false);
			}
			break;
		case R.id.num_add:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('+');
			} else {
				sendKeyToServer(13, false, true, false);
			}
			break;
		case R.id.num_slash:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('/');
			} else {
				sendKeyToServer(53, false, false, false);
			}
			break;
		case R.id.num_0:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('0');
			} else {
				sendKeyToServer(11, false, false, false);
			}
			break;
		case R.id.num_1:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('1');
			} else {
				sendKeyToServer(2, false, false, false);
			}
			break;
		case R.id.num_2:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('2');
			} else {
				sendKeyToServer(3, false, false, false);
			}
			break;
		case R.id.num_3:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('3');
			} else {
				sendKeyToServer(4, false, false, false);
			}
			break;
		case R.id.num_4:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('4');
			} else {
				sendKeyToServer(5, false, false, false);
			}
			break;
		case R.id.num_5:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('5');
			} else {
				sendKeyToServer(6, false, false, false);
			}
			break;
		case R.id.num_6:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('6');
			} else {
				sendKeyToServer(7, false, false, false);
			}
			break;
		case R.id.num_7:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('7');
			} else {
				sendKeyToServer(8, false, false, false);
			}
			break;
		case R.id.num_8:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('8');
			} else {
				sendKeyToServer(9, false, false, false);
			}
			break;
		case R.id.num_9:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('9');
			} else {
				sendKeyToServer(10, false, false, false);
			}
			break;
		case R.id.num_left_paren:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer('(');
			} else {
				sendKeyToServer(10, false, true, false);
			}
			break;
		case R.id.num_right_paren:
			if (0 != ServerApp.getEnable_local_im()) {
				sendCharToServer(')');
			} else {
				sendKeyToServer(11, false, true, false);
			}
			break;
		case R.id.scroll_lock: {
			RDPConnection.sendScancodeInput(70, RDP_KEY_ACTION.RDP_KEYPRESS);
			RDPConnection.sendScancodeInput(70, RDP_KEY_ACTION.RDP_KEYRELEASE);
			break;
		}
		// taskBarView reports not shown while its scroll parent is hidden, so the first tap shows
		// the overlay and the next one hides it.
		case R.id.taskbar: {
			if (!taskBarView.isShown()) {
				taskBarScrollViewH.setVisibility(View.VISIBLE);
				v.setSelected(true);
			} else {
				taskBarScrollViewH.setVisibility(View.GONE);
				v.setSelected(false);
			}

			break;
		}

		}
	}



	/**
	 * Sizes the dialog as fractions of the display. For example, 0.35 of a 1920 px width gives 672
	 * px.
	 */
	private void setDialogSize(Dialog dialog, double widthPercent, double heightPercent) {
		Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参值
		p.height = (int) (d.getHeight() * heightPercent);
		p.width = (int) (d.getWidth() * widthPercent);
		dialog.getWindow().setAttributes(p);
	}

	/**
	 * Only finishes this activity; the caller decides where to go next.
	 */
	private void gotoLogonActivity() {
		finish();
	}

	/**
	 * Runs on the main looper. It handles MSG_RESIZE from OnResize and the STATUS_CHANNELS_OK and
	 * 10 messages. After onDestroy sets mRemoteView to null, every message is dropped.
	 */
	class InputHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if(null == mRemoteView){
				return;
			}
 			switch (msg.what) {
			case MSG_RESIZE:
				int softInputHeight = KeyBoardUtil.getKeyBoardHeight(MainActivity.this,mRemoteView); 
				int clickY = msg.arg2;
				// spaceBelow is the room left below the touch point: screenHeight minus the zoomed y
				// from OnResize.
				int spaceBelow = screenHeight - clickY;
				// A resize that did not make the layout shorter saves the view's current layout
				// and re-applies it, and it clears the show_keyboard selection.
				if (msg.arg1 == 1) {
					oldInputMargin = new ViewGroup.MarginLayoutParams(mRemoteView.getLayoutParams());
					layoutParams = new RelativeLayout.LayoutParams(oldInputMargin);
					if (mRemoteView != null)
						mRemoteView.setLayoutParams(layoutParams);
					showKeyBoard.setSelected(false);
				} else {
					// When the keyboard is taller than spaceBelow, the view is shifted up by (keyboard -
					// spaceBelow + px2dip(150)). For example, screenHeight 1340, y 1000, keyboard 800
					// and density 3 give spaceBelow = 340 and offsetY = -(800 - 340 + 50) = -510.
					if (softInputHeight > spaceBelow) {// 说明键盘的高度 超出了需要显示的高度
						int offsetY = -(softInputHeight - spaceBelow + DensityUtil.px2dip(MainActivity.this, 150)); // 用来平移的高度
						clickMarginLayoutParams.setMargins(clickMarginLayoutParams.leftMargin, offsetY,
								clickMarginLayoutParams.rightMargin,
								clickMarginLayoutParams.bottomMargin + offsetY);
						changeLayoutParams = new RelativeLayout.LayoutParams(clickMarginLayoutParams);
						if (null != mRemoteView) {
							mRemoteView.setLayoutParams(changeLayoutParams);

						}
					} else {
						// The keyboard fits below the point, so the drawer is closed and the top
						// margin is set to px2dip(0), which is 0.
						slidingDrawer.clearAnimation();
						slidingDrawer.animateClose();
						slidingDrawer.close();
						int offsetY = DensityUtil.px2dip(MainActivity.this, 0);
						clickMarginLayoutParams.setMargins(clickMarginLayoutParams.leftMargin, offsetY,
								clickMarginLayoutParams.rightMargin, clickMarginLayoutParams.bottomMargin + offsetY);
						changeLayoutParams = new RelativeLayout.LayoutParams(clickMarginLayoutParams);
						if (mRemoteView != null){
							mRemoteView.setLayoutParams(changeLayoutParams);

						}
					}
				}
				break;
			// The connection's channels are ready: the retry counter is reset, a reconnection is
			// recorded, and the view gets a left click at (100, 10) followed by a mouse move to
			// (100, 200).
			case RDPConnection.STATUS_CHANNELS_OK:
				mNeedReconnectTimes = 0;
				if (mReConnection) {
					mReConned = true;
				}
				if (mRemoteView != null) {
					mRemoteView.performLeftClickAtPoint(100, 10);
				}
				RDPConnection.sendInput(RDPConnection.RDP_INPUT_DEVICE.RDP_INPUT_MOUSE,
						RDPConnection.MOUSE_FLAG_ACTION.MOUSE_FLAG_MOVE, 100, 200);

				break;
			// Shows a network-disconnected toast and closes the screen.
			case 10:
				LogUtil.e("des", "InputHandler state = " + RDPConnection.getInstance().getState());
				Toast.makeText(MainActivity.this,"网络已断开",Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Native; refreshUI and OnGraphicsUpdate call it with the view's bitmap and a region before
	 * marking that region invalid.
	 */
	static public native void neuron_update_graphics(int syncFlg, Bitmap bitmap, int x, int y,
													 int width, int height);

	static public native void neuron_bitmap_sync(int syncFlg);


}
