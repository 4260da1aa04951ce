/*
 * Drives a login screen that verifies a user against a server. It swaps three layouts inside
 * logon_bg: normal login, SMS-login request and SMS code entry. It fills each layout from the
 * SettingInfo singleton. A tap goes through performOnClick. initLoginInfo then parses and saves
 * the address, user and password, and startLogin runs the format checks before handing the
 * credentials to NewVerifyServer.checkUser. Server replies, SMS codes and timer ticks all arrive
 * as Messages on m_handler, which updates the progress dialog, swaps layouts, registers or drops
 * the SMS receiver, or opens the app chooser. SMS state is kept in App flags and reread before
 * each decision.
 */
package com.galsavo.remote;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dornemex.cloudapp.R;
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
import com.galsavo.remote.utils.net.SocketConnHelper;
import com.galsavo.remote.utils.net.VerifyParams;
import com.galsavo.remote.verify.NewVerifyCallback;
import com.galsavo.remote.verify.NewVerifyServer;
import com.galsavo.remote.view.AboutActivity;
import com.galsavo.remote.view.LoginProgressDialog;
import com.testin.agent.TestinAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends Activity implements Constans, NewVerifyCallback,
        DialogInterface.OnDismissListener {
    private final static String TAG = "LoginActivity";
    public static String CURRENTACTIVITY = "-1";
    /**
     * Request code for the user-list and add-server screens; onActivityResult reads a selected
     * user back only under this code.
     */
    private static final int REQUEST_USER = 0;
    static final int LOGIN_PROGRESS_DIALOG = 0;
    /**
     * Bit flags 1, 2, 4 and 8 that the check methods OR into GlobalParams.LoginInfoLegal;
     * startLogin resets it to 0 and stops as soon as it becomes non-zero.
     */
    private static final int IP_FMT_ERROR = 1;
    private static final int PORT_FMT_ERROR = 2;
    private static final int USER_FMT_ERROR = 4;
    private static final int PSW_FMT_ERROR = 8;
    private static boolean mLoginSuccess = false;
    private static RDPConnection rdpConnection = RDPConnection.getInstance();
    /**
     * Message codes posted to m_handler: REQUEST_SMS_CODE opens the SMS dialog,
     * REQUEST_SMS_CODE_TIMER drives its countdown and FIND_PSWD_OK carries the password-recovery
     * reply.
     */
    public static final int REQUEST_SMS_CODE = 14;
    public static final int FIND_PSWD_OK = 13;
    public static final int REQUEST_SMS_CODE_TIMER = 15;
    /**
     * REQUEST_LIMIT_TIME and REQUEST_LIMIT_END are posted by watchRequestCode and handled in
     * m_handler.
     */
    private final int REQUEST_LIMIT_BEGIN = 20;
    private final int REQUEST_LIMIT_END = 21;
    private final int REQUEST_LIMIT_TIME = 22;
    private Context context;
    private Button login_btn;
    private ImageButton btnQrCode;
    private ImageButton btnQrCode2;
    /**
     * Dialog that most m_handler replies write into; showDialog replaces it with a fresh instance
     * on every call.
     */
    private LoginProgressDialog progressDialog = null;
    private LoginProgressDialog m_hintsDialog = null;
    private Handler handler = null;
    private EditText usernameText;
    private EditText passwordText;
    private ImageView inputIp_iv;
    private EditText inputIp_et;
    private ImageView findpswd_iv;
    private ImageView ivHeader;
    private Intent mainloopIntent;
    /**
     * Shared SettingInfo singleton holding server, port, user, password and display values that
     * the form reads and writes.
     */
    private SettingInfo settingInfo;
    private LinearLayout username_linear;
    private LinearLayout pswd_linear;
    private LinearLayout inputIp_liner;
    private RelativeLayout logon_bg;
    private int stateCode = 0;

    private Button m_request_bt;
    private LinearLayout m_login_form;
    private LinearLayout m_check_form;
    private EditText m_inputCode;
    private TextView m_hint_checkCode;
    private Button m_submit_bt;
    private ImageButton m_checkCode_return;
    /**
     * Local copies of App flags: whether the SMS receiver is registered and whether an SMS code is
     * awaited; both are reread from App before use.
     */
    private boolean m_smsRegistered;
    private boolean m_smsCodeRecv = false;
    private int m_LimitTimes = 60;
    /**
     * While true, watchRequestCode keeps counting down; replies that end an SMS step set it false.
     */
    private boolean m_limit = false;
    private SMSReceiver m_smsRcy = null;
    private final String SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * mContainer_cur is the layout on screen; mContainer_next is the one switchLayout just
     * inflated, and initView binds fields from it.
     */
    private RelativeLayout mContainer_cur = null;
    private RelativeLayout mContainer_next = null;
    private int mCurrentLayoutID;
    private int mNextLayoutID;
    /**
     * Resend button of the SMS dialog, bound in showMessageDialog; the timer case, disableSMSCode
     * and enableSMSCode use it, so the dialog must be built first.
     */
    private Button btnCode;
    /**
     * Created on the main thread while the activity is constructed, so every case below runs on
     * the UI thread even when posted from worker threads or the verify server. Codes that only set
     * hint are shown by the shared block after the switch; the other cases update dialogs
     * themselves.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String hint = "";

            switch (msg.what) {
                // Connection and platform failures: each code only picks the hint text that the
                // block after the switch displays.
                case 1001:
                    hint = "连接云服务器超时！";
                    break;
                case 1002:
                    hint = "云服务器已离线！";
                    break;
                case 1003:
                    hint = "连接云服务器失败！";
                    break;
                case 1004:
                    hint = "获取目标地址超时！";
                    break;
                case 1005:
                    hint = "连接目标地址超时！";
                    break;
                case 1006:
                    hint = "Socket初始化失败！";
                    break;
                case 1007:
                    hint = "连接云平台失败！";
                    break;
                case 1008:
                    hint = "发送数据失败！";
                    break;
                case 1009:
                    hint = "接收数据失败！";
                    break;
                case 1010:
                    hint = "云中心域名解析失败！";
                    break;
                case -4:
                    hint = "已达最大用户数！";
                    break;
                case 1020:
                    hint = "此客户端未授权！";
                    break;

                // Filled by SMSReceiver with the code it read; the code goes into the entry box
                // when the code entry layout is bound.
                case SMSReceiver.SMS_RECY: {
                    m_limit = false;
                    Bundle data = msg.getData();

                    if (data != null) {
                        String code = data.getString("code");

                        if (m_inputCode != null) {
                            m_inputCode.setText(code);
                        }

                    }

                }
                break;

                case 67076: {
                    m_limit = false;

                    // Reuse the open progress dialog if there is one; otherwise showDialog makes a
                    // new one with its button hidden, so showButton must follow to let the user
                    // close it. The same pattern repeats in the cases below.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage("验证码错误/失效！");
                        progressDialog.showButton();
                    } else {
                        showDialog("验证码错误/失效！");
                        progressDialog.showButton();
                    }

                }
                break;

                // The server asks for an SMS code. On the SMS-request layout, the code entry
                // layout replaces it. On any other layout, the half-open session is logged out and
                // the user is told to switch screens.
                case 67072: {
                    // Stored in App so that onKeyDown knows a back press should leave the code
                    // entry layout.
                    m_smsCodeRecv = true;
                    App.getInstance().setSmsRecy(m_smsCodeRecv);

                    if (mCurrentLayoutID == R.layout.login_sms_r) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        switchLayout(R.layout.login_sms, true, false, false);
                    } else {

                        try {
                            NewVerifyServer.getInstance().logOut();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.showButton();
                            progressDialog.setMessage("账户要求短信验证，\n请切换到短信登陆界面");
                        } else {
                            showDialog("账户要求短信验证，\n请切换到短信登陆界面");
                            progressDialog.showButton();
                        }

                    }

                }
                break;

                // Opposite case: an ordinary account was used on the SMS screen, so the session is
                // logged out and the user is pointed to the normal screen.
                case 67087: {
                    try {
                        NewVerifyServer.getInstance().logOut();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.showButton();
                        progressDialog.setMessage("账户为普通账户，\n请切换到普通登陆界面");
                    } else {
                        showDialog("账户为普通账户，\n请切换到普通登陆界面");
                        progressDialog.showButton();
                    }

                }
                break;

                case 67088:

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.showButton();
                        progressDialog.setMessage("该用户名已登录！");
                    } else {
                        showDialog("该用户名已登录！");
                        progressDialog.showButton();
                    }

                    break;

                case 67078:

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.showButton();
                        progressDialog.setMessage("用户名或者密码错误请重试");
                    } else {
                        showDialog("用户名或者密码错误请重试");
                        progressDialog.showButton();
                    }

                    break;

                case 67082:

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.showButton();
                        progressDialog.setMessage("登录异常，请重试！");
                    } else {
                        showDialog("登录异常，请重试！");
                        progressDialog.showButton();
                    }

                    break;

                case 67080:

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.showButton();
                        progressDialog.setMessage("链接服务器失败，请重试！");
                    } else {
                        showDialog("链接服务器失败，请重试！");
                        progressDialog.showButton();
                    }

                    break;

                // Code sent: the receiver is registered only when App says it is not registered
                // yet, so repeated sends never register it twice; m_limit is raised for the resend
                // wait.
                case 67073: {
                    Toast.makeText(LoginActivity.this.context, "短信验证码已发送，请注意查收", Toast.LENGTH_LONG).show();

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    m_smsRegistered = App.getInstance().getSmsRegistered();

                    if (!m_smsRegistered) {
                        IntentFilter filter = new IntentFilter(SMS_ACTION);

                        registerReceiver(m_smsRcy, filter);
                        m_smsRegistered = true;
                        App.getInstance().setSmsRegistered(m_smsRegistered);
                    }

                    m_limit = true;
                }
                break;

                // Sending failed, but m_limit is still raised, so the resend wait applies here
                // too.
                case 67074: {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage("短信验证码发送异常，请注意稍后手动获取");
                        progressDialog.showButton();
                    } else {
                        showDialog("短信验证码发送异常，请注意稍后手动获取");
                        progressDialog.showButton();
                    }

                    m_limit = true;
                }
                break;

                // Both codes mean the application list could not be fetched.
                case 67084:
                case 65793:

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage("获取应用列表失败！");
                        progressDialog.showButton();
                    } else {
                        showDialog("获取应用列表失败！");
                        progressDialog.showButton();
                    }

                    break;

                // Login finished. Unregister the SMS receiver if App says it is registered, clear
                // the SMS flags, then open the app chooser with a fade.
                case 65792: {
                    m_smsRegistered = App.getInstance().getSmsRegistered();

                    if (m_smsRegistered) {
                        m_smsRegistered = false;
                        App.getInstance().setSmsRegistered(m_smsRegistered);
                        unregisterReceiver(m_smsRcy);
                        App.getInstance().setSmsRecy(false);
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    m_limit = false;

                    Intent skipAppsIntent = new Intent(LoginActivity.this.context, AppChoserForPhoneActivity.class);

                    LoginActivity.this.overridePendingTransition(R.anim.in_fade, R.anim.normal);
                    startActivity(skipAppsIntent);
                }
                break;

                case REQUEST_SMS_CODE:
                    showMessageDialog();
                    break;

                // Countdown tick for the SMS dialog button. showMessageDialog shows 60 and posts
                // 59 one second later. Each tick shows its value and posts value - 1 after another
                // second. When 1 arrives, 59 seconds after opening, the button is re-enabled and
                // any queued tick is removed.
                case REQUEST_SMS_CODE_TIMER: {
                    int value = (Integer) msg.obj;

                    btnCode.setText(String.format("重新获取(%s)", value));

                    if (value <= 1) {
                        enableSMSCode();
                        removeSmsTimer();
                    } else {
                        m_handler.sendMessageDelayed(m_handler.obtainMessage(REQUEST_SMS_CODE_TIMER, value - 1), 1000);
                    }

                }
                break;

                // arg1 carries the seconds left, sent by watchRequestCode.
                case REQUEST_LIMIT_TIME:
                    m_hint_checkCode.setText("重新获取验证码剩余时间： " + msg.arg1 + "s");
                    break;

                case REQUEST_LIMIT_END:
                    m_hint_checkCode.setVisibility(View.GONE);
                    m_request_bt.setVisibility(View.VISIBLE);
                    break;

                // obj is the reply bytes from SocketConnHelper; a zero byte at index 10 counts as
                // success, so the reply must be at least 11 bytes long.
                case FIND_PSWD_OK:
                    byte[] pswd = (byte[]) msg.obj;
                    if (pswd[10] == 0) {
                        Toast.makeText(LoginActivity.this, "邮件已发送您的邮箱,请注意查收", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(LoginActivity.this, "找回密码失败", Toast.LENGTH_LONG).show();
                    }

                    break;
                default:
                    break;
            }

            // Shared display for the codes that only set hint; for every other case hint stays
            // empty and nothing more happens.
            if (!hint.isEmpty()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(hint);
                    progressDialog.showButton();
                } else {
                    showDialog(hint);
                    progressDialog.showButton();
                }
            }
        }
    };
    /**
     * Clearing the address box sets the saved port to 0, so the next fill by initInfo shows no
     * ':port' suffix.
     */
    private TextWatcher userTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().trim().length() <= 0 && settingInfo != null) {
                settingInfo.setPort(0);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    private Dialog messageDialog;

    /**
     * Hides the login form and shows the code-check form with its return button. These fields come
     * from different layouts, so initView must have bound each of them first. m_limit is set so
     * that watchRequestCode would count down.
     */
    public void checkCode_ViewgroupShow() {

        m_login_form.setVisibility(View.GONE);
        m_check_form.setVisibility(View.VISIBLE);
        m_checkCode_return.setVisibility(View.VISIBLE);
        m_limit = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before any content view is set, which Android
        // enforces.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        TestinAgent.init(this);
        setContentView(R.layout.login);
        CheckVersion(this);
        DisplayUtils.getWindowHeight(this);
        DisplayUtils.getWindowWidth(this);
        Log.d("TAG", "App.getInstance().isFirstLogin() = " + App.getInstance().isFirstLogin());
        // On the first login of the process, auto-login is enabled once; initInfo consumes that
        // flag.
        if (App.getInstance().isFirstLogin()) {
            App.getInstance().setIsAutoLoginable(true);
            App.getInstance().setFirstLogin(false);
        }

        // settingInfo and logon_bg must be ready before switchLayout, because initView and
        // readSharePf read them.
        settingInfo = SettingInfo.getInstance();
        context = LoginActivity.this;
        logon_bg = (RelativeLayout) findViewById(R.id.logon_bg);
        // isFirst adds the normal layout directly without animation; mCurrentLayoutID keeps its
        // default value here.
        switchLayout(R.layout.login_normal, false, true, false);
        // The receiver reports codes back through m_handler; it is only registered once a code has
        // been sent.
        m_smsRcy = new SMSReceiver(this, m_handler);
        initInfo();
    }

    /**
     * Turns the current container from 0 to -90 degrees around the centre of logon_bg in 400 ms;
     * AnimationInListener then brings the next container in.
     */
    public void startAnimationToLeft(View v) {
        Animation animation = new Rotate3dAnimation(0, -90, logon_bg.getWidth() / 2, logon_bg.getHeight() / 2, 0, true);
        animation.setDuration(400);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(new AnimationInListener());
        v.startAnimation(animation);
    }

    /**
     * Mirror of startAnimationToLeft: turns to +90 degrees on a decelerating curve.
     */
    public void startAnimationToRight(View v) {
        Animation animation = new Rotate3dAnimation(0, 90, logon_bg.getWidth() / 2, logon_bg.getHeight() / 2, 0, false);
        animation.setDuration(400);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new AnimationInListener());
        v.startAnimation(animation);
    }

    /**
     * Swaps in a freshly inflated layout in one of three ways. isFirst adds it as the first child.
     * isAnimation hides both containers, adds and binds the new one, then turns the old one away;
     * AnimationInListener later shows the new one, removes the old one and updates
     * mCurrentLayoutID. Otherwise the swap is immediate. Within the animated path, isLeft only
     * chooses the turn direction.
     */
    public void switchLayout(int layoutID, boolean isLeft, boolean isFirst, boolean isAnimation) {
        mContainer_next = (RelativeLayout) getLayoutInflater().inflate(layoutID, null);
        // Recorded so that AnimationInListener knows which layout arrives after the turn.
        mNextLayoutID = layoutID;

        if (isFirst) {
            readSharePf(mContainer_next);
            logon_bg.addView(mContainer_next);
            mContainer_cur = mContainer_next;
            initView(layoutID);
        } else if (isAnimation) {
            mContainer_next.setVisibility(View.GONE);
            mContainer_cur.setVisibility(View.GONE);
            // The new container stays hidden until NextAnimation makes it visible.
            readSharePf(mContainer_next);

            if (isLeft) {
                logon_bg.addView(mContainer_next);
                initView(layoutID);
                // initInfo refills the new form from SettingInfo; it relies on the fields that
                // initView just bound.
                initInfo();
                startAnimationToLeft(mContainer_cur);
            } else {
                logon_bg.addView(mContainer_next, -1);
                initView(layoutID);
                initInfo();
                startAnimationToRight(mContainer_cur);
            }
        } else {
            mContainer_next.setVisibility(View.VISIBLE);
            mContainer_cur.setVisibility(View.GONE);
            // Immediate path: the new container is shown, the old one removed, and the current
            // layout id updated at once. Here only the SMS-request layout is refilled from
            // settings.
            logon_bg.addView(mContainer_next, -1);
            logon_bg.removeView(mContainer_cur);
            mContainer_cur = mContainer_next;
            mCurrentLayoutID = layoutID;
            initView(layoutID);

            if (layoutID == R.layout.login_sms_r) {
                initInfo();
            }
        }
    }

    /**
     * Binds fields from mContainer_next, so it must run after switchLayout has set it. Every
     * layout except login_sms carries the login form. login_sms holds only the code entry views,
     * so the form fields keep pointing at the views bound before.
     */
    public void initView(int layoutID) {
        ivHeader = (ImageView) mContainer_next.findViewById(R.id.header);

        if (layoutID != R.layout.login_sms) {
            m_login_form = (LinearLayout) mContainer_next.findViewById(R.id.login_form);
            usernameText = (EditText) mContainer_next.findViewById(R.id.username);
            passwordText = (EditText) mContainer_next.findViewById(R.id.password);
            inputIp_et = (EditText) mContainer_next.findViewById(R.id.inputip_et);

            // MainActivity.mVersion 1 changes the user hint, fixes the saved password to "1" and
            // points the server at GlobalParams.GATEWAY_SERVER; mVersion 0 only sets a plain
            // user-name hint.
            if (1 == MainActivity.mVersion) {
                usernameText.setHint("KIS产品服务器地址/ID/授权码");
                settingInfo.setPassword("1");
                settingInfo.setServer(GlobalParams.GATEWAY_SERVER);
            } else if (MainActivity.mVersion == 0) {
                usernameText.setHint("请输入用户名");
            }

            inputIp_liner = (LinearLayout) mContainer_next.findViewById(R.id.input_ip_liner);
            pswd_linear = (LinearLayout) mContainer_next.findViewById(R.id.pswd_linear);
            username_linear = (LinearLayout) mContainer_next.findViewById(R.id.username_linear);
            btnQrCode = (ImageButton) mContainer_next.findViewById(R.id.scanqrcode);
            btnQrCode.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            btnQrCode2 = (ImageButton) mContainer_next.findViewById(R.id.scanqrcode2);

            btnQrCode2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // Watches the address box so that clearing it resets the port.
            inputIp_et.addTextChangedListener(userTextWatcher);
        }

        switch (layoutID) {
            case R.layout.login_normal:
                login_btn = (Button) mContainer_next.findViewById(R.id.login);
                passwordText.requestFocus();
                break;

            case R.layout.login_sms:
                m_submit_bt = (Button) mContainer_next.findViewById(R.id.submit);
                m_inputCode = (EditText) mContainer_next.findViewById(R.id.input_code);
                m_check_form = (LinearLayout) mContainer_next.findViewById(R.id.check_form);
                break;

            case R.layout.login_sms_r:
                m_request_bt = (Button) mContainer_next.findViewById(R.id.requestCode);
                passwordText.requestFocus();
                break;

            default:
                break;
        }
    }

    /**
     * Fetches update text on a worker thread through ThreadUtils. On the main thread it then
     * stores that text in GlobalParams.GotVersion and reads the installed versionName. needUpdate
     * is cleared whenever the package is found.
     */
    public static void CheckVersion(final Activity activity){
        ThreadUtils.SingleSubToUIThread(activity, new ThreadUtils.Callback() {
            String result = "";
            String versionName = "";

            @Override
            public void runOnSubThread() {
                result = HttpCheckUtils.http_get("http://updates.example:86/Demo/Android/update.html");
                Log.e("775*******", "result ::775::" + result);

                // An empty reply returns before isChecked is set.
                if (result.isEmpty())
                    return;

                GlobalParams.isChecked = true;
            }

            @Override
            public void runOnMainThread() {
                GlobalParams.GotVersion=result;
                PackageManager manager = activity.getPackageManager();

                try{
                    PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                    versionName = info.versionName;
                    Log.e("versionName*787****",versionName);

                    GlobalParams.needUpdate = false;
                }
                catch (PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the bound form from SettingInfo and may start an auto-login. A saved server hides the
     * address and password rows; without one, allShow decides which rows appear. The address box
     * shows the server plus ':port' unless the port is 0 or 5000, so port 3389 gives 'host:3389'
     * and 5000 gives just 'host'. It reads usernameText and the other form fields, so it must
     * follow initView on a form layout.
     */
    private void initInfo() {
        // Remember-password is switched on before the singleton is read again.
        settingInfo.setRememberPasswd(true);
        settingInfo = SettingInfo.getInstance();
        String hint = "";

        if (settingInfo.getServer() != null && !settingInfo.getServer().equals("")) {
            onlyShowUserName();
        } else {
            allShow();
        }

        Log.d("TAG", "fantacy|initInfo = " + settingInfo.getUsername());
        usernameText.setText(settingInfo.getUsername());

        String colon = "";

        if (settingInfo != null && settingInfo.getPort() != 0 && settingInfo.getPort() != 5000) {
            colon = ":";
            colon += String.valueOf(settingInfo.getPort());
        }

        inputIp_et.setText(settingInfo.getServer() + colon);
        ivHeader.setVisibility(View.VISIBLE);
        Log.d("TAG", "App.getInstance().isOverAddUser() = " + App.getInstance().isOverAddUser());

        if (settingInfo.isRememberPasswd()) {
            passwordText.setText(settingInfo.getPassword());
            Log.d("TAG", "settingInfo.isAutoLogin() = " + settingInfo.isAutoLogin());
            Log.d("TAG", "App.getInstance().getIsAutoLoginable() = " + App.getInstance().getIsAutoLoginable());

            // Auto-login runs once per enable: the App flag is cleared before logging in, so later
            // onResume calls do not repeat it. initLoginInfo must succeed first, because it saves
            // the form into SettingInfo and the connection values.
            if (settingInfo.isAutoLogin() && App.getInstance().getIsAutoLoginable()) {
                App.getInstance().setIsAutoLoginable(false);
                if (initLoginInfo()) {
                    startLogin(true, false);
                }
            }
        } else {
            // With remembering off, the saved password is shown once, then wiped from settings and
            // the over-add-user flag is set; later fills leave the box empty.
            if (!App.getInstance().isOverAddUser()) {
                passwordText.setText(settingInfo.getPassword());
                settingInfo.setPassword("");
                App.getInstance().setIsOverAddUser(true);
            } else {
                passwordText.setText("");
            }
        }

        Utils utils = new Utils();
        int type = utils.getNetType();

        // Network type 1 forces colour 8, type 2 uses the saved colour, and type 0 warns with a
        // toast; any other value changes nothing.
        if (type == 1) {
            App.getInstance().setCurrentColor(8);
        } else if (type == 2) {
            App.getInstance().setCurrentColor(settingInfo.getColor());
        } else if (type == 0) {
            hint = "无网络状态";
            Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
        }
    }

    private void onlyShowUserName() {
        inputIp_liner.setVisibility(View.INVISIBLE);
        pswd_linear.setVisibility(View.INVISIBLE);
    }

    /**
     * The address and password rows appear only when mVersion is 0; the user row is always shown.
     */
    private void allShow() {
        if (MainActivity.mVersion == 0) {
            inputIp_liner.setVisibility(View.VISIBLE);
            pswd_linear.setVisibility(View.VISIBLE);
        }

        username_linear.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the chosen theme. A stored selectIndex picks themeImg[index % IMG_BG_COUNT], so the
     * index wraps around the image count. With no stored index (-1), a child view copies
     * logon_bg's background and logon_bg keeps its own.
     */
    private void readSharePf(View v) {
        int index = StoreUtil.getInstance(this).getInt("selectIndex", -1);

        if (index != -1) {
            v.setBackgroundResource(themeImg[index % IMG_BG_COUNT]);
        } else {
            if (v != logon_bg) {
                v.setBackground(logon_bg.getBackground());
            }
        }
    }

    /**
     * Refills the form and re-skins the current layout unless the code entry layout is showing,
     * since that layout has no form fields. logon_bg is re-skinned every time.
     */
    @Override
    protected void onResume() {
        Log.w("JNIMsg----Login", "onresume");

        if (mCurrentLayoutID != R.layout.login_sms) {
            initInfo();
            readSharePf(mContainer_cur);
        }

        LogUtil.i(TAG, "onResume");
        readSharePf(logon_bg);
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
     * With no saved users the add-server screen opens, otherwise the user list opens; both return
     * to onActivityResult under REQUEST_USER.
     */
    private void showUserList() {
        List<UserInfo> list = SettingInfo.getInstance().getUserInfoList();
        Intent intent = null;

        if (list.size() == 0) {
            intent = new Intent(this, AddServerActivity.class);
        } else {
            intent = new Intent(this, UserListActivity.class);
        }

        startActivityForResult(intent, REQUEST_USER);
    }

    /**
     * Runs the checks in order and stops at the first failure. It then shows a progress dialog if
     * asked and hands the saved user and password to NewVerifyServer.checkUser; the outcome comes
     * back as messages to m_handler. Server and port are read from SettingInfo, so the values
     * saved by initLoginInfo must already be in place. isSmsGotPressed is passed to checkUser
     * unchanged.
     */
    private void startLogin(boolean isLoadingDialog, boolean isSmsGotPressed) {
        if (!formValidation()) {
            return;
        }

        // If the typed password differs from the saved one, both the saved user entry and the
        // current password are updated; this expects a user entry to exist for the current name.
        if ((settingInfo.isRememberPasswd()) && (!settingInfo.getPassword().equals(passwordText.getText().toString().trim()))) {
            UserInfo userInfo = settingInfo.getUserInfoByNameFromSettings(settingInfo.getUsername());

            userInfo.setPassword(passwordText.getText().toString().trim());
            settingInfo.editUserOfList(userInfo);
            settingInfo.setPassword(passwordText.getText().toString().trim());
        }

        // LoginInfoLegal is a shared bitmask: it is reset to 0 here, each check ORs in its own bit
        // on failure, and the first non-zero value ends the login. A five-part numeric address,
        // for example, sets bit 1, and the user and password checks never run.
        GlobalParams.LoginInfoLegal = 0;
        checkIPFmt();

        if (GlobalParams.LoginInfoLegal != 0) {
            return;
        }

        checkPortFmt();

        if (GlobalParams.LoginInfoLegal != 0) {
            return;
        }

        checkUserFmt();

        if (GlobalParams.LoginInfoLegal != 0) {
            return;
        }

        checkPswFmt();

        if (GlobalParams.LoginInfoLegal != 0) {
            return;
        }

        if (isLoadingDialog) {
            showDialog("加载中...");
        }

        // The port saved by initLoginInfo goes to RDPConnection, and the verify server is built
        // with the parsed address and VPN port.
        RDPConnection.setPort(SettingInfo.getInstance().getPort());
        NewVerifyServer verifyServer = NewVerifyServer.getInstance(LoginActivity.this, GlobalParams.LoginIP,
                ConnConstantValue.VPN_PORT, ConnConstantValue.VERIFY_UTIL_CLASS);

        verifyServer.checkUser(settingInfo.getUsername(), settingInfo.getPassword(),
                ConnConstantValue.APP_LIST_BEAN_CLASS, m_handler, isSmsGotPressed);
    }

    private void skipMainAppList() {
        startActivity(new Intent(this, AppChoserForPhoneActivity.class));

        progressDialog.cancel();
        overridePendingTransition(R.anim.in_fade, R.anim.normal);
        finish();
    }

    /**
     * Rejects only empty boxes, each with a toast; lengths and address format are checked later in
     * startLogin. A box holding only spaces passes here.
     */
    private boolean formValidation() {
        String hint = "";

        if (usernameText.getText().toString().equals("")) {
            hint = "服务器地址或ID不能为空";
            Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (passwordText.getText().toString().equals("")) {
            hint = "请输入密码";
            Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Turns the form into connection settings and returns false when there is no network or the
     * port is not a number. The address box is split at its last colon: 'host:3389' gives server
     * 'host' and port 3389. Without a colon the port becomes 5000. The values go to SettingInfo,
     * VerifyParams and ConnConstantValue, and the boxes are rewritten in normalized form.
     */
    public boolean initLoginInfo() {
        // network check
        if (!Utils.hasNetworkConnected()) {
            // Without a network, the progress dialog reports it with a close button and the login
            // is dropped.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage(getResources().getString(R.string.no_network));
                progressDialog.showButton();
            } else {
                showDialog(getResources().getString(R.string.no_network));
                progressDialog.showButton();
            }

            return false;
        }

        String ip = inputIp_et.getText().toString().trim();
        String port = "5000";

        // lastIndexOf > 0 ignores a colon at position 0, so ':3389' is kept whole as the address
        // and the port is set to 5000.
        if (ip.lastIndexOf(":") > 0) {
            port = ip.substring(ip.lastIndexOf(":") + 1);
            ip = ip.substring(0, ip.lastIndexOf(":"));
            try {
                settingInfo.setPort(Integer.parseInt(port));
            } catch (NumberFormatException e) {
                Toast.makeText(this, getResources().getString(R.string.port_error), Toast.LENGTH_SHORT).show();
                return false;
            }
            settingInfo.setServer(ip);
        } else {
            settingInfo.setPort(5000);
        }

        if ((settingInfo != null)
                && (settingInfo.getServer() != null)
                && (settingInfo.getServer().trim().length() > 0)
                && (ip.equals(settingInfo.getServer().trim()))) {
            ip = settingInfo.getServer();
        }

        GlobalParams.LoginIP = ip;

        // A positive saved port replaces the default string, so port always holds digits here and
        // the Integer conversions below cannot fail.
        if (settingInfo.getPort() > 0) {
            port = String.valueOf(settingInfo.getPort());
        }

        settingInfo.setPort(new Integer(port));
        ConnConstantValue.VPN_PORT = new Integer(port);

        String username = usernameText.getText().toString().trim();

        VerifyParams.getInstance().username = username;
        ConnConstantValue.RDP_USER = username;

        String password = passwordText.getText().toString().trim();

        VerifyParams.getInstance().password = password;
        ConnConstantValue.RDP_PSW = password;
        settingInfo.setServer(ip);

        // save the userinfo into setting file
        settingInfo.setUsername(username);
        settingInfo.setPort(new Integer(port));
        settingInfo.setPassword(password);

        // Same display rule as initInfo: ports 0 and 5000 are left out of the box.
        String colon = "";

        if (settingInfo != null && settingInfo.getPort() != 0 && settingInfo.getPort() != 5000) {
            colon = ":";
            colon += String.valueOf(settingInfo.getPort());
        }

        inputIp_et.setText(settingInfo.getServer() + colon);
        usernameText.setText(settingInfo.getUsername());
        ivHeader.setVisibility(View.VISIBLE);

        return true;
    }

    /**
     * Routes taps by view id. Every tap first refreshes the window size and the resolution values
     * in SettingInfo, so a login always starts with current values for onServerOK.
     */
    public void performOnClick(View v) {
        initWindowWidthHeight();

        Rect frame = new Rect();

        logon_bg.getWindowVisibleDisplayFrame(frame);
        Log.v("loginActivity", "hei--" + (frame.top - frame.bottom));

        switch (v.getId()) {
            case R.id.settings:
                showSettings();
                break;

            case R.id.help:
                getHelp();
                break;

            case R.id.about:
                showAbout();
                break;

            // Reveals the address and user rows and hides the header.
            case R.id.input_ip_iv:
                inputIp_liner.setVisibility(View.VISIBLE);
                username_linear.setVisibility(View.VISIBLE);
                ivHeader.setVisibility(View.GONE);
                break;

            case R.id.find_pswd_iv:
                createFindpswdDialog();
                break;

            case R.id.username:
                allShow();
                break;

            // Normal login: save the form, then verify without the SMS flag.
            case R.id.login:
                if (!initLoginInfo()) {
                    return;
                }

                startLogin(true, false);
                break;

            // SMS login request: same flow with the SMS flag set; any exception is printed and
            // dropped.
            case R.id.requestCode:

                try {
                    if (!initLoginInfo()) {
                        return;
                    }

                    startLogin(true, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;

            // Leaves the code entry layout. It clears the awaited-code flag, logs the session out,
            // unregisters the receiver if App says it is registered, and returns to the
            // SMS-request layout.
            case R.id.checkCode_return:
                m_smsCodeRecv = false;
                App.getInstance().setSmsRecy(m_smsCodeRecv);

                try {
                    NewVerifyServer.getInstance().logOut();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                m_smsRegistered = App.getInstance().getSmsRegistered();

                if (m_smsRegistered) {
                    m_smsRegistered = false;
                    unregisterReceiver(m_smsRcy);
                    App.getInstance().setSmsRegistered(m_smsRegistered);
                }

                checkCode_viewgroupHide();
                break;

            // Sends the typed code through the verify server under a progress dialog, and
            // m_handler receives the outcome. The awaited-code flag is cleared right after
            // sending.
            case R.id.submit:

                try {
                    NewVerifyServer server = NewVerifyServer.getInstance();

                    if (server != null) {
                        String code = m_inputCode.getEditableText().toString().trim();

                        showDialog("验证验证码和获取应用列表");
                        server.submitCheckCode(code, m_handler);
                        m_smsCodeRecv = false;
                        App.getInstance().setSmsRecy(m_smsCodeRecv);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;

            case R.id.add_server:
                startActivity(new Intent(this, AddServerActivity.class));
                break;
            case R.id.user_list:
                showUserList();
                break;

            // sms_login and normal_login turn between the two forms with animation; sms_back
            // returns to the SMS-request layout at once.
            case R.id.sms_login:
                switchLayout(R.layout.login_sms_r, true, false, true);
                break;

            case R.id.sms_back:
                switchLayout(R.layout.login_sms_r, false, false, false);
                break;

            case R.id.normal_login:
                switchLayout(R.layout.login_normal, false, false, true);
                break;
        }
    }

    /**
     * Opens the password recovery dialog at 55% of the display height and 85% of its width.
     */
    private void createFindpswdDialog() {
        final Dialog dialog = new SettingDialog(LoginActivity.this, R.style.MyDialog);
        dialog.setContentView(R.layout.findpswd_dialog);
        setDialogSize(dialog, 0.55, 0.85);
        initFindpswdView(dialog);
        dialog.show();
    }

    /**
     * 设置Dialog宽度和高度
     */
    private void setDialogSize(Dialog dialog, double modHeight, double modWidth) {
        // Fractions of the display are truncated to whole pixels: on a 1080 x 1920 display, 0.33
        // and 0.58 give a height of 633 and a width of 626.
        Display display = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.height = (int) (display.getHeight() * modHeight);
        p.width = (int) (display.getWidth() * modWidth);
        dialog.getWindow().setAttributes(p);
    }

    /**
     * 初始化Dialog界面
     */
    private void initFindpswdView(final Dialog dialog) {
        final EditText mail_et = (EditText) dialog.findViewById(R.id.findpswd_ip_et);
        Button yes_btn = (Button) dialog.findViewById(R.id.findpswd_sure);
        TextView cancel_btn = (TextView) dialog.findViewById(R.id.findpswd_cancel);

        yes_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a request of two packed fields, the mail length as an Integer then the
                // mail text as a String, and passes it to ParseSendData with the short 213.
                // SocketConnHelper sends it and returns the reply to m_handler as FIND_PSWD_OK. A
                // 12-character mail text gives a first field of "12".
                String mail = mail_et.getText().toString();
                if (mail == null || mail.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "请输入邮箱地址", Toast.LENGTH_LONG).show();
                    return;
                }
                Log.e("mail:::", mail);
                ArrayList content = new ArrayList();
                content.add(SendDataUtils.pacString("Integer", String.format("%d", mail.length())));
                content.add(SendDataUtils.pacString("String", mail));
                new SocketConnHelper(SendDataUtils.ParseSendData(content, (short) 213), m_handler, FIND_PSWD_OK);

            }
        });

        cancel_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A user chosen from the list becomes the current settings and re-enables auto-login, so
        // the onResume that follows fills the form and logs in.
        if ((requestCode == REQUEST_USER) && (resultCode == RESULT_OK)) {
            if (data != null) {
                Bundle bd = data.getExtras();
                UserInfo userInfo = (UserInfo) bd.getSerializable("userInfo");

                settingInfo.setSettingInfoMessage(userInfo);
                App.getInstance().setIsAutoLoginable(true);
            }
        }

        if ((requestCode == 100) && (resultCode == RESULT_OK)) {
            if (data != null) {
                String scanResult = data.getStringExtra("result");
                String[] straddr = scanResult.split("\\?");

                if (straddr.length < 2) {
                    return;
                }

                String strParam = straddr[1];

                String strdecode = new String(Base64.decode(strParam, Base64.DEFAULT));
                String[] strdecodes = strdecode.split("\\&");

                if (strdecodes == null || strdecodes.length < 7) {
                    return;
                }

                String strServer = straddr[0];

                if (strServer.endsWith("/")) {
                    strServer = strServer.substring(0, strServer.length() - 1);
                }

                strServer = strServer.replace("http://", "");

                // 'host:8080' gives 'host' and 8080. 'host:' splits to one part, because
                // String.split drops trailing empty strings, so the port falls back to 5000.
                if (strServer.contains(":")) {
                    String[] serverParts = strServer.split("\\:");
                    settingInfo.setServer(serverParts[0]);

                    if (serverParts.length >= 2) {
                        String strPort = serverParts[1];

                        if (strPort.length() > 0) {
                            settingInfo.setPort(Integer.parseInt(strPort));
                        } else {
                            settingInfo.setPort(5000);
                        }
                    } else {
                        settingInfo.setPort(5000);
                    }
                } else {
                    settingInfo.setServer(strServer);
                    settingInfo.setPort(5000);
                }

                String[] userParam = strdecodes[2].split("\\=");

                try {
                    if (userParam.length >= 2) {
                        settingInfo.setUsername(URLDecoder.decode(userParam[1], "UTF-8"));
                    }

                    String[] pswdParam = strdecodes[3].split("\\=");

                    if (pswdParam.length >= 2) {
                        settingInfo.setPassword(URLDecoder.decode(pswdParam[1], "UTF-8"));
                    }
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Result 101 stores the scanned text as the user name unchanged.
        if ((requestCode == 101) && (resultCode == RESULT_OK)) {
            if (data != null) {
                String scanResult = data.getStringExtra("result");

                settingInfo.setUsername(scanResult);
            }
        }
    }

    /**
     * Copies sizes into SettingInfo crosswise: width gets GlobalParams.serverReceiveH and height
     * gets serverReceiveW; screen width gets the window height and screen height gets the window
     * width. The auto-config branch differs only in also fixing the colour to 16. onServerOK later
     * passes width, height and colour to RDPConnection.initWindow.
     */
    private void initWindowWidthHeight() {
        getWindow().getDecorView();
        DisplayUtils.getWindowWidth(LoginActivity.this);
        DisplayUtils.getWindowHeight(LoginActivity.this);

        if (settingInfo.isAutoConfig()) {
            settingInfo.setWidth((int) GlobalParams.serverReceiveH);
            settingInfo.setHeight((int) GlobalParams.serverReceiveW);
            settingInfo.setScreenWidth(DisplayUtils.getWindowHeight(LoginActivity.this));

            settingInfo.setScreenHeight(DisplayUtils.getWindowWidth(LoginActivity.this));
            settingInfo.setColor(16);
            LogUtil.i(TAG, "fantacy|1, width:" + settingInfo.getWidth() + ", height:" + settingInfo.getHeight()
                    + ", screenwidth:" + settingInfo.getScreenWidth() + ", screenheight:"
                    + settingInfo.getScreenHeight());
        } else {
            settingInfo.setWidth((int) GlobalParams.serverReceiveH);
            settingInfo.setHeight((int) GlobalParams.serverReceiveW);
            settingInfo.setScreenWidth(DisplayUtils.getWindowHeight(LoginActivity.this));

            settingInfo.setScreenHeight(DisplayUtils.getWindowWidth(LoginActivity.this));
            LogUtil.i(TAG, "fantacy|2, width:" + settingInfo.getWidth() + ", height:" + settingInfo.getHeight()
                    + ", screenwidth:" + settingInfo.getScreenWidth() + ", screenheight:"
                    + settingInfo.getScreenHeight());
        }
    }

    /**
     * NewVerifyCallback hook: starts MainloopService, then opens the remote window with the size
     * and colour stored on the last tap.
     */
    @Override
    public void onServerOK() {
        mainloopIntent = new Intent(this, MainloopService.class);
        startService(mainloopIntent);
        Log.v("initWindow", "fantacy|w: " + settingInfo.getWidth() + ", h:" + settingInfo.getHeight()
                + ", c:" + settingInfo.getColor());
        RDPConnection.initWindow(settingInfo.getWidth(), settingInfo.getHeight(),
                settingInfo.getColor());
    }

    @Override
    public void onVerifyLoginSuccess() {
    }

    @Override
    public void onVerifyAppListGotten() {
    }

    @Override
    public void onIconSaved() {
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        Log.w("JNIMsg---Login", "destroy");
        super.onDestroy();
        System.gc();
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

        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        // Scans the running processes, skipping null entries and null names, and asks
        // ActivityManager to kill background processes whose name equals the app package.
        List<ActivityManager.RunningAppProcessInfo> plist = am.getRunningAppProcesses();

        if (plist != null) {
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : plist) {
                if ((appProcessInfo == null) || (appProcessInfo.processName == null)) {
                    continue;
                }

                String pkgName = appProcessInfo.processName;

                if (pkgName.length() > 0) {
                    LogUtil.i(TAG, "pkgName = " + pkgName);

                    if (pkgName.equals("com.galsavo.remote")) {
                        am.killBackgroundProcesses(pkgName);
                    }
                }
            }
        }

        finish();
        super.onBackPressed();
    }

    /**
     * While an SMS code is awaited, back leaves the code entry layout instead of the screen. The
     * receiver is dropped if registered, the session is logged out, both App flags are cleared and
     * the key is consumed. Any other back press goes to onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        m_smsCodeRecv = App.getInstance().getSmsRecy();

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (m_smsCodeRecv)) {
            checkCode_viewgroupHide();
            m_smsRegistered = App.getInstance().getSmsRegistered();

            if (m_smsRegistered) {
                unregisterReceiver(m_smsRcy);
            }

            if (m_smsCodeRecv) {
                try {
                    NewVerifyServer.getInstance().logOut();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            App.getInstance().setSmsRecy(false);
            App.getInstance().setSmsRegistered(false);
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each back key-down first opens the home screen, then dispatches as usual, so onKeyDown still
     * receives the key.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(Intent.ACTION_MAIN);

            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        }

        return super.dispatchKeyEvent(event);
    }

    private void checkIPFmt() {
        String ip = settingInfo.getServer();

        if ((ip == null) || (ip.equals(""))) {
            Toast.makeText(getApplicationContext(), "IP地址为空，请输入IP地址！", Toast.LENGTH_SHORT).show();
            GlobalParams.LoginInfoLegal = GlobalParams.LoginInfoLegal | IP_FMT_ERROR;
            return;
        }

        String[] s1 = ip.trim().split("[.]");

        // A name without any dot, such as 'localhost', is rejected here.
        if (s1.length < 2) {
            Toast.makeText(getApplicationContext(), "IP内有非法字符，请重新输入！", Toast.LENGTH_SHORT).show();
            GlobalParams.LoginInfoLegal = GlobalParams.LoginInfoLegal | IP_FMT_ERROR;
            return;
        }

        byte[] c1 = s1[1].getBytes();
        byte[] c0 = s1[0].getBytes();
        boolean isNumeric = true;

        // Only the first two parts decide between numeric and host name: '10.0.x.1' counts as
        // numeric by this test and then fails the full character check below.
        for (byte c : c1) {
            if (((c >= '0') && (c <= '9')) || (c == '.')) {
                continue;
            }

            isNumeric = false;
        }

        for (byte c : c0) {
            if (((c >= '0') && (c <= '9')) || (c == '.')) {
                continue;
            }

            isNumeric = false;
        }

        // a host name skips the numeric address checks
        if (!isNumeric) {
            return;
        }

        // any character other than digits and dots is illegal
        byte[] charactors = ip.getBytes();

        for (byte charactor : charactors) {
            if (((charactor >= '0') && (charactor <= '9')) || (charactor == '.')) {
                continue;
            }

            Toast.makeText(getApplicationContext(), "IP内有非法字符，请重新输入！", Toast.LENGTH_SHORT).show();
            GlobalParams.LoginInfoLegal = GlobalParams.LoginInfoLegal | IP_FMT_ERROR;
            return;
        }

        // only the form a.b.c.d is accepted
        String[] div = ip.trim().split("[.]");
        boolean isLegal = true;

        // An inner empty part, as in '1..2.3', or a part longer than 3 digits fails.
        for (String part : div) {
            if ((part.length() > 3) || (part.length() == 0)) {
                isLegal = false;
            }
        }

        if ((div.length != 4) || (isLegal == false)) {
            Toast.makeText(getApplicationContext(), "IP格式有误，请重新输入！", Toast.LENGTH_SHORT).show();
            GlobalParams.LoginInfoLegal = GlobalParams.LoginInfoLegal | IP_FMT_ERROR;
            return;
        }

        // Each part is at most 3 digits here, so parseInt cannot overflow.
        int a = Integer.parseInt(div[0]);

        if ((a <= 0) || (a >= 223) || (a == 127)) {
            Toast.makeText(getApplicationContext(), "IP格式有误，请重新输入！", Toast.LENGTH_SHORT).show();
            GlobalParams.LoginInfoLegal = GlobalParams.LoginInfoLegal | IP_FMT_ERROR;
            return;
        }

        a = Integer.parseInt(div[1]);

        if ((a < 0) || (a > 255)) {
            Toast.makeText(getApplicationContext(), "IP格式有误，请重新输入！", Toast.LENGTH_SHORT).show();
            GlobalParams.LoginInfoLegal = GlobalParams.LoginInfoLegal | IP_FMT_ERROR;
            return;
        }

        a = Integer.parseInt(div[2]);

        if ((a < 0) || (a > 255)) {
            Toast.makeText(getApplicationContext(), "IP格式有误，请重新输入！", Toast.LENGTH_SHORT).show();
            GlobalParams.LoginInfoLegal = GlobalParams.LoginInfoLegal | IP_FMT_ERROR;
            return;
        }

        a = Integer.parseInt(div[3]);

        if ((a < 0) || (a > 255)) {
            Toast.makeText(getApplicationContext(), "IP格式有误，请重新输入！", Toast.LENGTH_SHORT).show();
            GlobalParams.LoginInfoLegal = GlobalParams.LoginInfoLegal | IP_FMT_ERROR;
        }
    }

    private void checkPortFmt() {
    }

    /**
     * Length is counted on the untrimmed text: 1 to 64 characters pass.
     */
    private void checkUserFmt() {
        String username = usernameText.getText().toString();

        if ((username.toCharArray().length > 64) || (username.toCharArray().length < 1)) {
            Toast.makeText(this, "用户名长度有误，请重新输入！", Toast.LENGTH_SHORT).show();
            GlobalParams.LoginInfoLegal = GlobalParams.LoginInfoLegal | USER_FMT_ERROR;
            return;
        }
    }

    /**
     * Length is counted on the untrimmed text: 1 to 40 characters pass.
     */
    private void checkPswFmt() {
        String password = passwordText.getText().toString();

        if ((password.toCharArray().length > 40) || (password.toCharArray().length < 1)) {
            Toast.makeText(this, "密码长度输入有误，请重新输入！", Toast.LENGTH_SHORT).show();
            GlobalParams.LoginInfoLegal = GlobalParams.LoginInfoLegal | PSW_FMT_ERROR;
            return;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Like showDialog, but kept in m_hintsDialog; the button and touch-outside behaviour stay as
     * LoginProgressDialog sets them.
     */
    private void showHintsDialog(String hint) {
        m_hintsDialog = LoginProgressDialog.getDialog(this, R.style.LoginProgressDialog);
        m_hintsDialog.setMessage(hint);
        setDialogSize(m_hintsDialog, 0.33, 0.58);
        m_hintsDialog.show();
    }

    /**
     * Builds the progress dialog used by most login steps. Its button is hidden, touches outside
     * do not close it, it is sized to 33% of display height and 58% of width, and its cancel
     * button only dismisses it. Callers that need the user to close it call showButton afterwards.
     */
    private void showDialog(String hint) {
        progressDialog = LoginProgressDialog.getDialog(this, R.style.LoginProgressDialog);
        progressDialog.hideButton();
        progressDialog.setMessage(hint);
        progressDialog.setCanceledOnTouchOutside(false);
        setDialogSize(progressDialog, 0.33, 0.58);

        Button cancelBtn = (Button) progressDialog.findViewById(R.id.canel_login_btn);

        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.dismiss();
            }
        });
        progressDialog.show();
    }

    /**
     * Counts 10 seconds on a worker thread, posting the seconds left once per second while m_limit
     * holds, then posts REQUEST_LIMIT_END. Clearing m_limit ends the wait at the next check.
     * Posting through m_handler keeps the view changes on the UI thread.
     */
    public void watchRequestCode() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                int time = 10;

                while (m_limit && (time > 0)) {
                    Message m = m_handler.obtainMessage(REQUEST_LIMIT_TIME, time, 0);

                    m_handler.sendMessage(m);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    --time;
                }

                Message msg = m_handler.obtainMessage(REQUEST_LIMIT_END);

                m_handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Shows the SMS code dialog and starts its 60-second resend countdown. The dialog is built
     * once and reused, so later calls only reshow it, disable the button and post a new tick. OK
     * compares the typed code with VerifyParams.smscode locally before logging in. Resend logs out
     * and starts a new login without a progress dialog.
     */
    private void showMessageDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (messageDialog == null) {
            messageDialog = new Dialog(this, R.style.LoginProgressDialog);

            View view = LayoutInflater.from(this).inflate(R.layout.login_dialog_sms, null);

            btnCode = (Button) view.findViewById(R.id.btn_sms_again);
            final EditText etSms = (EditText) view.findViewById(R.id.et_sms);

            etSms.requestFocus();

            Button btnSMSOk = (Button) view.findViewById(R.id.btn_sms_ok);
            Button btnSMSCancel = (Button) view.findViewById(R.id.btn_sms_cancel);

            btnSMSOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A match stops the countdown and logs in with the saved credentials under the
                    // progress dialog.
                    if (etSms.getText().toString().trim().equals(VerifyParams.smscode)) {
                        removeSmsTimer();
                        messageDialog.dismiss();
                        progressDialog.setMessage("加载中ppp...");
                        progressDialog.show();

                        try {
                            NewVerifyServer.getInstance().login(settingInfo.getUsername(), settingInfo.getPassword(),
                                    ConnConstantValue.APP_LIST_BEAN_CLASS, m_handler);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, "验证码错误！", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            btnSMSCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeSmsTimer();
                    messageDialog.dismiss();
                }
            });
            disableSMSCode();

            btnCode.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        NewVerifyServer.getInstance().logOut();
                        startLogin(false, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            messageDialog.setCancelable(false);
            messageDialog.show();
            messageDialog.setContentView(view);
            m_handler.sendMessageDelayed(m_handler.obtainMessage(REQUEST_SMS_CODE_TIMER, 59), 1000);
        } else {
            if (!messageDialog.isShowing()) {
                messageDialog.show();
            }
            disableSMSCode();
            m_handler.sendMessageDelayed(m_handler.obtainMessage(REQUEST_SMS_CODE_TIMER, 59), 1000);
        }
    }

    /**
     * Shows 60 and disables the button; the first tick then shows 59.
     */
    private void disableSMSCode() {
        btnCode.setEnabled(false);
        btnCode.setText(String.format("重新获取(%s)", 60));
    }

    private void enableSMSCode() {
        btnCode.setEnabled(true);
        btnCode.setText("获取验证码");
    }

    /**
     * Removes queued countdown ticks so the button stops counting.
     */
    private void removeSmsTimer() {
        m_handler.removeMessages(REQUEST_SMS_CODE_TIMER);
    }

    /**
     * Returns to the SMS-request layout without animation.
     */
    public void checkCode_viewgroupHide() {
        switchLayout(R.layout.login_sms_r, false, false, false);
    }

    /**
     * Second half of a layout turn, posted to logon_bg so it runs after the first half ends. It
     * shows the incoming container and turns it from 90 degrees (isLeft) or -90 degrees back to 0
     * in 400 ms around the centre of logon_bg.
     */
    class NextAnimation implements Runnable {
        View view;
        boolean isLeft;

        public NextAnimation(View view, boolean isLeft) {
            this.view = view;
            this.isLeft = isLeft;
        }

        @Override
        public void run() {
            Animation animation = null;

            if (isLeft) {
                animation = new Rotate3dAnimation(90, 0, logon_bg.getWidth() / 2, logon_bg.getHeight() / 2, 0, false);
            } else {
                animation = new Rotate3dAnimation(-90, 0, logon_bg.getWidth() / 2, logon_bg.getHeight() / 2, 0, false);
            }

            animation.setDuration(400);
            animation.setInterpolator(new DecelerateInterpolator());

            view.setVisibility(View.VISIBLE);
            view.startAnimation(animation);
        }
    }

    /**
     * Attached to the outgoing turn. When that turn ends, it queues the incoming turn: from 90
     * degrees for the SMS-request layout, -90 for the others. It then records the new layout id
     * and removes the old container, making the new one current.
     */
    class AnimationInListener implements AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mNextLayoutID == R.layout.login_sms_r) {
                logon_bg.post(new NextAnimation(mContainer_next, true));
            } else {
                logon_bg.post(new NextAnimation(mContainer_next, false));
            }

            // mContainer_cur keeps the layout now shown
            mCurrentLayoutID = mNextLayoutID;
            mContainer_cur.setVisibility(View.GONE);
            logon_bg.removeView(mContainer_cur);
            mContainer_cur = mContainer_next;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
