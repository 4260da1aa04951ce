/*
 * Connects the Java side to a native remote desktop session: static native methods start the
 * session, end it and send it input. notifyConnectState passes each state code to several places:
 * the connected flag in SettingInfo, one lazily created Observable instance, a static listener
 * list and a static Handler. The keyboard helpers turn scancodes into input events and wrap a key
 * in Ctrl or Alt presses while the static modifier flags are set. disconnect, logoff and
 * cleanState tear the session down and clear the taskbar and the remote input method; cleanState
 * also resets verification and saves the connected flag.
 */
package com.galsavo.remote;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galsavo.remote.inputmethod.RemoteInputMethod;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.taskbar.Taskbar;
import com.galsavo.remote.utils.LogUtil;
import com.galsavo.remote.verify.VerifyServer;

import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

public class RDPConnection extends Observable{
	private static final String TAG = "RDPConnection";
	private static final boolean DBG = true;
	/**
	 * Static, so every caller shares one handler; while it is null, notifyActivityConnectState
	 * drops every status.
	 */
	private static Handler mMainActivityHandler;
	
	public static Handler getmMainActivityHandler() {
		return RDPConnection.mMainActivityHandler;
	}

	public static void setmMainActivityHandler(Handler mainActivityHandler) {
		Log.v("rdp","setmMainActivityHandler--"+mainActivityHandler);
		mMainActivityHandler = mainActivityHandler;
	}
	
	/**
	 * Connection states passed through notifyConnectState; STATUS_LOGON and STATUS_CLOSE also
	 * update SettingInfo's connected flag there.
	 */
	public static final int
	STATUS_CONNECT		= 1,
	STATUS_LOGON		= 2,
	STATUS_CHANNELS_OK	= 3,
	STATUS_CLOSE		= 4;
	
	/*
	 * 消息状态类型
	 */
	public static final int
	SERVER1_OK					 = -3,
	SERVER1_CANNT_CONNECT        = -1,
	SERVER1_PASSWORD_ERROR       = -2,
	SERVER1_FAILURE				 = -4,
	SERVER1_USER_CONNECTED       = -10,
	SERVER1_UNKNOW_ERROR		 = -5,
	SERVER1_LICENSE_LIMIT 		 = -6,
	MODE_RECONNECT		   		 =      0,
	SERVER1_CONNECT_LICENSE        = -9, //连接失败,是否要下载证书
	SERVER1_OLD_PASS_ERROR       = -7,       //密码错误
	SERVER1_NEW_PASS_ERROR       = -8;       //更新密码时,输入确认密码错误

 
	/**
	 * Copy-on-write list: notifyConnectState iterates a snapshot, so a listener may add or remove
	 * listeners inside changed() without a ConcurrentModificationException.
	 */
	private static CopyOnWriteArrayList<OnStateChangedListener> mStateChangedListeners =
			new CopyOnWriteArrayList<OnStateChangedListener>();
	public static void addStateChangedListener(OnStateChangedListener l)
	{
		// Null is ignored so the notify loop never calls changed() on a null entry.
		if (l == null)
			return;

		mStateChangedListeners.add(l);
	}
	public static void removeStateChangedListener(OnStateChangedListener l)
	{
		if (l == null)
			return;

		mStateChangedListeners.remove(l);
	}

