/*
 * Runs the login screen: it restores the saved server, port and credentials into the form, then
 * hands a login to LoginTask, whose listener callbacks switch to an SMS code form, request a code
 * and, once the code is accepted, open the app list. A second path in startLogin checks the field
 * formats and calls NewVerifyServer. Its results, and those of SMSReceiver and the resend
 * countdown thread, arrive as messages on m_handler. Progress and errors share one
 * LoginProgressDialog, which is reused if it is showing and rebuilt by showDialog otherwise. State
 * is shared through the SettingInfo, App, GlobalParams and ConnConstantValue singletons and
 * statics, and App's SMS flags decide whether the receiver still has to be unregistered.
 */
package com.galsavo.remote.Activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.AddServerActivity;
import com.galsavo.remote.App;
import com.galsavo.remote.AppChoserForPhoneActivity;
import com.galsavo.remote.HelpListActivity;
import com.galsavo.remote.MainloopService;
import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.SMSReceiver;
import com.galsavo.remote.SettingsActivity;
import com.galsavo.remote.UserListActivity;
import com.galsavo.remote.constans.Constans;
import com.galsavo.remote.global.GlobalParams;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.model.UserInfo;
import com.galsavo.remote.setting.view.SettingDialog;
import com.galsavo.remote.utils.DisplayUtils;
import com.galsavo.remote.utils.LogUtil;
import com.galsavo.remote.utils.SendDataUtils;
import com.galsavo.remote.utils.StoreUtil;
import com.galsavo.remote.utils.ThreadUtils;
import com.galsavo.remote.utils.Utils;
import com.galsavo.remote.utils.net.ConnConstantValue;
import com.galsavo.remote.utils.net.HttpCheckUtils;
import com.galsavo.remote.utils.net.VerifyParams;
import com.galsavo.remote.verify.NewVerifyCallback;
import com.galsavo.remote.verify.NewVerifyServer;
import com.galsavo.remote.view.AboutActivity;
import com.galsavo.remote.view.LoginProgressDialog;

import java.util.ArrayList;
import java.util.List;

import static com.galsavo.remote.utils.net.ConnConstantValue.CODE_CHECK_FAILED;
import static com.galsavo.remote.utils.net.ConnConstantValue.CONNECT_FAILED;
import static com.galsavo.remote.utils.net.ConnConstantValue.LOGIN_FAILED;
import static com.galsavo.remote.utils.net.ConnConstantValue.REQUESTCODE_FAILED;
import static com.galsavo.remote.utils.net.ConnConstantValue.REQUESTCODE_SUCCESS;
import static com.galsavo.remote.utils.net.ConnConstantValue.SERVER_SMS_ENABLE;
import static com.galsavo.remote.utils.net.ConnConstantValue.USER_PASSWORD_FAILED;
import static com.galsavo.remote.utils.net.ConnConstantValue.VPN_APPLIST_FAILED;
import static com.galsavo.remote.utils.net.ConnConstantValue.VPN_APPLIST_SUCCESS;

/**
 * Login Activity
 */
public class LoginActivity extends Activity implements DialogInterface.OnDismissListener, Constans, NewVerifyCallback, LoginTask.LoginListener{

    /**
     * Message code handled by m_handler. A reply byte array whose index 10 holds zero shows the
     * mail-sent toast.
     */
    public static final int FIND_PSWD_OK = 13;
	public static String CURRENTACTIVITY = "-1";
	private static final String TAG = "LoginActivity";
	static final int LOGIN_PROGRESS_DIALOG = 0;
	private static final int REQUEST_USER = 0;
	
	/**
	 * Distinct bits ORed into GlobalParams.LoginInfoLegal by the check methods, so one int can
	 * record several failures, for example IP and user errors together give 1 | 4 = 5.
	 */
	private static final int IP_FMT_ERROR = (1<<0);
	private static final int PORT_FMT_ERROR = (1<<1);
	private static final int USER_FMT_ERROR = (1<<2);
	private static final int PSW_FMT_ERROR = (1<<3);
	
	private EditText usernameText;
	private EditText passwordText;
	private EditText inputIp_et;
	private EditText inputPort_et;
	private LinearLayout inputIp_liner;
	private LinearLayout inputPort_liner;
	private ImageView inputIp_iv;
	private ImageView findpswd_iv;
	private LinearLayout username_linear;
	private Button login_btn;
	private ImageView ivHeader;
	private LoginProgressDialog progressDialog = null;
	private LoginProgressDialog m_hintsDialog = null;
	private Handler handler = null;
	/**
	 * Static field, so every instance of this activity shares the same RDPConnection singleton.
	 */
	private static RDPConnection rdpConnection = RDPConnection.getInstance();
	private Context context;
	private int stateCode = 0;
	/**
	 * init setting to ui
	 */
	private SettingInfo settingInfo;
	private RelativeLayout logon_bg;
	
	private LinearLayout m_login_form;// 登陆表单
	private LinearLayout m_check_form;// 验证短信验证码表单
	private Button m_submit_bt;// 提交验证码
	private TextView m_hint_checkCode; // 重新获取验证码提示
	private ImageButton m_checkCode_return; // 返回登陆表单
	private EditText m_inputCode; // 手动输入验证码
	/**
	 * Set true whenever the code form is shown and mirrored into App.setSmsRecy. onKeyDown reads
	 * the App copy, not this field, to decide whether back returns to the login form.
	 */
	private boolean m_smsCodeRecv = false; // 是否收到验证信息
	/**
	 * Local copy of App's receiver-registered flag. It is reloaded from App before every register
	 * or unregister, so the receiver is registered at most once and unregistered only when
	 * registered.
	 */
	private boolean m_smsRegistered;
	private Button m_request_bt;
	private int m_LimitTimes = 60; // 限制再次请求验证码时间
	private final int REQUEST_LIMIT_BEGIN = 20; // 再次请求验证码时间开始
	private final int REQUEST_LIMIT_END = 21; // 再次请求验证码时间结束
	private final int REQUEST_LIMIT_TIME = 22; // 再次请求验证码限制时间
	/**
	 * Read by the countdown thread in watchRequestCode on each pass. Clearing it ends that loop
	 * early, and the thread still posts REQUEST_LIMIT_END.
	 */
	private boolean m_limit = false; // 是否处于再次请求验证码的限制时间
	private Intent mainloopIntent;
	private SMSReceiver m_smsRcy = null;
	private final String SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	
	/**
	 * Holds the id returned by the most recent LoginTask call (login, requestCode or subMit).
	 */
	private long mCurrentRequestId;
	private LoginTask mLoginTask = null;
	
