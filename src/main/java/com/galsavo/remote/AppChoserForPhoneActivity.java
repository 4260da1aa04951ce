/*
 * Lists the server applications on a phone screen, as a scrolling list or as paged grid pages, and
 * opens a remote session for the one tapped. onCreate builds the views, applies the saved
 * background and view mode from preferences, and creates a Handler that turns gateway replies into
 * toasts. The settings dialogs (view mode, skin, password, feedback, about, logout) send their
 * requests through SocketConnHelper, passing this handler and a reply code. A tap on an app shows
 * a loading dialog and, depending on RDPConnection's state, starts MainActivity with the chosen
 * ServerApp, asks NewVerifyServer to reconnect, or polls the state every 500 ms on a worker
 * thread. The polling flag, mOrientation and mShowTab are shared across these paths.
 */
package com.galsavo.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.constans.Constans;
import com.galsavo.remote.global.GlobalParams;
import com.galsavo.remote.inputmethod.RemoteInputMethod;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.setting.adapter.GalleryAdapter;
import com.galsavo.remote.setting.view.MyDialog;
import com.galsavo.remote.setting.view.SettingDialog;
import com.galsavo.remote.taskbar.Taskbar;
import com.galsavo.remote.utils.LogUtil;
import com.galsavo.remote.utils.SendDataUtils;
import com.galsavo.remote.utils.StoreUtil;
import com.galsavo.remote.utils.ThreadUtils;
import com.galsavo.remote.utils.net.ConnConstantValue;
import com.galsavo.remote.utils.net.SocketConnHelper;
import com.galsavo.remote.utils.net.VerifyParams;
import com.galsavo.remote.verify.AppManager;
import com.galsavo.remote.verify.IconsManage;
import com.galsavo.remote.verify.NewVerifyServer;
import com.galsavo.remote.verify.VerifyServer;
import com.galsavo.remote.view.LoginProgressDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

/*
 * 手机应用选择窗口类
 */
public class AppChoserForPhoneActivity extends Activity implements Constans {