	private int state;                  //连接状态
	private boolean verify_ok ;
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
		// notifyObservers delivers only after setChanged, and notifyConnectState depends on that
		// by calling setState first; calls that only set the state, such as disconnect, leave the
		// flag set until the next notifyObservers.
		setChanged();
		Log.v("RDPConnection-------xie","setstate ---"+state);
		
	}
	
	/**
	 * Skips setChanged, so observers are not told of this reset.
	 */
	public void resetState(){
		this.state = STATUS_CONNECT;
	}

	
	public boolean isVerify_ok() {
		return verify_ok;
	}

	public void setVerify_ok(boolean verify_ok) {
		this.verify_ok = verify_ok;
	}

	public interface OnStateChangedListener
	{
		void changed(int state);
	}

	/**
	 * Private: the only instance comes from getInstance, which creates it on the first call.
	 */
	private RDPConnection()
	{
	}

	private static RDPConnection instance = null;
	public static RDPConnection getInstance()
	{
		if (instance == null)
			instance = new RDPConnection();
		return instance;
	}


	public static native int rdpProcess(String server, int port,
			String username, String cpassword, String domain,
			String alternateShell, String workingDir,String clientName, int colorDepth,String timezone);
	public static native void native_Disconnect();
	/**
	 * Marks the state closed before the native disconnect; unlike cleanState, it leaves verify_ok
	 * and SettingInfo's connected flag untouched and notifies nobody.
	 */
	public static void disconnect()
	{
		RDPConnection.getInstance().setState(STATUS_CLOSE);
		native_Disconnect();
		Taskbar.getTaskbarInstance().cleanTask();
		RemoteInputMethod.getInstance().cleanInputMethod();
	}
	public static native void native_Logoff();
	/**
	 * cleanState also calls native_Disconnect, so a native disconnect always follows native_Logoff
	 * here.
	 */
	public static void logoff(){
		native_Logoff();
		cleanState();
	}
	
	/**
	 * Local teardown only: it does not change state or notify observers, listeners or the handler;
	 * the connected flag is set to 0 and then saved.
	 */
	public static void cleanState() {
		Taskbar.getTaskbarInstance().cleanTask();
		RemoteInputMethod.getInstance().cleanInputMethod();
		VerifyServer.clean();
		RDPConnection.getInstance().setVerify_ok(false);
		native_Disconnect();
		SettingInfo.getInstance().setIsConnected(0);
		SettingInfo.getInstance().saveState();
	}
	
	public static native void initWindow(int w, int h, int colorDepth);
	public static native void native_onlyfortesting();

	public class MOUSE_FLAG_ACTION
	{
		public static final int
		MOUSE_FLAG_MOVE				= 0x0800,
		MOUSE_FLAG_BUTTON1			= 0x1000,
		MOUSE_FLAG_BUTTON2			= 0x2000,
		MOUSE_FLAG_BUTTON3			= 0x4000,
		MOUSE_FLAG_BUTTON4			= 0x0280,
		MOUSE_FLAG_BUTTON5			= 0x0380,
		MOUSE_FLAG_DOWN				= 0x8000;
	}

	public static native void native_sendInput(int message, int wParam, int lParam, int time);
	/**
	 * Passes all four values to native code unchanged.
	 */
	public static void sendInput(int message, int wParam, int lParam, int time)
	{
		native_sendInput(message, wParam, lParam, time);
	}

	/**
	 * Static modifier flags read by rdpKeyDown and rdpKeyUp; they stay set until the caller clears
	 * them, so every later key is wrapped with the modifier.
	 */
	private static boolean m_ctrlDown = false;
	public static void setCtrlKey(boolean ctrlDown){
		m_ctrlDown = ctrlDown;
	}
	
	public static boolean getCtrlKey(){
		return m_ctrlDown;
	}
	
	private static boolean m_altDown = false;
	public static void setAltKey(boolean altDown){
		m_altDown = altDown;
	}
	
	public static boolean getAltKey(){
		return m_altDown;
	}
	
	/**
	 * Sends 0x1d down if the Ctrl flag is set, then 0x38 if the Alt flag is set, then sc.
	 * RDP_KEYPRESS is 0, so the flags word is just ext: with ext 0x0100 all three presses carry
	 * 0x0100.
	 */
	public static void rdpKeyDown(int sc, int ext) {
		if (m_ctrlDown) {
			sendInput(RDP_INPUT_DEVICE.RDP_INPUT_SCANCODE, ext | RDP_KEY_ACTION.RDP_KEYPRESS, 0x1d, 0);
		}
		if (m_altDown) {
			sendInput(RDP_INPUT_DEVICE.RDP_INPUT_SCANCODE, ext | RDP_KEY_ACTION.RDP_KEYPRESS, 0x38, 0);
		}
		sendInput(RDP_INPUT_DEVICE.RDP_INPUT_SCANCODE, ext | RDP_KEY_ACTION.RDP_KEYPRESS, sc, 0);
	}

	/**
	 * Release flags are KBD_FLAG_DOWN|KBD_FLAG_UP, 0xC000, the same value as RDP_KEYRELEASE; sc
	 * goes up first, then 0x1d, then 0x38.
	 */
	public static void rdpKeyUp(int sc, int ext) {
		sendInput(RDP_INPUT_DEVICE.RDP_INPUT_SCANCODE, ext | KBD_FLAG_ACTION.KBD_FLAG_DOWN | KBD_FLAG_ACTION.KBD_FLAG_UP, sc, 0);
		if (m_ctrlDown) {
			sendInput(RDP_INPUT_DEVICE.RDP_INPUT_SCANCODE, ext | KBD_FLAG_ACTION.KBD_FLAG_DOWN | KBD_FLAG_ACTION.KBD_FLAG_UP, 0x1d, 0);
		}
		if (m_altDown) {
			sendInput(RDP_INPUT_DEVICE.RDP_INPUT_SCANCODE, ext | KBD_FLAG_ACTION.KBD_FLAG_DOWN | KBD_FLAG_ACTION.KBD_FLAG_UP, 0x38, 0);
		}
	}

	/**
	 * Both halves read the same modifier flags, so the presses and releases match.
	 */
	public static void rdpKeyClick(int sc, int ext) {
		rdpKeyDown(sc, ext);
		rdpKeyUp(sc, ext);
	}
	
	
	public class RDP_INPUT_DEVICE
	{
		public static final int
		RDP_INPUT_SYNCHRONIZE	= 0,
		RDP_INPUT_CODEPOINT		= 1,
		RDP_INPUT_VIRTKEY		= 2,
		RDP_INPUT_SCANCODE		= 4,
		RDP_INPUT_MOUSE			= 0x8001;
	}

	public class KBD_FLAG_ACTION {
		public static final int 
		 KBD_FLAG_RIGHT		= 0x0001,
		 KBD_FLAG_EXT		= 0x0100,
		 KBD_FLAG_QUIET		= 0x1000,
		 KBD_FLAG_DOWN		= 0x4000,
		 KBD_FLAG_UP		= 0x8000;
	}
	public class RDP_KEY_ACTION {
		/**
		 * RDP_KEYRELEASE works out to 0x4000|0x8000 = 0xC000.
		 */
		public static final int
		 RDP_KEYPRESS		= 0,
		 RDP_KEYRELEASE		= KBD_FLAG_ACTION.KBD_FLAG_DOWN 	| KBD_FLAG_ACTION.KBD_FLAG_UP;
	}
	
	
	public static void sendScancodeInput(int sc, int flags)
	{
		// Example: sc 211 (0xD3) has bit 0x80 set, so it is sent as 0x53 (83) with ext 0x0100; sc
		// 29 (0x1D) goes out unchanged with ext 0.
		int ext = 0;
		// scancodes with the high bit set are sent as extended keys
		if ((sc & 0x80) != 0)
		{
			ext = KBD_FLAG_ACTION.KBD_FLAG_EXT;
			sc &=  (~0x80);
		}
		native_sendInput(RDP_INPUT_DEVICE.RDP_INPUT_SCANCODE, ext | flags, sc, 0);
	}

	public static native void native_set_env(int density);


	/**
	 * Presses 29, 56, 211 and releases them in reverse order; 211 is sent as extended scancode 83,
	 * and the Ctrl/Alt flags are not consulted.
	 */
	public static void sendCTRLALTDELETE() {
        sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYPRESS);
        sendScancodeInput(56, RDP_KEY_ACTION.RDP_KEYPRESS);
        sendScancodeInput(211, RDP_KEY_ACTION.RDP_KEYPRESS);
        sendScancodeInput(211, RDP_KEY_ACTION.RDP_KEYRELEASE);
        sendScancodeInput(56, RDP_KEY_ACTION.RDP_KEYRELEASE);
        sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYRELEASE);
    }
	