	/**
	 * 验证码界面显示
	 */
	public void checkCode_ViewgroupShow(){
		// Swaps the login form for the code form and shows the return button that leads back.
		m_login_form.setVisibility(View.GONE);
		m_check_form.setVisibility(View.VISIBLE);
		m_checkCode_return.setVisibility(View.VISIBLE);
		// 请求指令发送后激活处于请求限制时间状态
		m_limit = true;
	}
	
	/**
	 * 验证码界面隐藏
	 */
	public void checkCode_viewgroupHide(){
		// Reverses checkCode_ViewgroupShow. The return button is made INVISIBLE rather than GONE,
		// so it keeps its space in the layout.
		m_login_form.setVisibility(View.VISIBLE);
		m_check_form.setVisibility(View.GONE);
		m_checkCode_return.setVisibility(View.INVISIBLE);
		// 退出验证界面,限制请求验证时间时间标志关闭
		m_limit = false;
	}
	
	
	/**
	 * Builds the screen, looks up every view, creates the SMS receiver and fills the form through
	 * initInfo. requestWindowFeature has to come before setContentView, because Android rejects
	 * window features once content is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		LogUtil.i(TAG, "onCreate");
		Log.w("JNIMsg----Login", "Oncreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.login);
		
		DisplayUtils.getWindowHeight(this);
		DisplayUtils.getWindowWidth(this);
		
		Log.d("TAG", "App.getInstance().isFirstLogin() = " + App.getInstance().isFirstLogin());
		// Only on the first login of the process does auto-login get enabled, and the flag is
		// cleared at once so that later onCreate calls do not enable it again.
		if(App.getInstance().isFirstLogin()) {
			App.getInstance().setIsAutoLoginable(true);
			App.getInstance().setFirstLogin(false);
		}
		settingInfo = SettingInfo.getInstance();
		context = this;

		// The activity itself is handed to LoginTask.getInstance. It implements
		// LoginTask.LoginListener, whose callbacks near the end of the class move the screen
		// through the code and app-list steps.
		mLoginTask = LoginTask.getInstance(this,
				ConnConstantValue.VERIFY_UTIL_CLASS,
				ConnConstantValue.APP_LIST_BEAN_CLASS);
		ivHeader = (ImageView) findViewById(R.id.header);
		usernameText = (EditText) findViewById(R.id.username);
		passwordText = (EditText) findViewById(R.id.password);
		inputIp_et = (EditText)findViewById(R.id.inputip_et);
		inputPort_et = (EditText)findViewById(R.id.inputport_et);
		inputIp_liner = (LinearLayout)findViewById(R.id.input_ip_liner);
		inputPort_liner = (LinearLayout)findViewById(R.id.input_port_linear);
		inputIp_iv = (ImageView)findViewById(R.id.input_ip_iv);
		username_linear = (LinearLayout)findViewById(R.id.username_linear);
		findpswd_iv = (ImageView)findViewById(R.id.find_pswd_iv);
		logon_bg = (RelativeLayout)findViewById(R.id.logon_bg);
		login_btn = (Button) findViewById(R.id.login);
		
		m_login_form = (LinearLayout)findViewById(R.id.login_form);
		m_check_form = (LinearLayout)findViewById(R.id.check_form);
		m_inputCode = (EditText)findViewById(R.id.input_code);
		m_request_bt = (Button)findViewById(R.id.requestCode);
		m_submit_bt = (Button)findViewById(R.id.submit);
		m_hint_checkCode = (TextView)findViewById(R.id.hint_checkCode);
		m_checkCode_return = (ImageButton)findViewById(R.id.checkCode_return);
	
		// 创建短信接收器
		m_smsRcy = new SMSReceiver(LoginActivity.this,m_handler);

		initInfo();
	}
	
	/**
	 * Fetches the update page on a worker thread through ThreadUtils, then reads the installed
	 * versionName on the main thread. An empty response returns early and leaves
	 * GlobalParams.isChecked untouched. GotVersion is still set to that empty string on the main
	 * thread, and needUpdate becomes false whenever the package lookup succeeds.
	 */
	public static void CheckVersion(final Activity activity) {
		ThreadUtils.SingleSubToUIThread(activity, new ThreadUtils.Callback() {
			String result = "";
			String versionName = "";
			@Override
			public void runOnSubThread() {				
				result = HttpCheckUtils.http_get("http://update-host.example:86/Demo/Android/update.html");
				if(result.isEmpty())
					return;
				System.out.println("result :::::   " + result);
				GlobalParams.isChecked = true;
			}

			@Override
			public void runOnMainThread() {
				GlobalParams.GotVersion = result;
				PackageManager pm = activity.getPackageManager();
				PackageInfo info;
				try {
					info = pm.getPackageInfo(activity.getPackageName(), 0);
					versionName = info.versionName;
					
					GlobalParams.needUpdate = false;
					
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Runs from both onCreate and onResume, so on first start it runs twice. It copies the saved
	 * username and server into the form, collapses the server fields behind the header image,
	 * restores or clears the password and may start an auto-login.
	 */
	private void initInfo() {
		/**
		 * recover the setting information from settingInfo
		 */
		settingInfo.setRememberPasswd(true);
		settingInfo = SettingInfo.getInstance();

		usernameText.setText(settingInfo.getUsername());
		inputIp_et.setText(settingInfo.getServer());
		
		// A stored port of 0 counts as unset and shows the default 5000.
		if(settingInfo.getPort() != 0){
			inputPort_et.setText(""+settingInfo.getPort());
		}else{
			inputPort_et.setText("5000");
		}
		
		username_linear.setVisibility(View.INVISIBLE);
		inputIp_liner.setVisibility(View.INVISIBLE);
		inputPort_liner.setVisibility(View.INVISIBLE);
		ivHeader.setVisibility(View.VISIBLE);
		
		if (progressDialog != null)
			RDPConnection.getInstance().addObserver(progressDialog);

		Log.d("TAG", "App.getInstance().isOverAddUser() = " + App.getInstance().isOverAddUser());
		if (settingInfo.isRememberPasswd())
		{
			passwordText.setText(settingInfo.getPassword());
			Log.d("TAG", "settingInfo.isAutoLogin() = " + settingInfo.isAutoLogin());
			Log.d("TAG", "App.getInstance().getIsAutoLoginable() = " + App.getInstance().getIsAutoLoginable());
			// The auto-login flag is cleared before startLogin, so the second initInfo call from
			// onResume, or a later resume, does not start another login.
			if(settingInfo.isAutoLogin() && App.getInstance().getIsAutoLoginable()) {
				App.getInstance().setIsAutoLoginable(false);
				startLogin();
			}
		}
		else
		{
			// Without remembered passwords, the first pass shows the stored password once, then
			// erases it from settings and sets isOverAddUser so later passes leave the field
			// empty.
			if(!App.getInstance().isOverAddUser()) {
				passwordText.setText(settingInfo.getPassword());
				settingInfo.setPassword("");
				App.getInstance().setIsOverAddUser(true);
			} else {
				passwordText.setText("");
			}
		}
		
		Utils u = new Utils();
		// Network type 1 forces colour depth 8, type 2 uses the colour saved in settings, and type
		// 0 only shows a no-network toast. Other values change nothing.
		int netType = u.getNetType();
		if(netType == 1)
			App.getInstance().setCurrentColor(8);
		else if(netType == 2)
			App.getInstance().setCurrentColor(settingInfo.getColor());
		else if(netType == 0)
			Toast.makeText(this, "无网络状态", Toast.LENGTH_SHORT).show();	
	}
	

	/**
	 * Applies the saved background skin. -1 means no skin was chosen, and the modulo keeps any
	 * stored index inside the themeImg range: with a count of 5, index 7 would pick entry 2.
	 */
	private void readSharePf() {
		SharedPreferences su=StoreUtil.getInstance(LoginActivity.this);
		int mSelectIndex=su.getInt("selectIndex", -1);
		
	
		if(mSelectIndex!=-1){
		
			logon_bg.setBackgroundResource(themeImg[mSelectIndex%IMG_BG_COUNT]);
		}
		
	}

	@Override
	protected void onResume() {	
		Log.w("JNIMsg----Login", "onresume");
		// The form is refreshed on every resume, so a user picked in UserListActivity, or settings
		// changed elsewhere, show up when this screen returns.
		initInfo();
		LogUtil.i(TAG, "onResume");
		
		// to get the skin
		readSharePf();
		super.onResume();
	}
	@Override
	protected void onRestart() {
		LogUtil.i(TAG, "onRestart");
		super.onRestart();
	}
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		Log.w("JNIMsg----Login", "OnPause");
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.setting) {
			Log.v(TAG, "setting");
			Intent intent = new Intent();
			intent.setClass(this, SettingsActivity.class);
			startActivity(intent);
		}
		return true;
	}

	private void showSettings() {
		Intent intent = new Intent();
		intent.setClass(this, SettingsActivity.class);
		startActivity(intent);
	}

	private void showAbout() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}
	private void getHelp() {
		Intent intent = new Intent(this, HelpListActivity.class);
		startActivity(intent);
	}

	/**
	 * With no saved users there is nothing to list, so the add-server screen opens instead. Either
	 * screen reports back to onActivityResult under REQUEST_USER.
	 */
	private void showUserList() {
		Intent intent = null;
		if (SettingInfo.getInstance().getUserInfoList().size() == 0) {
			intent = new Intent(this, AddServerActivity.class);
		} else {
			intent = new Intent(this, UserListActivity.class);
		}
		startActivityForResult(intent, REQUEST_USER);
	}
	/**
	 * Called only by initInfo's auto-login. It checks that the fields are not empty, saves a
	 * changed password into both the user list entry and the current settings, runs the four
	 * format checks in order, then shows the progress dialog and starts NewVerifyServer.checkUser,
	 * which reports back through m_handler.
	 */
	private void startLogin() {
		if (!formValidation()) {
			return;
		}

		// The stored user is rewritten only when remembered passwords are on and the typed
		// password, after trimming, differs from the saved one.
		if (settingInfo.isRememberPasswd() && !settingInfo.getPassword().equals(passwordText.getText().toString().trim()) ) {
			UserInfo userInfo = settingInfo.getUserInfoByNameFromSettings(settingInfo.getUsername());
			userInfo.setPassword(passwordText.getText().toString().trim());
			settingInfo.editUserOfList(userInfo);
			settingInfo.setPassword(passwordText.getText().toString().trim());
		}
		
		/*
		 * check the ip/ port/ user/ psw format whether legal
		 */
		// LoginInfoLegal is a bitmask that each check ORs its own bit into, so it must be reset
		// first. Checking after every step stops at the first failure, so only one toast shows.
		GlobalParams.LoginInfoLegal = 0;
		checkIPFmt();
		if(GlobalParams.LoginInfoLegal != 0)
			return;
		checkPortFmt();
		if(GlobalParams.LoginInfoLegal != 0)
			return;
		checkUserFmt();
		if(GlobalParams.LoginInfoLegal != 0)
			return;
		checkPswFmt();
		if(GlobalParams.LoginInfoLegal != 0)
			return;
		
		showDialog("验证账号和密码");
		NewVerifyServer.getInstance(this, GlobalParams.LoginIP, ConnConstantValue.VPN_PORT, ConnConstantValue.VERIFY_UTIL_CLASS).checkUser(settingInfo.getUsername(), settingInfo.getPassword(), ConnConstantValue.APP_LIST_BEAN_CLASS, m_handler, false);
	}

	/**
	 * The dialog is cancelled before finish so it is not left attached to a finished activity.
	 * progressDialog must already have been created by showDialog.
	 */
	private void skipMainAppList() {
		Intent intent = new Intent(this, AppChoserForPhoneActivity.class);
		startActivity(intent);
		progressDialog.cancel();
		overridePendingTransition(R.anim.in_fade, R.anim.normal);
		finish();
	}

	/**
	 * Compares the raw text, so a field holding only spaces passes here even though the login path
	 * trims it to empty later.
	 */
	private boolean formValidation() {
		if (usernameText.getText().toString().equals("")) {
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else if (passwordText.getText().toString().equals("")) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	/**
	 * Click handler for every button on the screen. initWindowWidthHeight runs first for every
	 * click, so the stored session size is recomputed even for clicks that only open another
	 * screen.
	 */
	public void performOnClick(View view) {
		initWindowWidthHeight();
		switch (view.getId()) {
		case R.id.login:

			// Without a network the error goes into the existing dialog if one is showing,
			// otherwise into a new one, with its button shown so the user can close it.
			if(Utils.hasNetworkConnected() == false){
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setMessage(getResources().getString(R.string.no_network));
					progressDialog.showButton();
				}else{
					showDialog(getResources().getString(R.string.no_network));
					progressDialog.showButton();
				}
				return;
			}
			
			settingInfo.setPort(ConnConstantValue.VPN_PORT);
			
			String strServer = inputIp_et.getText().toString().trim();
			LogUtil.e("fantacy", "fantacy|stiIP:"+strServer);
			GlobalParams.LoginIP = strServer;
			String strPort = inputPort_et.getText().toString().trim();
			// An empty port falls back to 5000. The same value goes to settings, VPN_PORT and the
			// stored settings, so the later login uses what was typed.
			if(strPort == null || strPort.equals("")){
				strPort = "5000";
			}
			settingInfo.setPort(new Integer(strPort));
			ConnConstantValue.VPN_PORT = new Integer(strPort);
			String strUsername = usernameText.getText().toString().trim();
			VerifyParams.getInstance().username = strUsername;
			ConnConstantValue.RDP_USER = strUsername;
			String strPassword = passwordText.getText().toString().trim();
			VerifyParams.getInstance().password = strPassword;
			ConnConstantValue.RDP_PSW = strPassword;
			
			settingInfo.setServer(strServer);
			settingInfo.setUsername(strUsername);
			settingInfo.setPort(new Integer(strPort));
			settingInfo.setPassword(strPassword);
			
			inputIp_et.setText(settingInfo.getServer());
			usernameText.setText(settingInfo.getUsername());
			
			inputIp_liner.setVisibility(View.INVISIBLE);
			inputPort_liner.setVisibility(View.INVISIBLE);
			username_linear.setVisibility(View.INVISIBLE);
			ivHeader.setVisibility(View.VISIBLE);
			
			// The button path goes straight to LoginTask with the settings just stored. The format
			// checks in startLogin are not part of this path. Success arrives in loginSuccess,
			// failure in loginFailed.
			mCurrentRequestId = mLoginTask.login(settingInfo);
			break;
		case R.id.requestCode:
			// The old code is cleared before a new one is requested. requestSuccess or
			// requestFailed then starts the resend countdown.
			m_inputCode.setText("");
			try {
				mCurrentRequestId = mLoginTask.requestCode();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.submit:
			// 点击提交验证码
			String checkCode = m_inputCode.getEditableText().toString().trim();
			showDialog("验证验证码和获取应用列表");
			mCurrentRequestId = mLoginTask.subMit(checkCode);
			// The code-form flag is cleared on submit, so once the submit is under way a back
			// press no longer returns to the login form through onKeyDown.
			m_smsCodeRecv = false;
			App.getInstance().setSmsRecy(m_smsCodeRecv);
			break;
		case R.id.checkCode_return:
			m_smsCodeRecv = false; // 修改短信接收状态
			App.getInstance().setSmsRecy(m_smsCodeRecv);
			try {
				// Leaving the code form ends the verified session and drops the SMS receiver. The
				// App flag is checked first, because unregistering a receiver that is not
				// registered throws IllegalArgumentException.
				NewVerifyServer.getInstance().logOut();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// 退出验证界面时注销短信广播接收
			m_smsRegistered = App.getInstance().getSmsRegistered();
			if (m_smsRegistered) {
				m_smsRegistered = false;
				unregisterReceiver(m_smsRcy);
				App.getInstance().setSmsRegistered(m_smsRegistered);
			}
			checkCode_viewgroupHide();
			initInfo();
			break;
		case R.id.input_ip_iv:
			// Reveals the server, port and username rows in place of the header image.
			inputIp_liner.setVisibility(View.VISIBLE);
			inputPort_liner.setVisibility(View.VISIBLE);
			username_linear.setVisibility(View.VISIBLE);
			ivHeader.setVisibility(View.GONE);
			break;
		case R.id.password:
			// Same as the header tap, except that the header image stays visible.
			inputIp_liner.setVisibility(View.VISIBLE);
			inputPort_liner.setVisibility(View.VISIBLE);
			username_linear.setVisibility(View.VISIBLE);
			break;
		case R.id.settings:
			showSettings();
			break;
		case R.id.about:
			showAbout();
			break;
		case R.id.help:
			getHelp();
			break;
		case R.id.add_server:
			Intent intent = new Intent(this, AddServerActivity.class);
			startActivity(intent);
			break;
		case R.id.find_pswd_iv:
			createFindpswdDialog();
			break;
		}
	}
	
	private void createFindpswdDialog(){
		// The find-password dialog takes 85 percent of the screen width and 55 percent of its
		// height.
		Dialog dialog = new SettingDialog(LoginActivity.this, R.style.MyDialog);
		dialog.setContentView(R.layout.findpswd_dialog);
		// 根据实际情况设置对话框的大小
		double width = 0.85;
		double height = 0.55;
		setDialogSize(dialog, height, width);
		initFindpswdView(dialog);
		dialog.show();
	}
	
	
    /**
     * Sizes the dialog as fractions of the default display. For example, on a 1080 by 1920
     * display, width 0.58 and height 0.33 give 626 by 633 pixels after the int casts.
     */
    private void setDialogSize(Dialog dialog,double height,double width){   
        WindowManager windowManager = getWindowManager();   
        Display display = windowManager.getDefaultDisplay();   
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();   
  
        lp.height = (int) (display.getHeight()*height); //设置高度   
        lp.width = (int) (display.getWidth() * width); //设置宽度   
        dialog.getWindow().setAttributes(lp);   
    }   
	
    /**
     * 初始化找回密码界面ui
     * @param dialog
     */
	private void initFindpswdView(final Dialog dialog){

		// Wires the find-password dialog. Confirm rejects an empty mail field with a toast, and
		// cancel only dismisses the dialog.
		final EditText inputMail_et = (EditText)dialog.findViewById(R.id.findpswd_ip_et);
		Button findpswd_sure = (Button)dialog.findViewById(R.id.findpswd_sure);
		final TextView findpswd_cancel = (TextView)dialog.findViewById(R.id.findpswd_cancel);
		
		
		findpswd_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mail  = inputMail_et.getText().toString();					
					if(mail == null || mail.isEmpty()){
						Toast.makeText(LoginActivity.this, "请输入邮箱地址", Toast.LENGTH_LONG).show();
						return;
					}
					Log.e("mail:::", mail);
					ArrayList senddataList = new ArrayList<>();
					// The mail text goes out as two packed fields, its length as an Integer and
					// then the text itself. An 11-character entry sends 11 first. Both are sent
					// under command 213 by SendDataUtils.ParseSendData.
					senddataList.add(SendDataUtils.pacString("Integer", String.format("%d", mail.length())));
					senddataList.add(SendDataUtils.pacString("String", mail));
					
					SendDataUtils.ParseSendData(senddataList, (short) 213);
			}	
		});
		
		findpswd_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result that carries data from the user list is applied. It loads the chosen
		// user into settings and re-enables auto-login, so the initInfo call in the following
		// onResume can log in at once.
		if (requestCode == REQUEST_USER) {
			if (resultCode == RESULT_OK && null != data) {
				UserInfo userInfo = (UserInfo) data.getExtras().getSerializable("userInfo");
				settingInfo.setSettingInfoMessage(userInfo);
				App.getInstance().setIsAutoLoginable(true);
			}
		}
	}
	
	/**
	 * Stores the session size in settings before any login. With auto-config the decor view's
	 * height becomes the width, and the height is the decor width less 5/72 of it: a 1440-pixel
	 * decor width gives 1440 - 100 = 1340, with colour depth fixed at 16. Otherwise the
	 * server-received sizes are used in the same swapped way, and the screen size comes from
	 * DisplayUtils.
	 */
	private void initWindowWidthHeight(){
		View decorView = getWindow().getDecorView();
		if (settingInfo.isAutoConfig()) 
		{
			settingInfo.setWidth(decorView.getHeight()); 
			LogUtil.i(TAG, "DisplayUtils.getWindowWidth(this)=" +DisplayUtils.getWindowWidth(this));

			settingInfo.setHeight(decorView.getWidth() - decorView.getWidth() * 5 / 72);

			settingInfo.setColor(16);
		} else
		{
			settingInfo.setWidth((int) (GlobalParams.serverReceiveH));
			settingInfo.setHeight((int) (GlobalParams.serverReceiveW - GlobalParams.serverReceiveW * 5.0f / 72.0f));
			settingInfo.setScreenWidth(DisplayUtils.getWindowHeight(this));
			settingInfo.setScreenHeight(DisplayUtils.getWindowWidth(this) - decorView.getWidth() * 5/72);
		}
	}

	@Override
	protected void onDestroy() {
		LogUtil.i(TAG, "onDestroy");
		Log.w("JNIMsg---Login", "destroy");
		// a receiver registered by a code request is released with the screen
		m_smsRegistered = App.getInstance().getSmsRegistered();
		if (m_smsRegistered) {
			m_smsRegistered = false;
			App.getInstance().setSmsRegistered(m_smsRegistered);
			unregisterReceiver(m_smsRcy);
		}
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onServerOK() {
		// Starts MainloopService and then sizes the RDP window from the values that
		// initWindowWidthHeight stored in settings.
		mainloopIntent = new Intent(this, MainloopService.class);
		startService(mainloopIntent);
		RDPConnection.initWindow(settingInfo.getWidth(), settingInfo.getHeight(), settingInfo.getColor());
	}
	@Override
	protected void onStart() {
		LogUtil.i(TAG, "onStart");
		Log.w("JNIMsg----Login", "OnStart");
		
		super.onStart();
	}
	
	@Override
	public void onBackPressed() {
		LogUtil.i(TAG, "onBackPressed");
		System.exit(0);
		App.getInstance().setFirstLogin(true);
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);  
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();	//通过调用ActivityManager的getRunningAppProcesses()方法获得正在运行的进程      
		for (ActivityManager.RunningAppProcessInfo appProcess : list)   
		{  
		    if (appProcess != null)   
		    {  
		    	String pkgName = appProcess.processName;  
		    	if (pkgName != null && pkgName.length() > 0)   
		    	{
		            LogUtil.i(TAG, "pkgName = " + pkgName);
		    		if (pkgName.equals("com.galsavo.remote"))  
		    		{  
		    			am.killBackgroundProcesses(pkgName);  
		    		}
		    	}
		    }
		}
		finish();
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 验证码界面下返回键回到登陆表单
		m_smsCodeRecv = App.getInstance().getSmsRecy();
		// A back press while the code form is flagged returns to the login form instead of
		// leaving: it hides the code form, drops the receiver if App says it is registered, logs
		// out, clears both App flags and consumes the event.
		if(keyCode == KeyEvent.KEYCODE_BACK && m_smsCodeRecv){
			checkCode_viewgroupHide();
			m_smsRegistered = App.getInstance().getSmsRegistered();
		    if(m_smsRegistered){
		    	unregisterReceiver(m_smsRcy);
			}
			if(m_smsCodeRecv){
				try {
					NewVerifyServer.getInstance().logOut();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			App.getInstance().setSmsRecy(false);
			App.getInstance().setSmsRegistered(false);
			return true;
		}
		if(keyCode == KeyEvent.KEYCODE_BACK){
			onBackPressed();
		}
		 return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	  	// dispatchKeyEvent sees the key before onKeyDown. A back press first launches the home
	  	// screen and is then still passed on, so onKeyDown handles it as well.
	  	if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			   // 返回桌面
			   Intent intent= new Intent(Intent.ACTION_MAIN);
			   intent.addCategory(Intent.CATEGORY_HOME);
			   startActivity(intent);
	       }

		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Sets IP_FMT_ERROR with a toast for an empty entry, fewer than two dot-separated parts, stray
	 * bytes, a wrong part count or length, or out-of-range numbers. Input whose first two parts
	 * are not all digits returns with no error, so host names pass.
	 */
	private void checkIPFmt() {
		String tmpIP = inputIp_et.getText().toString().trim();
		boolean err_hasForbiddenChar = false;
		
		if((tmpIP == null) || tmpIP.equals("")) {
			Toast.makeText(getApplicationContext(),"IP地址为空，请输入IP地址！", Toast.LENGTH_SHORT).show();
			GlobalParams.LoginInfoLegal |= IP_FMT_ERROR;
			return;
		}
		
		// Splitting on a literal dot. Java's split drops trailing empty strings, so a single word
		// such as "localhost" yields one part and fails here.
		String[] IP_tmp2 = tmpIP.trim().split("[.]");

		if(IP_tmp2.length < 2) {
			Toast.makeText(getApplicationContext(),"IP内有非法字符，请重新输入！",Toast.LENGTH_SHORT).show();
			GlobalParams.LoginInfoLegal |= IP_FMT_ERROR;
			return;
		}

		// 前两段不全是数字时按域名处理，不做IP校验
		boolean hasLegalFmt_tmp = true;
		byte[] legalFmt_tmp1 = IP_tmp2[0].getBytes();
		byte[] legalFmt_tmp2 = IP_tmp2[1].getBytes();
		
		for(byte b_tmp :legalFmt_tmp2) {
			if((b_tmp != 46) && ((b_tmp < 48)||(b_tmp > 57)))
				hasLegalFmt_tmp = false;
		}

		for(byte b_tmp :legalFmt_tmp1) {
			if((b_tmp != 46) && ((b_tmp < 48)||(b_tmp > 57)))
				hasLegalFmt_tmp = false;
		}

		if(hasLegalFmt_tmp == false)
			return;
		
		// Once the first two parts look numeric, the whole string must pass the same byte test, so
		// "1.2.3a.4" is rejected here.
		for(byte b_tmp :tmpIP.getBytes()) {
			if((b_tmp != 46) && ((b_tmp < 48)||(b_tmp > 57))) {
				err_hasForbiddenChar = true;
				break;
			}
		}
		
		if(err_hasForbiddenChar) {
			Toast.makeText(getApplicationContext(),"IP内有非法字符，请重新输入！",Toast.LENGTH_SHORT).show();
			GlobalParams.LoginInfoLegal |= IP_FMT_ERROR;
			return;
		}
		
		String[] IP_tmp = tmpIP.trim().split("[.]");
		boolean err_checkIP = false;
		
		
		// Each part must hold 1 to 3 characters. An empty part, as in "1..2.3", marks the address
		// invalid.
		for(String s : IP_tmp) {
			if(s.length()>3 || s.isEmpty()) {
				err_checkIP = true;
			}
		}
		
		if(IP_tmp.length == 4 && !err_checkIP) {
			int secFieldIP = Integer.parseInt(IP_tmp[0]);
			if(secFieldIP <= 0 || secFieldIP >= 223 || secFieldIP == 127) {
				;
			}
			else {
				secFieldIP = Integer.parseInt(IP_tmp[1]);
				if(secFieldIP < 0 || secFieldIP > 255) {
					;
				}
				else {
					secFieldIP = Integer.parseInt(IP_tmp[2]);
						if(secFieldIP < 0 || secFieldIP > 255) {
						;
					}
					else {
						secFieldIP = Integer.parseInt(IP_tmp[3]);
							if(secFieldIP < 0 || secFieldIP > 255) {
							;
						}
						else
							return;				
					}
				}		
			}
		}
		
		Toast.makeText(getApplicationContext(),"IP格式有误，请重新输入！",Toast.LENGTH_SHORT).show();
		GlobalParams.LoginInfoLegal |= IP_FMT_ERROR;
	}

	/**
	 * Empty text, or text longer than five characters, becomes -1 and gets the empty-port toast.
	 * Other values must lie between 1 and 65534, so "65535" or "0" get the wrong-value toast.
	 */
	private void checkPortFmt() {
		String port_tmp = inputPort_et.getText().toString();
		
		if((port_tmp == null) || port_tmp.equals("") || (port_tmp.length() > 5))
			port_tmp = "-1";
		int value_tmp = Integer.parseInt(port_tmp);
		if((value_tmp <= 0) || (value_tmp >= 65535)) {
			if(port_tmp.equals("-1"))
				Toast.makeText(this, "端口号为空，请输入端口号！", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "端口数值有误，请重新输入！", Toast.LENGTH_SHORT).show();				
			GlobalParams.LoginInfoLegal |= PORT_FMT_ERROR;
		}
		
	}
	
	/**
	 * Accepts 1 to 64 characters of the untrimmed text.
	 */
	private void checkUserFmt() {
		String user_tmp = usernameText.getText().toString();
		if((user_tmp.toCharArray().length <= 64)&&(user_tmp.toCharArray().length >= 1))
			return;
		else {
			Toast.makeText(this, "用户名长度有误，请重新输入！", Toast.LENGTH_SHORT).show();
			GlobalParams.LoginInfoLegal |= USER_FMT_ERROR;
		}	
	}
	
	/**
	 * Accepts 1 to 40 characters of the untrimmed text.
	 */
	private void checkPswFmt() {
		String psw_tmp = passwordText.getText().toString();
	
		if((psw_tmp.toCharArray().length <= 40)&&(psw_tmp.toCharArray().length >= 1))
			return;
		else {
			Toast.makeText(this, "密码长度输入有误，请重新输入！", Toast.LENGTH_SHORT).show();
			GlobalParams.LoginInfoLegal |= PSW_FMT_ERROR;
		}	
	}
	
	
	@Override
	public void onVerifyLoginSuccess() {
		
	}

	@Override
	public void onIconSaved() {
		
	}

	@Override
	public void onVerifyAppListGotten() {
		
	}
	
	
	private void showHintsDialog(String hints){
		// Stores the dialog in its own field, separate from progressDialog, and sizes it like the
		// progress dialog.
		m_hintsDialog = LoginProgressDialog.getDialog(this, R.style.LoginProgressDialog);
		m_hintsDialog.setMessage(hints);
		// 根据实际情况设置对话框的大小
		double width = 0.58;
		double height = 0.33;
		setDialogSize(m_hintsDialog, height, width);
		m_hintsDialog.show();
		
	}
	
	
	private void showDialog(String msg) {
		// Replaces progressDialog with a fresh dialog whose button starts hidden. Error paths call
		// showButton afterwards so the user can dismiss it. Touches outside do not cancel it.
		progressDialog = LoginProgressDialog.getDialog(this,
				R.style.LoginProgressDialog);
		progressDialog.hideButton();
		progressDialog.setMessage(msg);
		progressDialog.setCanceledOnTouchOutside(false);
		// 根据实际情况设置对话框的大小
		double width = 0.58;
		double height = 0.33;
		setDialogSize(progressDialog, height, width);
		Button cancelBtn = (Button) progressDialog
				.findViewById(R.id.canel_login_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				progressDialog.dismiss();
			}
		});
		progressDialog.show();

	}
	

	// 监察再次请求验证码时间
	public void watchRequestCode() {

		// Counts down from 10 on a worker thread, posting REQUEST_LIMIT_TIME with the remaining
		// seconds in arg1 about once a second. When the count runs out, or m_limit is cleared, it
		// posts REQUEST_LIMIT_END to show the request button again.
		new Thread(new Runnable() {

			@Override
			public void run() {

				int index = 10;

				while (m_limit && index > 0) {
					Message msg = m_handler.obtainMessage(REQUEST_LIMIT_TIME,
							index, 0);
					m_handler.sendMessage(msg);
					try {
						Thread.sleep(1000);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					index--;
				}

				Message msg = m_handler.obtainMessage(REQUEST_LIMIT_END);
				m_handler.sendMessage(msg);
			}
		}).start();

	}

	/**
	 * Created on the main thread when the activity is constructed, so every case runs on the UI
	 * thread. It receives results from NewVerifyServer, codes from SMSReceiver and ticks from the
	 * countdown thread.
	 */
	private Handler m_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			
			case FIND_PSWD_OK:
				byte[] reply = (byte[])msg.obj;
				if(reply[10] == 0)
					Toast.makeText(LoginActivity.this, "邮件已发送您的邮箱,请注意查收", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(LoginActivity.this, "找回密码失败", Toast.LENGTH_LONG).show();
				break;

			case USER_PASSWORD_FAILED:
				// Each failure case reuses the dialog if it is showing and only changes its text.
				// Otherwise it builds a new one, then shows the button.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.showButton();
					progressDialog.setMessage("用户名或者密码错误请重试");

				} else {
					showDialog("用户名或者密码错误请重试");
					progressDialog.showButton();
				}
				break;
			case CONNECT_FAILED:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.showButton();
					progressDialog.setMessage("链接服务器失败，请重试！");

				} else {
					showDialog("链接服务器失败，请重试！");
					progressDialog.showButton();
				}
				break;
			case LOGIN_FAILED:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.showButton();
					progressDialog.setMessage("登录异常，请重试！");

				} else {
					showDialog("登录异常，请重试！");
					progressDialog.showButton();
				}
				break;
			// 增加短信验证
			case REQUESTCODE_SUCCESS:
				// Same steps as requestSuccess: it registers the SMS receiver only if App says
				// none is registered, then hides the request button behind the countdown hint.
				Toast.makeText(context, "短信验证码已发送，请注意查收", Toast.LENGTH_LONG).show();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				m_smsRegistered = App.getInstance().getSmsRegistered();
				if(!m_smsRegistered){
					// 注册广播接收器接收短信
					IntentFilter i = new IntentFilter(SMS_ACTION);
					registerReceiver(m_smsRcy, i);
					m_smsRegistered = true;
					// 设置全局变量广播注册状态
					App.getInstance().setSmsRegistered(m_smsRegistered);
				}
				// 提交验证前显示确认的提示语
				m_hint_checkCode.setVisibility(View.VISIBLE);
				m_request_bt.setVisibility(View.GONE);
				m_limit = true;
				watchRequestCode();

				break;
				
			case REQUESTCODE_FAILED:		
				
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setMessage("短信验证码发送异常，请注意稍后手动获取");
					progressDialog.showButton();
				}else{
					// A failed request still starts the countdown, so the request button stays
					// hidden for about ten seconds before a manual retry.
					showDialog("短信验证码发送异常，请注意稍后手动获取");
					progressDialog.showButton();
				}
				// 提交验证前显示确认的提示语
				m_hint_checkCode.setVisibility(View.VISIBLE);
				m_request_bt.setVisibility(View.GONE);
				m_limit = true;
				watchRequestCode();
				