    protected static final String TAG = "AppChoserForPhoneActivity";
    public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
    /**
     * Apps loaded in onCreate from VerifyParams; both adapters and the item-click handler index it
     * by position, so every row position must be a valid index here.
     */
    private List<ServerApp> appList;
    /**
     * Theme thumbnails from GlobalParams, shown through galleryAdapter in the skin picker.
     */
    private List<Bitmap> galleryData;
    private Button backMainBtn;
    private Button skin_cancel;
    /**
     * Root layout whose background holds the chosen theme; readSharePf and the skin gallery's
     * click handler both set it.
     */
    private RelativeLayout root_rel;
    private RelativeLayout mTitleLayout;
    /**
     * Passed to each SocketConnHelper together with a reply code. handleMessage reads msg.obj as a
     * byte array for codes 6 to 8 and shows the disconnect dialog for code 3. It is created at the
     * end of onCreate, after initViews has run.
     */
    private Handler handler;
    private BaseAdapter themeAdapter;
    private BaseAdapter galleryAdapter;
    private LinearLayout skin_linear;
    private Gallery gallery_change_bg;
    private LinkedHashMap<String, ArrayList<ServerApp>> categoryMap;
    private ListView appListView;
    public static final int SERVER_CLOSE = 9;
    /**
     * Feedback chooser kept here by createDialog so that a successful admin submission can close
     * it together with its own form.
     */
    private Dialog feedBackDialog = null;
    /**
     * Shared between the item-click handler and its polling thread: each tap sets it true, and
     * reaching the closed state sets it false, which ends the thread's loop.
     */
    private boolean polling = true;
    /**
     * The three reply codes handed to SocketConnHelper and matched in handleMessage; they must
     * stay distinct from each other and from 3, the disconnect code.
     */
    private final int MODIFY_PSWD_OK = 6;
    private final int FEEDBACK_ADMIN_OK = 7;
    private final int FEEDBACK_MANUFACTURER_OK = 8;
    /**
     * Title bar height from its layout params; onCreate stores it in App as the bar height, and
     * initViews compares the two to decide whether to shrink or restore the bar.
     */
    private int mTitleLayout_h;
    /** The new password of the change in flight; it becomes the stored one when the gateway agrees. */
    private String mNewPswd;
    private int mTitleLayout_w;
    private boolean isReconnectOK = false;
    private SharedPreferences sharePreference = null;
    private TextView mAppShowHints;
    private ImageView mAppShowKind;
    /**
     * Pager adapter for the grid view, created the first time grid mode is shown and kept for
     * later switches.
     */
    private AppDataAdapter_new mAdapter_tab;
    private AppManager appMgr = null;
    /**
     * Paged grid view; null until grid mode is first shown.
     */
    private ViewFlow mAppGridView = null;
    private CircleFlowIndicator viewFlowIndic;
    /**
     * Set on the first list build and used by initShow only as a marker that the list adapter and
     * listener are already attached.
     */
    private List<ServerApp> mAppList;
    /**
     * Copy of appList handed to the grid adapter when the grid is built.
     */
    private ArrayList<ServerApp> mAppTab;
    private Context mContext = null;
    /**
     * Loaded from the "showKind" preference by readSharePf and flipped by the view-mode row in
     * settings.
     */
    private int mShowTab = 0;// 0:列表视图 1:九宫格视图
    /**
     * Taken from the configuration in onCreate and onConfigurationChanged; dialog sizes, title
     * height and grid page data all branch on it.
     */
    private int mOrientation = 0;// 1:竖屏 2:横屏
    private boolean mOrientationStop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) { // 创建应用选择列表窗口
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.applist_phone);
        initView();
        backGroundInit();
        root_rel = (RelativeLayout) findViewById(R.id.root_rel);
        readSharePf();
        // Compares the whole flag value with 10, not a single bit; when it matches, MainActivity
        // is started on top of this screen as well.
        if (getIntent().getFlags() == 10) {
            Intent backIntent = new Intent(AppChoserForPhoneActivity.this,
                    MainActivity.class);
            startActivity(backIntent);
        }
        // Read before initViews, whose title height and grid layout depend on it.
        mOrientation = getResources().getConfiguration().orientation;
        mTitleLayout = (RelativeLayout) findViewById(wendu.dsbridge.R.id.title);
        mTitleLayout_h = mTitleLayout.getLayoutParams().height;
        // Stores the layout's own height before initViews can change it, giving initViews a
        // reference height to shrink from in landscape and restore to in portrait.
        App.getInstance().setBarHeight(mTitleLayout_h);
        appList = VerifyParams
                .getAppList(ConnConstantValue.APP_LIST_BEAN_CLASS);
        // finish() does not return from onCreate, so initViews and the handler setup still run
        // with the empty list.
        if (appList.isEmpty())
            AppChoserForPhoneActivity.this.finish();
        initViews();
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Codes 6 to 8 each take byte 10 of the reply as the result, zero meaning success
                // and any other value failure, so the reply array must be at least 11 bytes long.
                switch (msg.what) {

                    case 3:
                        // Code 3 sends the user back to login through the non-cancelable
                        // disconnect dialog.
                        showDisconnectDialog();
                        break;
                    case MODIFY_PSWD_OK:
                        byte[] buff = (byte[]) msg.obj;
                        LogUtil.e("AdMIN:216", buff.length + "===" + buff[10]);
                        // Only on success does the pending mNewPswd replace the stored password,
                        // so the original-password check in initPswdView matches the gateway's
                        // password afterwards.
                        if (buff[10] == 0) {
                            SettingInfo.getInstance().setPassword(mNewPswd);
                            Toast.makeText(AppChoserForPhoneActivity.this,
                                    "密码修改成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AppChoserForPhoneActivity.this,
                                    "密码修改失败", Toast.LENGTH_SHORT).show();

                        }
                        break;
                    case FEEDBACK_ADMIN_OK:
                        byte[] buff1 = (byte[]) msg.obj;
                        Log.e("AdMIN:223", buff1.length + "===" + buff1[10]);
                        if (buff1[10] == 0) {
                            Toast.makeText(AppChoserForPhoneActivity.this,
                                    "反馈给管理员成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AppChoserForPhoneActivity.this,
                                    "反馈给管理员失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case FEEDBACK_MANUFACTURER_OK:
                        byte[] buff2 = (byte[]) msg.obj;
                        if (buff2[10] == 0) {
                            Toast.makeText(AppChoserForPhoneActivity.this,
                                    "成功反馈给厂商", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(AppChoserForPhoneActivity.this,
                                    "反馈给厂商失败", Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }

        };
    }

    /**
     * Applies the saved view mode, then sizes the title bar. In landscape the bar becomes three
     * quarters of its layout height when that height still equals the stored bar height or no
     * height is stored; integer division makes 90 px become 67 px. In portrait it is set back to
     * the stored height when the two differ. It runs again on each handled rotation, and always
     * hides the back-to-main button.
     */
    private void initViews() {
        mContext = this;
        initShow(mShowTab);
        mTitleLayout = (RelativeLayout) findViewById(wendu.dsbridge.R.id.title);
        mTitleLayout_h = mTitleLayout.getLayoutParams().height;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTitleLayout.getLayoutParams();
        // 横屏时标题栏高度缩为3/4，竖屏时恢复为保存的高度
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The equality test stops a second landscape pass from shrinking the bar again: after
            // 80 px became 60 px, the layout height 60 no longer equals the stored 80, so it is
            // left alone.
            if (mTitleLayout_h == App.getInstance().getBarHeight()
                    || App.getInstance().getBarHeight() == 0) {
                lp.height = mTitleLayout_h * 3 / 4;
            }
        } else {
            if (mTitleLayout_h != App.getInstance().getBarHeight())
                lp.height = App.getInstance().getBarHeight();
        }
        backMainBtn = (Button) findViewById(R.id.back_main);
        backMainBtn.setVisibility(View.GONE);
    }

    /**
     * Shows one of the two views and hides the other. Each view is built only the first time its
     * mode is chosen and afterwards just toggled in visibility, so the grid's data and its
     * landscape or portrait setting are fixed when it is built.
     */
    private void initShow(int kind) {// 0：列表显示 1：九宫格分页显示
        // 需要判断显示的是哪一种视图
        if (kind == 1) {// 九宫格视图
            if (mAppGridView == null || mAdapter_tab == null) {
                mAppGridView = (ViewFlow) findViewById(R.id.viewflow);
                viewFlowIndic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
                mAppGridView.setFlowIndicator(viewFlowIndic);
                mAppTab = new ArrayList<ServerApp>(appList);
                if (mAdapter_tab == null) {
                    mAdapter_tab = new AppDataAdapter_new(this);
                }
                // The adapter's first argument is 0 in landscape and 1 in portrait, chosen once
                // when the grid is built.
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    mAdapter_tab.setData(0, "", mAppTab);
                else
                    mAdapter_tab.setData(1, "", mAppTab);
                if (mAppGridView != null && mAdapter_tab != null)
                    mAppGridView.setAdapter(mAdapter_tab);
            }
            if (mAppGridView != null
                    && mAppGridView.getVisibility() == View.GONE) {
                mAppGridView.setVisibility(View.VISIBLE);
                viewFlowIndic.setVisibility(View.VISIBLE);
            }
            // The list is hidden only when the grid view exists, so a failed grid lookup leaves
            // the list on screen.
            if (appListView != null && appListView.getVisibility() == View.VISIBLE && mAppGridView != null) {
                appListView.setVisibility(View.GONE);
            }
        } else {// 列表视图
            // The assignment doubles as a built marker, so the adapter and click listener are
            // attached to the list once.
            if (mAppList == null) {
                mAppList = appList;
                appListView = (ListView) findViewById(R.id.app_listShow);
                if (appListView != null) {
                    appListView.setAdapter(new AppAdapter(this));
                    // itemClickListener is a field initialised when the activity object is
                    // constructed, so it already exists when this runs.
                    appListView.setOnItemClickListener(itemClickListener);
                }

            }
            if (appListView != null && appListView.getVisibility() == View.GONE) {
                appListView.setVisibility(View.VISIBLE);
            }
            if (mAppGridView != null
                    && mAppGridView.getVisibility() == View.VISIBLE && appListView != null) {
                mAppGridView.setVisibility(View.GONE);
                viewFlowIndic.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Only the settings label gets a click handler, which opens the settings dialog.
     */
    private void initView() { // 初始化界面
        TextView appcenter_tv = (TextView) findViewById(R.id.appcenter_tv);
        TextView enterpriselibrary_tv = (TextView) findViewById(R.id.enterpriselibrary_tv);
        TextView mycomputer_tv = (TextView) findViewById(R.id.mycomputer_tv);
        TextView cloud_tv = (TextView) findViewById(R.id.cloud_tv);

        TextView setting_tv = (TextView) findViewById(R.id.setting_tv);
        setting_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createSettingDialog();
            }
        });

    }


    /**
     * Sizes the dialog as a share of the screen: landscape 0.85 of the height and 0.55 of the
     * width, portrait 0.55 and 0.90.
     */
    private void createSettingDialog() { // 设置Dialog
        final Dialog myDialog = new SettingDialog(this, R.style.MyDialog);
        myDialog.setContentView(R.layout.setting_ui);
        initSettingView(myDialog);
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
            setDialogSize(myDialog, 0.85, 0.55);
        else
            setDialogSize(myDialog, 0.55, 0.90);
        myDialog.show();

    }

    /**
     * Shows the mode the switch would change to, not the current one: in list mode (0) it offers
     * the grid icon and hint, otherwise the list icon. It returns at once while mAppShowKind has
     * not been bound by the settings dialog.
     */
    private void initShowKind(int kind) {
        if (mAppShowKind == null)
            return;
        if (kind == 0) {
            mAppShowKind.setImageResource(R.drawable.tab_kind);
            getResources().getDrawable(R.drawable.tab_kind);
            mAppShowHints.setText("九宫格式显示");
        } else {
            mAppShowKind.setImageResource(R.drawable.list_kind);
            mAppShowHints.setText("列表方式显示");
        }

    }

    /**
     * Binds each row of the settings dialog. Most rows close the dialog before acting; the logout
     * row opens its confirmation first and then closes settings, and the update row leaves the
     * dialog open.
     */
    private void initSettingView(final Dialog d) {

        ImageView returnBtn = (ImageView) d.findViewById(R.id.setting_back);
        RelativeLayout skin_rel = (RelativeLayout) d
                .findViewById(R.id.setting_skin_rel);
        RelativeLayout moditypswd_rel = (RelativeLayout) d
                .findViewById(R.id.motifypswd_rel);
        RelativeLayout about_rel = (RelativeLayout) d
                .findViewById(R.id.setting_about_rel);
        RelativeLayout feedback_rel = (RelativeLayout) d
                .findViewById(R.id.setting_feedback_rel);
        RelativeLayout serviceHallRL = (RelativeLayout) d
                .findViewById(R.id.rl_setting_update);
        RelativeLayout switchRl = (RelativeLayout) d
                .findViewById(R.id.setting_showKind);
        mAppShowKind = (ImageView) switchRl.findViewById(R.id.showKind_tab);
        mAppShowHints = (TextView) switchRl.findViewById(R.id.showHints);
        initShowKind(mShowTab);
        switchRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                d.dismiss();
                SharedPreferences pref = StoreUtil.getInstance(AppChoserForPhoneActivity.this);
                SharedPreferences.Editor edit = pref.edit();
                // Reads the stored mode rather than mShowTab, flips it, shows the new view and
                // then saves it, so preference and screen agree after each tap; 0 becomes 1, 1
                // becomes 0, and any other stored value becomes 0.
                mShowTab = pref.getInt("showKind", 0);
                mShowTab = (mShowTab == 0) ? 1 : 0;
                initShow(mShowTab);
                edit.putInt("showKind", mShowTab);
                edit.commit();
                pref.getInt("showKind", 0);
            }
        });
        Button logoutBtn = (Button) d.findViewById(R.id.logout_btn);
        returnBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();

            }
        });
        skin_rel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();
                skin_linear.setVisibility(View.VISIBLE);
                gallery_change_bg.setAdapter(galleryAdapter);
                // Opens the gallery at position 103, which is 1030 / 10 in integer division.
                gallery_change_bg.setSelection(1030 / 10);
                gallery_change_bg
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {

                                // Stores the gallery position itself, not the theme index; the
                                // background then uses the position modulo themeImg.length, so
                                // position 103 with 10 themes would give theme 3.
                                StoreUtil.storeIndex(AppChoserForPhoneActivity.this, position);

                                new RelativeLayout.LayoutParams(330, 230);
                                root_rel.setBackgroundResource(themeImg[position
                                        % themeImg.length]);
                            }
                        });
            }
        });
        moditypswd_rel.setOnClickListener(new View.OnClickListener() {// 修改密码
            @Override
            public void onClick(View arg0) {
                d.dismiss();
                createDialog(R.layout.pswddialog);
            }
        });
        about_rel.setOnClickListener(new View.OnClickListener() { // 关于

            @Override
            public void onClick(View v) {
                d.dismiss();
                createDialog(R.layout.aboutdialog);

            }
        });
        feedback_rel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();
                createDialog(R.layout.feedbackdialog);

            }
        });

        // Handles only the up-to-date case, with a toast when GlobalParams.needUpdate is false;
        // when it is true the click has no visible effect.
        serviceHallRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!GlobalParams.needUpdate) {
                    Toast.makeText(AppChoserForPhoneActivity.this,
                            "当前版本是最新版本", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createLogoutAlertDialog();
                d.dismiss();
            }
        });
    }

    /**
     * Shows the dialog with the given layout, then binds its controls and sizes it by layout,
     * since findViewById on a dialog finds views only after setContentView. The help layout keeps
     * its default size. Only the feedback chooser is remembered, in feedBackDialog, so the admin
     * form can close it later.
     */
    private void createDialog(int which_layout) {
        final Dialog d = new MyDialog(this, R.style.MyDialog);
        d.setContentView(which_layout);
        d.show();
        switch (which_layout) {
            case R.layout.pswddialog:
                initPswdView(d, which_layout);
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    setDialogSize(d, 0.85, 0.55);
                else
                    setDialogSize(d, 0.55, 0.85);
                break;
            case R.layout.aboutdialog:
                initAboutView(d);
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    setDialogSize(d, 0.7, 0.65);
                else
                    setDialogSize(d, 0.55, 0.85);
                break;
            case R.layout.helpdialog:
                initHelpView(d);
                break;

            case R.layout.feedbackdialog:
                initFeedBackView(d, which_layout);
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    setDialogSize(d, 0.45, 0.55);
                else
                    setDialogSize(d, 0.45, 0.85);
                feedBackDialog = d;
                break;
            case R.layout.feedback_menufacturer:

                // The manufacturer form uses the same 0.6 height and 0.85 width share in both
                // orientations.
                initManufacturerView(d);
                setDialogSize(d, 0.6, 0.85);
                break;
            case R.layout.feedback_adm:
                initAdmView(d);
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    setDialogSize(d, 0.85, 0.5);
                else
                    setDialogSize(d, 0.5, 0.75);
                break;

            default:
                break;
        }
    }

    /**
     * A password change is sent only when all checks pass, in this order: the original and new
     * fields are not empty, the new password matches the confirmation, it differs from the
     * original, and the original matches the stored password. The dialog closes only when the
     * request is sent. The result comes back as MODIFY_PSWD_OK.
     */
    private void initPswdView(final Dialog d, int which_layout) {

        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(which_layout, null);
        Button pswd_cancel_btn = (Button) d.findViewById(R.id.pswd_cancel);
        final EditText ori_pswd_et = (EditText) d.findViewById(R.id.original_in_pswd);
        final EditText new_pswd_et = (EditText) d.findViewById(R.id.new_in_pswd);
        final EditText sure_pswd_et = (EditText) d.findViewById(R.id.sure_in_pswd);
        Button pswd_sure_btn = (Button) d.findViewById(R.id.sure_btn);
        pswd_sure_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String userName = SettingInfo.getInstance().getUsername();
                String userPswd = SettingInfo.getInstance().getPassword();
                // Lengths come from String.length, counting UTF-16 chars, and each is sent as an
                // Integer field ahead of its string.
                int ori_pswd_len = ori_pswd_et.getText().toString().length();
                String ori_pswd = ori_pswd_et.getText().toString();
                int new_pswd_len = new_pswd_et.getText().toString().length();
                String new_pswd = new_pswd_et.getText().toString();

                String sure_pswd = sure_pswd_et.getText().toString();

                // Only the original and new fields are tested for emptiness; an empty confirmation
                // simply fails the match test below.
                if (!ori_pswd.equals("") && !new_pswd.equals("")) {
                    if (!new_pswd.equals(sure_pswd)) {

                        Toast.makeText(getApplicationContext(),
                                "您两次输入的新密码不一致,请重新输入", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (ori_pswd.equals(new_pswd)) {

                            Toast.makeText(d.getContext(), "您未修改密码",
                                    Toast.LENGTH_LONG).show();
                        } else if (!ori_pswd.equals(userPswd)) {

                            Toast.makeText(d.getContext(), "您输入的原密码错误",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The request holds, in order, user name length and name, original
                            // password length and password, then new password length and password,
                            // each Integer length before its String, packed under code 270.
                            List<String[]> list = new ArrayList<String[]>();
                            list.add(SendDataUtils.pacString("Integer", String
                                    .format("%d", userName.length())));
                            list.add(SendDataUtils
                                    .pacString("String", userName));
                            list.add(SendDataUtils.pacString("Integer", String
                                    .format("%d", ori_pswd_len)));
                            list.add(SendDataUtils.pacString("String", ori_pswd));
                            list.add(SendDataUtils.pacString("Integer", String
                                    .format("%d", new_pswd_len)));
                            list.add(SendDataUtils.pacString("String", new_pswd));
                            byte[] data = SendDataUtils.ParseSendData(list,
                                    (short) 270);
                            // Saved before the request starts, since the reply can reach the
                            // handler at any time after it.
                            mNewPswd = new_pswd;
                            new SocketConnHelper(data, handler, MODIFY_PSWD_OK);
                            d.dismiss();
                        }
                    }
                } else {
                    Toast.makeText(AppChoserForPhoneActivity.this, "请输入密码", Toast.LENGTH_LONG).show();
                }
            }

        });

        pswd_cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();

            }
        });
    }

    /**
     * Fills the three text lines from MainActivity.mCopyright, which picks one of three fixed
     * texts for the values 0, 1 and 2; any other value keeps the layout's own text.
     */
    private void initAboutView(final Dialog d) {
        Button about_cancel_btn = (Button) d.findViewById(R.id.about_cancel);
        TextView tv1 = (TextView) d.findViewById(R.id.tv1);
        TextView tv2 = (TextView) d.findViewById(R.id.tv2);
        TextView tv3 = (TextView) d.findViewById(R.id.tv3);
        if (MainActivity.mCopyright == 0) {
            tv1.setText("关于示例智慧登录");
            tv2.setText("版本:20180319 V6.0 for Android");
            tv3.setText("版权所有:(C)2018-2021Acmesoft");
        } else if (1 == MainActivity.mCopyright) {
            tv1.setText("关于移动云");
            tv2.setText("版本:20170516 V3.1 for Android");
            tv3.setText("版权所有:(C)2017-2020Northwind");
        } else if (2 == MainActivity.mCopyright) {
            tv1.setText("关于ContosoApp");
            tv2.setText("版本:20170516 V3.1 for Android");
            tv3.setText("版权所有:(C)2017-2020Contoso");
        }
        about_cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();

            }
        });
    }

    private void initHelpView(final Dialog d) {
        Button help_cancel_btn = (Button) d.findViewById(R.id.help_cancel);
        help_cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
    }

    /**
     * Offers two feedback targets: the admin button opens its form and closes this chooser at
     * once, while the manufacturer button leaves the chooser open beneath its form.
     */
    private void initFeedBackView(final Dialog d, int which_layout) {
        Button admin_btn = (Button) d.findViewById(R.id.feedback_anim_btn);
        Button manufacturer_btn = (Button) d.findViewById(R.id.feedback_menufacturer_btn);
        Button feedback_cancel = (Button) d.findViewById(R.id.feedback_cancel);
        SettingInfo.getInstance().getUsername();
        feedback_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();

            }
        });
        admin_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                createDialog(R.layout.feedback_adm);
                d.dismiss();
            }
        });

        manufacturer_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                createDialog(R.layout.feedback_menufacturer);

            }
        });
    }

    /**
     * Sends feedback to the administrator once title and content are both non-empty, then closes
     * the form and the chooser stored in feedBackDialog.
     */
    private void initAdmView(final Dialog dlog) {
        Button cancel_btn = (Button) dlog.findViewById(R.id.adm_cancel);
        final EditText title_et = (EditText) dlog.findViewById(R.id.in_title_et);
        final EditText content_et = (EditText) dlog.findViewById(R.id.in_content_et);
        Button submit_btn = (Button) dlog.findViewById(R.id.adm_submit_btn);

        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlog.dismiss();

            }
        });

        submit_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String userName = SettingInfo.getInstance().getUsername();
                int namelen = userName.length();

                String title = title_et.getText().toString();
                int title_len = title.length();

                String content = content_et.getText().toString();
                int content_len = content.length();

                if (!title.equals("") && !content.equals("")) {
                    Log.e("614", "userName=" + userName + ",namelen="
                            + namelen + ",titile=" + title + ",title——len"
                            + title_len + ",context=" + content
                            + ",contextlen=" + content_len);
                    // Fields go out in this order: a Byte 2, then name, title and content, each as
                    // an Integer length followed by its String, under code 235; a title "Hi" is
                    // sent as Integer 2 then String "Hi".
                    List<String[]> list = new ArrayList<String[]>();
                    list.add(SendDataUtils.pacString("Byte", String.format("%d", 2)));
                    list.add(SendDataUtils.pacString("Integer", String
                            .format("%d", namelen)));
                    list.add(SendDataUtils.pacString("String", userName));
                    list.add(SendDataUtils.pacString("Integer", String
                            .format("%d", title_len)));
                    list.add(SendDataUtils.pacString("String", title));
                    list.add(SendDataUtils.pacString("Integer", String
                            .format("%d", content_len)));
                    list.add(SendDataUtils.pacString("String", content));
                    byte[] data = SendDataUtils.ParseSendData(list, (short) 235);
                    new SocketConnHelper(data, handler, FEEDBACK_ADMIN_OK);
                    dlog.dismiss();
                    feedBackDialog.dismiss();
                } else {
                    Toast.makeText(AppChoserForPhoneActivity.this, "反馈的标题或内容不能为空", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The user name is read once, when the form is built. This form stays open after submitting.
     * Its result is shown as a toast through FEEDBACK_MANUFACTURER_OK.
     */
    private void initManufacturerView(final Dialog d) {
        final String userNm = SettingInfo.getInstance().getUsername();
        Button cancel_btn = (Button) d.findViewById(R.id.menufacturer_cancel);
        final TextView menuf_title_tv = (TextView) d.findViewById(R.id.menufacturee_title_et);
        final EditText menuf_content_et = (EditText) d.findViewById(R.id.menufacturer_content_et);
        Button submit_btn = (Button) d.findViewById(R.id.menufacturer_submit_btn);
        submit_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String menuf_title = menuf_title_tv.getText().toString();
                String menuf_content = menuf_content_et.getText().toString();
                // Both title and content must be non-empty; since the form stays up, each further
                // tap sends the same feedback again.
                if (!menuf_title.equals("") && !menuf_content.equals("")) {
                    List<String[]> dataList = new ArrayList<String[]>();
                    // Same field layout and code as the admin form, except the leading Byte is 1
                    // instead of 2.
                    dataList.add(SendDataUtils.pacString("Byte", String.format("%d", 1)));
                    dataList.add(SendDataUtils.pacString("Integer", String.format("%d", userNm.length())));
                    dataList.add(SendDataUtils.pacString("String", userNm));
                    dataList.add(SendDataUtils.pacString("Integer", String.format("%d", menuf_title.length())));
                    dataList.add(SendDataUtils.pacString("String", menuf_title));
                    dataList.add(SendDataUtils.pacString("Integer", String.format("%d", menuf_content.length())));
                    dataList.add(SendDataUtils.pacString("String", menuf_content));
                    byte[] data = SendDataUtils.ParseSendData(dataList, (short) 235);
                    new SocketConnHelper(data, handler, FEEDBACK_MANUFACTURER_OK);
                } else {
                    Toast.makeText(AppChoserForPhoneActivity.this, "反馈的标题或内容不能为空", Toast.LENGTH_LONG).show();
                }
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });

    }


    /**
     * Handles a tap on an app. It shows a loading dialog, then acts on RDPConnection's state:
     * channels ready starts MainActivity at once with the tapped ServerApp and returns; closed
     * dismisses the dialog and asks NewVerifyServer to reconnect; any other state leaves the
     * dialog up. For every state except channels ready, a polling thread is then started.
     */
    private AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                // Held on the listener rather than per tap, so a later tap replaces the intent and
                // state that an earlier tap's thread still reads.
                private Intent intent;
                private int RDPState;

                public void onItemClick(AdapterView<?> parent, View view, final int position,
                                        long id) {
                    LogUtil.e("RDP::STATE", RDPConnection.getInstance().getState() + ":::adapter");
                    polling = true;
                    intent = new Intent(AppChoserForPhoneActivity.this, MainActivity.class);
                    RDPState = RDPConnection.getInstance().getState();
                    final Dialog pd = new SettingDialog(AppChoserForPhoneActivity.this, R.style.MyDialog);

                    pd.setContentView(R.layout.loadingprogressdialog);
                    // Sized to 0.13 of the screen height and 0.55 of its width.
                    setDialogSize(pd, 0.13, 0.55);

                    pd.setCanceledOnTouchOutside(false);
                    // Back can cancel the loading dialog, but cancelling leaves polling untouched,
                    // so the thread keeps checking until the state is closed or channels are
                    // ready.
                    pd.setCancelable(true);
                    pd.show();

                    // 状态3：已登录服务器，状态4：登录信息校验通过需重连
                    if (RDPConnection.getInstance().getState() == RDPConnection.STATUS_CHANNELS_OK
                            || RDPConnection.getInstance().getState() == RDPConnection.STATUS_CLOSE) {

                        if (RDPConnection.getInstance().getState() == RDPConnection.STATUS_CHANNELS_OK) {
                            if (pd.isShowing())
                                pd.dismiss();
                            intent.putExtra("ServerApp", (Serializable) appList.get(position));
                            startActivity(intent);
                            AppChoserForPhoneActivity.this.overridePendingTransition(R.anim.in_fade, R.anim.normal);
                            return;
                        } else if (RDPConnection.getInstance().getState() == RDPConnection.STATUS_CLOSE) {
                            if (pd.isShowing())
                                pd.dismiss();
                            try {
                                ServerApp app = appList.get(position);
                                // reConnect gets the activity, the tapped app and false; an
                                // exception is only printed, and polling is then cleared so the
                                // thread started below leaves its loop at once.
                                NewVerifyServer.getInstance().reConnect(AppChoserForPhoneActivity.this, app, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            polling = false;
                        }
                    } else {
                        pd.show();
                    }


                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // The loop ends only when polling turns false or state 3 is reached.
                                // After the state 4 branch above sets polling to false, this thread
                                // exits at once.
                                while (polling) {
                                    RDPState = RDPConnection.getInstance().getState();
                                    // The state read before the sleep is the one tested, so a
                                    // change during the 500 ms pause is acted on in the next pass.
                                    Thread.sleep(500);
                                    LogUtil.e("itemclick:140", RDPState + ":::");
                                    if (RDPState == RDPConnection.STATUS_CHANNELS_OK) {
                                        if (pd.isShowing())
                                            pd.dismiss();
                                        // This launch adds the ServerApp extra to the listener's
                                        // intent and uses no fade transition, unlike the immediate
                                        // launch in the click handler.
                                        intent.putExtra("ServerApp", (Serializable) appList.get(position));
                                        startActivity(intent);
                                        return;
                                    } else if (RDPConnection.getInstance().getState() == RDPConnection.STATUS_CLOSE) {
                                        if (pd.isShowing())
                                            pd.dismiss();
                                        // The closed state ends the loop without a reconnect; only
                                        // the click handler itself asks for one.
                                        polling = false;
                                    }

                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            };

    /**
     * Reads appList directly for its count and rows, so the list shows the same order the click
     * handler uses for position lookups.
     */
    private class AppAdapter extends BaseAdapter { // 应用列表适配器
        private LayoutInflater inflater;

        public AppAdapter(Activity context) {
            inflater = context.getLayoutInflater();
        }

        @Override
        public int getCount() {

            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return appList.get(position);
        }

        class ViewHolder {
            private ImageView appIcon;
            private TextView appName;
        }

        /*
         * 每个item显示对应应用的图标和名称。点击后取出position位置的serverApp，
         * 作为参数传递给MainActivity，实现跳转间的传值。
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView; // 可复用的列表项
            ViewHolder holder; // 列表项控件缓存
            Drawable d;
            if (v == null) { // 没有可复用的列表项时新建
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.applist_phone_item, null);
                holder.appIcon = (ImageView) v.findViewById(R.id.app_icon);
                holder.appName = (TextView) v.findViewById(R.id.app_name);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            // Loads the icon from the app's private files: IconsManage gives a file name for the
            // server icon path, and getFileStreamPath makes it a full path.
            // Drawable.createFromPath returns null when the file cannot be read, which leaves the
            // row with no background.
            d = Drawable.createFromPath(App.getInstance().getFileStreamPath(
                    IconsManage.getInstance().getName(
                            appList.get(position).getIconPath())).getAbsolutePath());
            holder.appIcon.setBackgroundDrawable(d);
            holder.appName.setText(appList.get(position).getAppName());
            // 设置list项中appIcon为本地保存的应用图标文件
            // 设置list项中appName的文字为position位置应用的名称
            return v;
        }

    }

    /**
     * 设置对话框大小
     *
     * @param d:要调整的dialog
     * @param proportionH：要占屏幕的比例。0.1代表1/10
     *
     * @param proportionW：要占屏幕的比例。0.1代表1/10
     */
    private void setDialogSize(Dialog d, double proportionH,
                               double proportionW) {
        // Sizes from the default display's full pixel size, truncating toward zero; a 1920 by 1080
        // portrait screen with 0.55 and 0.90 gives a dialog 1056 high and 972 wide.
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = d.getWindow().getAttributes();
        lp.height = (int) (display.getHeight() * proportionH);
        lp.width = (int) (display.getWidth() * proportionW);
        d.getWindow().setAttributes(lp);
    }

    /**
     * Cannot be dismissed without confirming; confirming clears the connection state, taskbar,
     * input method and verification, disconnects natively, and returns to the login screen.
     */
    private void showDisconnectDialog() {
        new AlertDialog.Builder(this)
                .setMessage("由于您长时间没有任何操作，服务器断开连接，请重新登录服务器2")
                .setPositiveButton("确认",
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RDPConnection.cleanState();
                                Taskbar.getTaskbarInstance().cleanTask();
                                RemoteInputMethod.getInstance()
                                        .cleanInputMethod();
                                VerifyServer.clean();
                                RDPConnection.getInstance().setVerify_ok(false);
                                RDPConnection.native_Disconnect();
                                gotoLogonActivity();
                            }
                        }).setCancelable(false).show();
    }

    @SuppressLint("NewApi")
    private void backGroundInit() {
        skin_linear = (LinearLayout) findViewById(R.id.skin_linear);
        gallery_change_bg = (Gallery) findViewById(R.id.gallery_change_bg);
        skin_cancel = (Button) findViewById(R.id.skin_cancel);
        galleryData = GlobalParams.getGalleryData(AppChoserForPhoneActivity.this);
        galleryAdapter = new GalleryAdapter(AppChoserForPhoneActivity.this, galleryData);
    }

    @SuppressLint("NewApi")
    private void readSharePf() {
        sharePreference = StoreUtil.getInstance(this);
        int selectIndex = sharePreference.getInt("selectIndex", -1);
        if (selectIndex != -1) {
            root_rel.setBackgroundResource(themeImg[selectIndex % themeImg.length]);
        } else {
            root_rel.setBackgroundResource(R.drawable.public_bg_image_0);
        }
        mShowTab = sharePreference.getInt("showKind", 0);
    }

    private void gotoLogonActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing LoginActivity in the
        // task instead of stacking another login screen on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() { // 当点击返回键时触发
        createLogoutAlertDialog();
    }

    /**
     * Dispatches clicks by view id; its public method taking a View is the form that XML onClick
     * attributes require.
     */
    public void performOnClick(View v) {
        switch (v.getId()) {
            case R.id.back_main: { // 返回
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.logout: // 注销
                logout();
                break;
            case R.id.help_applist:
                startActivity(new Intent(this, HelpListActivity.class));
                break;
            case R.id.skin_cancel:
                skin_linear.setVisibility(View.GONE);
            default:
                break;
        }
    }

    /**
     * Asks to exit. Confirming shows a small logoff dialog and hands two steps to ThreadUtils:
     * runOnSubThread sets MainActivity.mToExit to 1, calls RDPConnection.logoff, and waits up to
     * six 500 ms pauses (3 s) for mToExit to become 2; runOnMainThread closes the dialog, finishes
     * this activity and ends the process with System.exit(0).
     */
    private void createLogoutAlertDialog() {
        final Dialog logoutDialog = new LoginProgressDialog(this, R.style.MyDialog);
        logoutDialog.show();
        // The content is set after show(), so the buttons are looked up only once the layout is in
        // place.
        logoutDialog.setContentView(R.layout.exit_dialog);
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
            setDialogSize(logoutDialog, 0.6, 0.35);
        else
            setDialogSize(logoutDialog, 0.35, 0.6);

        Button sure_btn = (Button) logoutDialog.findViewById(R.id.sure_btn);
        Button cancel_btn = (Button) logoutDialog.findViewById(R.id.cancel_btn);
        sure_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final Dialog logoffDialog = new MyDialog(AppChoserForPhoneActivity.this, R.style.MyDialog);
                logoffDialog.setContentView(R.layout.logoff_dialog);
                setDialogSize(logoffDialog, 0.2, 0.4);
                logoutDialog.dismiss();
                logoffDialog.show();

                ThreadUtils.SingleSubToUIThread(AppChoserForPhoneActivity.this, new ThreadUtils.Callback() {

                    @Override
                    public void runOnSubThread() {
                        MainActivity.mToExit = 1;
                        RDPConnection.logoff();

                        // 最多等待3秒，直到注销完成
                        for (int i = 0; i < 6; i++) {
                            try {
                                // Returning early on 2 and running out of tries both end this
                                // method the same way, so the next step cannot tell which
                                // happened.
                                if (2 == MainActivity.mToExit) {
                                    LogUtil.e("exitwait", "exitwait|2 == MainActivity.mToExit, i:" + i + ".");
                                    return;
                                }

                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // An interrupt is only printed and uses up that try.
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void runOnMainThread() {
                        logoffDialog.dismiss();
                        AppChoserForPhoneActivity.this.finish();
                        System.exit(0);
                    }
                });
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                logoutDialog.dismiss();
            }
        });
    }

    /**
     * Confirming sends the logout through VerifyServer.Process(2), logs off the remote session and
     * finishes this activity, then waits on a new thread for the request thread before ending the
     * process.
     */
    private void logout() {
        new Intent(this, LoginActivity.class);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.logoff_title))
                .setMessage(R.string.logoff_msg)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel,
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }

                        })
                .setPositiveButton(R.string.confirm,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                VerifyServer verify = VerifyServer.getInstance();
                                SettingInfo setting = SettingInfo.getInstance();
                                verify.setLogoutInfo(setting.getServer(),
                                        setting.getPort(),
                                        setting.getUsername());
                                final Thread logoutRequest = verify.Process(2);
                                RDPConnection.logoff();
                                AppChoserForPhoneActivity.this.finish();
                                // 最多等待3秒，直到登出请求得到应答（或其连接关闭）
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // join(3000) returns as soon as the request thread
                                            // ends or after 3 s, whichever comes first;
                                            // System.exit(0) then runs in either case.
                                            logoutRequest.join(3000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        System.exit(0);
                                    }
                                }).start();
                            }

                        }).show();

    }

    /**
     * Reloads the user's settings by name before building the logout info, then sends the logout
     * request and logs off, without finishing this activity or ending the process.
     */
    private void createCloseDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("RDP连接失败,请退出后重新登录")
                .setPositiveButton("确定",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                VerifyServer verify = VerifyServer.getInstance();
                                SettingInfo setting = SettingInfo.getInstance();
                                setting.getUserInfoByNameFromSettings(setting
                                        .getUsername());
                                verify.setLogoutInfo(setting.getServer(),
                                        setting.getPort(),
                                        setting.getUsername());
                                verify.Process(2);
                                RDPConnection.logoff();
                            }
                        }).create();

        dialog.show();

    }

    /**
     * Sends only the user name, packed as a String20 field under code 268, with LOGOFF_USER as the
     * reply code given to the handler.
     */
    private void logoffUser() {
        List<String[]> list = new ArrayList<String[]>();
        list.add(SendDataUtils.pacString("String20", SettingInfo.getInstance()
                .getUsername()));
        byte[] data = SendDataUtils.ParseSendData(list, (short) 268);
        new SocketConnHelper(data, handler, LOGOFF_USER);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mOrientation = Configuration.ORIENTATION_PORTRAIT;
        }
        // readSharePf reloads mShowTab first, so initViews shows the saved mode after the
        // rotation.
        readSharePf();
        initViews();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("chooseForPhone", "onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v("chooseForPhone", "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("chooseForPhone", "onResume");
    }

    @Override
    protected void onPause() {
        Log.v("chooseForPhone", "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() { // Activity销毁回调

        Log.v("chooseForPhone", "onDestroy");
        super.onDestroy();
        // System.gc only requests a collection after teardown; it does not force one.
        System.gc();
        // Sets the fade used as this screen goes away, while the activity is being destroyed.
        AppChoserForPhoneActivity.this.overridePendingTransition(
                R.anim.out_fade, R.anim.normal);
    }

}