public static void sendWINKEY() {
		
        // 219 (0xDB) goes out as extended scancode 0x5B (91).
        sendScancodeInput(219, RDP_KEY_ACTION.RDP_KEYPRESS);
        sendScancodeInput(219, RDP_KEY_ACTION.RDP_KEYRELEASE);
        
    }

	/**
	 * Fixed order: connected flag (LOGON and CLOSE only), instance state, observers, static
	 * listeners, then the activity handler; setState has to come before notifyObservers.
	 */
	public static void notifyConnectState(int state) {
		LogUtil.e(TAG,"state = " + state);
		Log.e(TAG, "java code notifyConnectState : "+state );

		switch (state) {
		case STATUS_CLOSE:
			SettingInfo.getInstance().setIsConnected(0);
			break;
		case STATUS_LOGON:
			SettingInfo.getInstance().setIsConnected(1);
			break;

		default:
			break;
		}
		RDPConnection.getInstance().setState(state);
		RDPConnection.getInstance().notifyObservers(state);
		
		if (mStateChangedListeners.size() > 0)
		{
			for (OnStateChangedListener listener : mStateChangedListeners)
			{
				listener.changed(state);
			}
		}

		notifyActivityConnectState(state);
	}
	
	 /**
	  * Only STATUS_CHANNELS_OK, STATUS_CLOSE, 10, 67328 and 67329 are forwarded, each as a Message
	  * whose what equals the status; sendMessage queues it for the handler's own looper, and every
	  * other code is dropped.
	  */
	 public static void notifyActivityConnectState(int status) {
		    if(mMainActivityHandler==null){
		    	return;
		    }
		    switch (status) {
		    case RDPConnection.STATUS_CHANNELS_OK:
		    {
		    	Log.e("des", "RDPCOn , STATUS_CHANNELS_OK");
		    	Message message = new Message();
		    	message.what =RDPConnection.STATUS_CHANNELS_OK;
		    	mMainActivityHandler.sendMessage(message);	
		    	break;
		    }
		    case RDPConnection.STATUS_CLOSE:
		    {
		    	Message message = new Message();
		    	message.what =RDPConnection.STATUS_CLOSE;
		    	mMainActivityHandler.sendMessage(message);	
		    	break;
		    }
		    case 10:
		    {
		    	Message message = new Message();
		    	message.what = 10;
		    	mMainActivityHandler.sendMessage(message);		    		
		    	break;
		    }
		    case 67328:
		    {
		    	Message message = new Message();
		    	message.what = 67328;
		    	mMainActivityHandler.sendMessage(message);
		    	break;
		    }
		    case 67329:
		   {
		    	Message message = new Message();
		    	message.what = 67329;
		    	mMainActivityHandler.sendMessage(message);		    		
		    	break;
		    }	
		    default:
		    	break;
		    }
		 
		  } 
		  /**
		   * Network codes go through the same filter, so only the codes listed in
		   * notifyActivityConnectState reach the handler.
		   */
		  public static void notifyNetworkState(int netState) 
			{
				notifyActivityConnectState(netState);
			}
			
			
	/**
	 * 切换server端输入法
	 */

	public static native void setServerInputMethod(int type);
	
	/**
	 * 关闭远程窗口
	 */
	 public static native void CloseRemoteWindow();
	 
	 /**
	  * set windowID to active one
	  * @param id
	  */
	 public static native void activeRemoteWindow(int id);
	 public static native void switchInputMethod(int input_type);
	 public static native void startupApp(short startupSatur, byte[] allappname, byte[] allappargs, byte[] appspath, byte[] appsicon, int windowwidth, int windowheight, int windowcolor);
		
	
	 /**
	  * 切换语言栏
	  */
	 public static native void showServerLangBar();
	 public static native void showServerInputDialog();
	 public static native void setPort(int port);
	 public static native void setReconnectFlag();
	 public static native void sendMsgToFocusWnd(int message, short vk_code, short x, short y,
		                                          short scancode);
}