				break;
				
			case SERVER_SMS_ENABLE:
				
				// Same steps as smsEnable: it clears the code field, shows the code form and sets
				// the flag that lets back return to the login form.
				m_inputCode.setText("");
				checkCode_ViewgroupShow();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				m_smsCodeRecv = true;
				App.getInstance().setSmsRecy(m_smsCodeRecv);
						
				break;

			case SMSReceiver.SMS_RECY: // 收到短信验证码，自动填入
				// Clearing m_limit ends the countdown loop. The thread then posts
				// REQUEST_LIMIT_END, which shows the request button again after this case has
				// hidden it.
				m_limit = false;
				Bundle data = msg.getData();
				if (data != null) {
					String code = data.getString("code");
					m_inputCode.setText(code);
				}
				m_request_bt.setVisibility(View.GONE);
				m_hint_checkCode.setVisibility(View.GONE);
				break;
				
			case CODE_CHECK_FAILED:
				m_limit = false; // 验证码失败，取消重新请求限制
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setMessage("验证码错误/失效！");
					progressDialog.showButton();
				}else{
					showDialog("验证码错误/失效！");
					progressDialog.showButton();
				}
				
				break;
				
			case REQUEST_LIMIT_TIME: // 当前显示的倒计时
				
				m_hint_checkCode.setText("重新获取验证码剩余时间： " + msg.arg1 + "s");
				
				break;
				
			case REQUEST_LIMIT_END: // 倒计时结束
				
                m_hint_checkCode.setVisibility(View.GONE);
                m_request_bt.setVisibility(View.VISIBLE);
				
				break;
				
			case VPN_APPLIST_SUCCESS:
				/*
				 * 取消短信验证码接收广播注册
				 * 清除相关状态
				 */
				m_smsRegistered = App.getInstance().getSmsRegistered();
				// The receiver is dropped only if App says it is registered, and the code-form
				// flag is cleared with it. This activity is not finished when the app list opens.
				if(m_smsRegistered){
					m_smsRegistered = false;
					App.getInstance().setSmsRegistered(m_smsRegistered);
					unregisterReceiver(m_smsRcy);
					App.getInstance().setSmsRecy(false);
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				m_limit = false; // 切换到主应用列表界面，关闭再次请求验证码锁定
				Intent intent = new Intent(context,AppChoserForPhoneActivity.class);
				overridePendingTransition(R.anim.in_fade, R.anim.normal);
				startActivity(intent);
				break;
				
			case VPN_APPLIST_FAILED:
				
				// 对短信验证码应用列表做后续处理
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setMessage("获取应用列表失败！");
					progressDialog.showButton();
				} else {
					showDialog("获取应用列表失败！");
					progressDialog.showButton();
				}
				break;
				
			}
		}
	};
	
	/**
	 * On each edit it fills the password of the first saved user whose name equals the text and
	 * who has remembered passwords. Without such a match the password field keeps its text.
	 */
	private TextWatcher userTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			List<UserInfo> list = SettingInfo.getInstance().getUserInfoList();
			if (null != list) {
				for (UserInfo userInfo : list) {
					if (userInfo.getUsername().equals(s.toString()) && userInfo.getRememberPasswd()) {
						passwordText.setText(userInfo.getPassword());
						break;
					}
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {

		}
	};

	@Override
	public void smsEnable() {

		// Listener form of the SERVER_SMS_ENABLE case in m_handler: it shows an empty code form
		// and dismisses the progress dialog.
		m_inputCode.setText("");

		checkCode_ViewgroupShow();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		m_smsCodeRecv = true;
		App.getInstance().setSmsRecy(m_smsCodeRecv);

	}
	@Override
	public void handleException(LoginEvent event) {
		
	}
	@Override
	public void loginFailed(int code) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.showButton();
			// A code equal to CONNECT_FAILED picks its own message. Every other code shares the
			// generic one.
			if(code == CONNECT_FAILED){
				progressDialog.setMessage("链接异常，请重试！");
			}else{
				progressDialog.setMessage("登录异常，请重试！");
			}

		} else {
			if(code == CONNECT_FAILED){
				showDialog("链接异常，请重试！");
			}else{
				showDialog("链接失败，请重试！");
			}
			progressDialog.showButton();
		}
	}
	@Override
	public void logoutSuccess() {
		
	}
	@Override
	public void logoutFailed(int code) {
		
	}
	@Override
	public void requestSuccess() {
		
		// Confirms the code was sent, registers the SMS receiver once as guarded by App's flag,
		// and starts the ten-second countdown that hides the request button.
		Toast.makeText(context, "短信验证码已发送，请注意查收", Toast.LENGTH_LONG).show();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		m_smsRegistered = App.getInstance().getSmsRegistered();
		if(!m_smsRegistered){
			// 注册广播接收器接收短信
			IntentFilter i = new IntentFilter(SMS_ACTION);
			registerReceiver(m_smsRcy, i);
			m_smsRegistered = true;
			// 设置全局变量广播注册状态
			App.getInstance().setSmsRegistered(m_smsRegistered);
		}
		// 提交验证前显示确认的提示语
		m_hint_checkCode.setVisibility(View.VISIBLE);
		m_request_bt.setVisibility(View.GONE);
		m_limit = true;
		watchRequestCode();
	}
	@Override
	public void requestFailed(int code) {
		// Reports the failure but still shows the countdown hint, so the user can request a code
		// by hand only after the countdown ends.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setMessage("短信验证码发送异常，请注意稍后手动获取");
			progressDialog.showButton();
		}else{
			showDialog("短信验证码发送异常，请注意稍后手动获取");
			progressDialog.showButton();
		}
		// 提交验证前显示确认的提示语
		m_hint_checkCode.setVisibility(View.VISIBLE);
		m_request_bt.setVisibility(View.GONE);
		m_limit = true;
		watchRequestCode();	
	}
	@Override
	public void submitCodeSuccess() {
	}
	@Override
	public void submitCodeFailed(int code) {
		// A rejected code clears m_limit, which stops the countdown early and brings the request
		// button back.
		m_limit = false; 

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setMessage("验证码错误/失效！");
			progressDialog.showButton();
		}else{
			showDialog("验证码错误/失效！");
			progressDialog.showButton();
		}
	}
	@Override
	public void getAppListSuccess() {
		// Final step of the login flow: it drops the SMS receiver and the code-form flag, closes
		// the dialog and opens AppChoserForPhoneActivity.
		m_smsRegistered = App.getInstance().getSmsRegistered();
		if(m_smsRegistered){
			m_smsRegistered = false;
			App.getInstance().setSmsRegistered(m_smsRegistered);
			unregisterReceiver(m_smsRcy);
			App.getInstance().setSmsRecy(false);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		m_limit = false; // 切换到主应用列表界面，关闭再次请求验证码锁定
		Intent intent = new Intent(context,AppChoserForPhoneActivity.class);
		overridePendingTransition(R.anim.in_fade, R.anim.normal);
		startActivity(intent);
	}
	@Override
	public void getAppListFailed(int code) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setMessage("获取应用列表失败！");
			progressDialog.showButton();
		} else {
			showDialog("获取应用列表失败！");
			progressDialog.showButton();
		}
	}
	@Override
	public void loginSuccess() {
		// After login succeeds the code form opens and a code is requested at once, so the SMS is
		// sent without the user pressing the request button. The answer comes back in
		// requestSuccess or requestFailed.
		m_inputCode.setText("");
		checkCode_ViewgroupShow();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		m_smsCodeRecv = true;
		App.getInstance().setSmsRecy(m_smsCodeRecv);

		mCurrentRequestId = mLoginTask.requestCode();
		}
}
