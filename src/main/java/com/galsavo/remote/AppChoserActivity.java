/*
 * Presents the server's published apps grouped by category and lets the user launch one, log off
 * or open the about and help screens. On creation it reads the category map from AppManager, adds
 * one tab button per category to the scroll bar and gives the selected category's list to an
 * AppDataAdapter. The adapter pages that list into a ViewFlow with a circle indicator. While the
 * window has focus, the activity observes RDPConnection. When an update reports STATUS_CLOSE, it
 * posts DISCONNECT_DIALOG to its private handler, which shows a dialog that can't be dismissed,
 * clears the connection state and returns to LoginActivity. Log off, from the menu, the logout
 * button or back, always asks for confirmation first.
 */
package com.galsavo.remote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.ViewFlipper;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.constans.Constans;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.verify.AppManager;
import com.galsavo.remote.verify.IconsManage;
import com.galsavo.remote.view.AboutActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class AppChoserActivity extends FragmentActivity implements Observer,Constans {
	private static final String TAG = "AppChooserActivity";
	/**
	 * Static, so other classes can reach it without a reference to the activity. Each onCreate
	 * replaces it, so it points at the most recently created chooser.
	 */
	public static Handler appChoserHandler;
	public static final int DISCONNECT_DIALOG = 3;
	ViewFlipper viewFlipper;
	FrameLayout frameLayout;
	TabHost tabHost;
	private ViewFlow viewFlow = null;
	CircleFlowIndicator indic;
	ArrayList<Button> groupButton;
	ArrayList<LinearLayout> linearlayoutArray;
	LinearLayout groupscroll;
	private AppDataAdapter adapter = null;
	Resources res;
	LayoutInflater inflater;
	private Handler handler;
	
	
	AppManager appMgr;
	/**
	 * The key "" holds the default group. It is shown first and labelled with the default_group
	 * string.
	 */
	LinkedHashMap<String, ArrayList<ServerApp>> categoryMap;
	IconsManage iconMgr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choser);

		appMgr = AppManager.getInstance();
		iconMgr = IconsManage.getInstance();
		categoryMap = appMgr.getGroupMap();
		LoginActivity.CURRENTACTIVITY = "1";
		
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		adapter = new AppDataAdapter(this);
		// The default group is shown on start, and the loop below marks the button with the "" key
		// as selected to match.
		adapter.setData("", categoryMap.get(""));
		viewFlow.setAdapter(adapter);
		Log.v(TAG, "viewFlow count : "+viewFlow.getChildCount());
		
		indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);
		groupscroll = (LinearLayout)findViewById(R.id.groupscroll);
		groupButton = new ArrayList<Button>();
		res = getResources();
		inflater = getLayoutInflater();
		for (Map.Entry<String, ArrayList<ServerApp>> entry : categoryMap.entrySet()) {
			Button button = new Button(AppChoserActivity.this);
			// The tag carries the category key, and TabClickListener later looks up the list and
			// the selected state by this key.
			button.setTag(entry.getKey());
			button.setBackgroundResource(R.drawable.groupbutton);
			if (entry.getKey().equals("")) {
				button.setSelected(true);
			}
			button.setText(entry.getKey().equals("")? res.getString(R.string.default_group) : entry.getKey());
			button.setOnClickListener(new TabClickListener());
			groupscroll.addView(button);
			groupButton.add(button);
		}
		
		// update() posts here instead of showing the dialog itself, so the dialog is built on the
		// thread that created this handler, the one running onCreate.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case (DISCONNECT_DIALOG) :
					showDisconnectDialog();
					break;
				}

			}

		};//end of handler
		
		// Unlike the private handler, this one skips the dialog and clears the state and goes to
		// login at once. It is meant for messages sent from other classes.
		appChoserHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case (DISCONNECT_DIALOG):
					RDPConnection.cleanState();
					gotoLogonActivity();
				}
			}

		};
	}

	@Override
	protected void onRestart() {
		Log.v(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.v(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		Log.v(TAG, "onWindowFocusChanged" + hasFocus);
		// The observer is registered only while this window has focus, so disconnect updates are
		// ignored while another activity or one of this activity's dialogs is in front.
		if (hasFocus){
			RDPConnection.getInstance().addObserver(this);
		}else{
			RDPConnection.getInstance().deleteObserver(this);
		}
	}

	private void showDisconnectDialog(){
		// The dialog can't be cancelled, and its only button clears the connection state and
		// leaves for login, so the user can't stay on a dead session.
		new AlertDialog.Builder(this)
		.setMessage("由于您长时间没有任何操作，服务器断开连接，请重新登录服务器1") 
		.setPositiveButton("确认", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RDPConnection.cleanState();
				gotoLogonActivity();
			}
		} )
		.setCancelable(false)
		.show();
	}
	
	private void gotoLogonActivity() {
		Intent intent = new Intent(AppChoserActivity.this, LoginActivity.class);
		// CLEAR_TOP removes any activities above an existing LoginActivity in the task, and
		// finish() then also closes this chooser.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	public void performOnClick(View view) {
		switch (view.getId()) {
			case R.id.about :
				startActivity(new Intent(AppChoserActivity.this, AboutActivity.class));
				break;
			case R.id.help :
				startActivity(new Intent(AppChoserActivity.this, HelpListActivity.class));
				break;
			// This button is made visible by AppDataAdapter once an app has been launched, and it
			// returns to the running MainActivity.
			case R.id.back_to_main_activity :
				Intent intent = new Intent(AppChoserActivity.this, MainActivity.class);
				startActivity(intent);
				break;
			case R.id.logout :
				doLogoff();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the logout item does anything, but true is returned for every item, which marks the
		// selection as handled.
		if (item.getItemId() == R.id.logout) {
			doLogoff();
		}
		return true;
	}

	private void doLogoff() {
		// The intent is final so that the positive-button listener can use it. It is only started
		// after confirmation.
		final Intent intent = new Intent(this, LoginActivity.class);
		new AlertDialog.Builder(this).setTitle(
				this.getResources().getString(R.string.logoff_title)).setMessage(
				R.string.logoff_msg).setCancelable(false).setNegativeButton(
				R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The session is logged off and observers get state -1 before this screen
						// goes to login and finishes.
						RDPConnection.logoff();
						RDPConnection.notifyConnectState(-1);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}).show();
	}
	
	@Override
	public void onBackPressed() {
		doLogoff();
	}
	
	public Handler getHandler()
	{
		return handler;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// state 4: connection lost
		if(RDPConnection.getInstance().getState() == RDPConnection.STATUS_CLOSE){
			Message message = new Message();
			message.what =  DISCONNECT_DIALOG;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Flips the given ViewFlipper by the sign of the horizontal fling speed. A negative speed
	 * shows the next view sliding in from the right, a positive one shows the previous view, and
	 * zero does nothing. The fling is reported as consumed in every case.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private ViewFlipper viewFlipper;

		public GestureListener(ViewFlipper viewFlipper) {
			this.viewFlipper = viewFlipper;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.v(TAG, "onFling");
			Log.v(TAG, "velocityX : "+velocityX);
			Log.v(TAG, "velocityY : "+velocityY);
			if (velocityX < 0) {
				viewFlipper.setInAnimation(AppChoserActivity.this, R.anim.in_from_right);
				viewFlipper.setOutAnimation(AppChoserActivity.this,R.anim.out_to_left);
				viewFlipper.showNext();
			} else if (velocityX > 0) {
				viewFlipper.setInAnimation(AppChoserActivity.this, R.anim.in_from_left);
				viewFlipper.setOutAnimation(AppChoserActivity.this,R.anim.out_to_right);
				viewFlipper.showPrevious();
			}
			return true;
		}
	}
	
	class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Button tabButton = (Button)arg0;
			String tagName = tabButton.getTag().toString();
			ArrayList<ServerApp> appList = categoryMap.get(tabButton.getTag().toString());
			// The ViewFlow goes back to page 0 before new data is set, so a category with fewer
			// pages doesn't leave the flow on a page that no longer exists.
			viewFlow.setSelection(0);    			
			adapter.setData(tagName, appList);
			Log.v(TAG, "viewFlow count : "+viewFlow.getChildCount());
			indic.invalidate();
			//Change Button look normal / pressed
			for (int i = 0; i < groupButton.size(); i++) {
				if (groupButton.get(i).getTag().equals(tabButton.getTag())) {
					groupButton.get(i).setSelected(true);
 				} else {
					groupButton.get(i).setSelected(false);
				}
			}
		}
	}
}
