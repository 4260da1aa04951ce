/*
 * Feeds a ViewFlow with pages of remote app tiles. Each page is a ChooserLayout_new that getView
 * fills with one icon-and-name tile per app. The three-argument setData pages one app list twice,
 * at two page sizes, into mGroupedApps and mOtherGroupedApps. groupedApps points at whichever one
 * the adapter shows, and changeOrientation, orientationChange and the ViewFlow change callback
 * repoint it. A tile click locks the screen orientation, shows a loading dialog and checks
 * RDPConnection: a ready connection opens MainActivity at once, a closed one starts a reconnect,
 * and a background thread watches any other state, sharing the polling flag with the click.
 */
package com.galsavo.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.setting.view.SettingDialog;
import com.galsavo.remote.utils.DisplayUtils;
import com.galsavo.remote.utils.Utils;
import com.galsavo.remote.verify.IconsManage;
import com.galsavo.remote.verify.NewVerifyServer;
import com.galsavo.remote.verify.VerifyServer;
import com.galsavo.remote.view.ChooserLayout_new;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.taptwo.android.widget.ViewFlow;

public class AppDataAdapter_new extends BaseAdapter implements ViewFlow.ChangeListener {

	private static final String TAG = "AppDataAdapter";
	
	private Context mContext;
	/**
	 * The pages that getView and getCount read. After the three-argument setData it is the same
	 * list object as mGroupedApps or mOtherGroupedApps, and the swap methods only repoint it.
	 */
	private ArrayList<ArrayList<ServerApp>> groupedApps;
	private ArrayList<ServerApp> appList;
	/**
	 * Pages built with the page size chosen for mOrientation.
	 */
	private ArrayList<ArrayList<ServerApp>> mGroupedApps;
	/**
	 * Pages of the same apps built with the other page size, shown after a swap.
	 */
	private ArrayList<ArrayList<ServerApp>> mOtherGroupedApps;
	private LayoutInflater mInflater;

	/**
	 * One Intent for MainActivity shared by every tile; each launch overwrites its ServerApp extra
	 * before starting it.
	 */
	private Intent intent;
	/**
	 * Shared between a click and its polling thread: the thread loops while it is true, and either
	 * side clears it to stop the loop.
	 */
	private boolean polling = true;
	private String groupName;
	/**
	 * Orientation given to the last three-argument setData. changeOrientation compares against it,
	 * and a value of 1 picks the wider loading dialog.
	 */
	private int mOrientation;
	/**
	 * Read once in the constructor. Icon and label sizes branch on whether it is exactly 2, above
	 * 2, or between 0 and 2.
	 */
	private float m_density;
	/**
	 * Last state the polling thread read; only that thread writes it.
	 */
	private int RDPState=0;
	/**
	 * 构造器
	 * @param context
	 */
	public AppDataAdapter_new(Context context){
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGroupedApps = new ArrayList<ArrayList<ServerApp>>();
		groupedApps = new ArrayList<ArrayList<ServerApp>>();
		intent = new Intent(mContext, MainActivity.class);
		mOtherGroupedApps = new ArrayList<ArrayList<ServerApp>>();
		m_density = DisplayUtils.getWindowDensity(null);
	}
	

	/**
	 * Pages apps 8 at a time into groupedApps. The loops treat flipperCount.first as the number of
	 * full pages and a nonzero second as a trailing partial page, so 19 apps as (2, 3) give pages
	 * of 8, 8 and 3.
	 */
	public void setData(String groupName, ArrayList<ServerApp> apps) {
		this.groupName = groupName;
		this.appList = apps;
		int appCount = appList.size();
		groupedApps.clear();
		Pair<Integer, Integer> flipperCount = Utils.getFlipperCount(appCount);

		// With no full page, every app goes into one page, so an empty list still yields one empty
		// page.
		if (flipperCount.first >= 1) {
			for (int i = 0; i < flipperCount.first; i++) {
				ArrayList<ServerApp> itemApps = new ArrayList<ServerApp>();
				for (int j = 0 + i * 8; j < (i + 1)
						* 8; j++) {
					itemApps.add(apps.get(j));
				}
				groupedApps.add(itemApps);
			}
			if (flipperCount.second != 0) {
				ArrayList<ServerApp> itemApps = new ArrayList<ServerApp>();
				for (int i = 0 + flipperCount.first * 8; i < appCount; i++) {
					itemApps.add(apps.get(i));
				}
				groupedApps.add(itemApps);
			}
		} else {
			ArrayList<ServerApp> itemApps = new ArrayList<ServerApp>();
			for (int i = 0; i < appCount; i++) {
				itemApps.add(apps.get(i));
			}
			groupedApps.add(itemApps);
		}

		notifyDataSetChanged();
	}
	/**
	 * Shows mOtherGroupedApps when the orientation differs from the one given to setData, else
	 * mGroupedApps. After setData(1, ...), a call with 2 shows the 10-per-page paging and a call
	 * with 1 shows the 12-per-page one.
	 */
	public void changeOrientation(int orientation){

		if(orientation != mOrientation){
			groupedApps = mOtherGroupedApps;
		}else{
			groupedApps = mGroupedApps;
		}
		notifyDataSetChanged();
	}
	/**
	 * 切换分组数据
	 */
	public void  orientationChange(){
		// Toggles between the two pagings without notifying, so the caller must refresh the views
		// itself.
		if(groupedApps == mOtherGroupedApps)
		groupedApps = mGroupedApps;
		else groupedApps = mOtherGroupedApps;
		
	}
	/**
	 * Builds both pagings at once. Orientation 1 gives 12 per page here and 10 in the other
	 * paging; any other orientation gives 10 here and 12 there. For 25 apps at orientation 1, with
	 * flipper counts of (2, 1) and (2, 5), the pages are 12, 12, 1 and 10, 10, 5.
	 */
	public void  setData(int orientation,String groupName, ArrayList<ServerApp> apps){
		this.mOrientation = orientation;
		int pageSize = 12;
		int  otherPageSize = 12;
		if(orientation ==1){
			pageSize = 12;
			otherPageSize = 10;
		}else{
			pageSize = 10;
		}
		this.groupName = groupName;
		this.appList = apps;
		int appCount = appList.size();
		mGroupedApps.clear();
		Pair<Integer, Integer> flipperCount = Utils.getFlipperCount(appCount,pageSize);

		if (flipperCount.first >= 1) {
			for (int i = 0; i < flipperCount.first; i++) {
				ArrayList<ServerApp> itemApps = new ArrayList<ServerApp>();
				for (int j = 0 + i * pageSize; j < (i + 1)
						* pageSize; j++) {
					itemApps.add(apps.get(j));
				}
				mGroupedApps.add(itemApps);
			}
			if (flipperCount.second != 0) {
				ArrayList<ServerApp> itemApps = new ArrayList<ServerApp>();
				for (int i = 0 + flipperCount.first * pageSize; i < appCount; i++) {
					itemApps.add(apps.get(i));
				}
				mGroupedApps.add(itemApps);
			}
		} else {
			ArrayList<ServerApp> itemApps = new ArrayList<ServerApp>();
			for (int i = 0; i < appCount; i++) {
				itemApps.add(apps.get(i));
			}
			mGroupedApps.add(itemApps);
		}

		// Shows the primary paging; the swap methods can later point at the other one.
		groupedApps = mGroupedApps;
		// Fills mOtherGroupedApps from the same list, so both pagings hold the same apps in the
		// same order.
		setData(otherPageSize,apps);

		notifyDataSetChanged();
	
	}
	/**
	 * Same paging as above, into mOtherGroupedApps with pageSize apps per page. It does not notify;
	 * the public setData does that after calling it.
	 */
	private void setData(int pageSize,ArrayList<ServerApp> apps) {
		int appCount = apps.size();
		mOtherGroupedApps.clear();
		Pair<Integer, Integer> flipperCount = Utils.getFlipperCount(appCount,pageSize);

		if (flipperCount.first >= 1) {
			for (int i = 0; i < flipperCount.first; i++) {
				ArrayList<ServerApp> itemApps = new ArrayList<ServerApp>();
				for (int j = 0 + i * pageSize; j < (i + 1)
						* pageSize; j++) {
					itemApps.add(apps.get(j));
				}
				mOtherGroupedApps.add(itemApps);
			}
			if (flipperCount.second != 0) {
				ArrayList<ServerApp> itemApps = new ArrayList<ServerApp>();
				for (int i = 0 + flipperCount.first * pageSize; i < appCount; i++) {
					itemApps.add(apps.get(i));
				}
				mOtherGroupedApps.add(itemApps);
			}
		} else {
			ArrayList<ServerApp> itemApps = new ArrayList<ServerApp>();
			for (int i = 0; i < appCount; i++) {
				itemApps.add(apps.get(i));
			}
			mOtherGroupedApps.add(itemApps);
		}
	}

	@Override
	public int getCount() {
		// One adapter item per page, not per app.
		return groupedApps.size();
	}

	@Override
	public Object getItem(int position) {
		return groupedApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new page on every call and ignores convertView. The layout's root must be a
		// ChooserLayout_new or the cast throws.
		ChooserLayout_new chooser =( ChooserLayout_new) mInflater.inflate(R.layout.applist_container, null,
				false);
		ArrayList<ServerApp> itemApps = groupedApps.get(position);
		for (int i = 0; i < itemApps.size(); i++) {
			ServerApp app = itemApps.get(i);
			// Each tile is a vertical LinearLayout with the icon at index 0 and the name at index
			// 1; the whole tile takes the click.
			LinearLayout linearLayout =new LinearLayout(mContext);
			linearLayout.setGravity(Gravity.CENTER);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			
			ImageView imageView =createServerAppImageView(app);
			
			TextView button =createServerAppButton(app);
			
			linearLayout.addView(imageView,0);
			linearLayout.addView(button,1);
			linearLayout.setOnClickListener(new LinearClickListener(app));
			linearLayout.setBackgroundResource(R.drawable.app_btn);
			chooser.addView(linearLayout);
		}
		return chooser;
	}
	
	/**
	 * Holds the app of one tile. A click connects or reconnects to it and opens MainActivity once
	 * the connection reports channels ready.
	 */
	class LinearClickListener implements View.OnClickListener {

		ServerApp app;

		public LinearClickListener(ServerApp app) {
			this.app = app;
		}
		

		@Override
		public void onClick(View v) {
			Log.d("AppAdapter_test", "LinearClickListener ---------onclick");
			// Re-arms the flag, since an earlier click's thread may have cleared it.
			polling = true;

			// The next line locks the screen to its current orientation while connecting. The
			// polling thread, or the state 3 branch, restores sensor orientation.
			Log.e("RDP::STATE",RDPConnection.getInstance().getState()+":::adapter");

			((Activity)mContext).setRequestedOrientation(mContext.getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			final Dialog pd = new SettingDialog(mContext,R.style.MyDialog);

			pd.setContentView(R.layout.loadingprogressdialog);
			// The dialog gets a fifth of the screen height and half the width at orientation 1,
			// and a third of the width otherwise.
			if(mOrientation == 1){
				setDialogSize(pd, 0.2, 0.5);
			}else setDialogSize(pd, 0.2, 0.3);
			pd.show();
			pd.setCanceledOnTouchOutside(false);
			
			// A state that is already ready or closed is handled here; any other state keeps the
			// dialog up and leaves the decision to the thread below.
			if(RDPConnection.getInstance().getState()==RDPConnection.STATUS_CHANNELS_OK ||RDPConnection.getInstance().getState()==RDPConnection.STATUS_CLOSE){
				
				if(RDPConnection.getInstance().getState()==RDPConnection.STATUS_CHANNELS_OK){
					// Already connected: launch at once, unlock orientation and return, so no
					// polling thread starts.
					if (pd.isShowing()) pd.dismiss();;
					intent.putExtra("ServerApp", (Serializable) app);
					mContext.startActivity(intent);
					((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					return;
				}else if(RDPConnection.getInstance().getState()==RDPConnection.STATUS_CLOSE){//断开需要重连的
					if (pd.isShowing())pd.dismiss();;
					try {
						
						// polling is cleared whether or not reConnect throws, so the thread
						// started below skips its loop and only restores sensor orientation.
						NewVerifyServer.getInstance().reConnect((Activity) mContext, app,false);
												
					} catch (Exception e) {
						e.printStackTrace();
						polling = false;
					}
					polling = false;
					
				}
				
				
				
			} else {
				pd.show();
			}
			// Polls the connection state once a second while polling is set. State 3 opens
			// MainActivity with this app; state 4 shows the failure dialog on the main thread.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (polling) {
							// The state is read before the one-second sleep, so the ready check
							// acts on a reading up to a second old. The closed check below reads
							// the state afresh.
							RDPState = RDPConnection.getInstance().getState();
							Thread.sleep(1000);
							Log.e("thread::", RDPState + ":::");
							if (RDPState == RDPConnection.STATUS_CHANNELS_OK) {
								polling = false;
								if (pd.isShowing()) pd.dismiss();
								
								intent.putExtra("ServerApp", (Serializable) app);
								mContext.startActivity(intent);
								polling = false;

								break;
							} else if (RDPConnection.getInstance().getState() == RDPConnection.STATUS_CLOSE) {
								if (pd.isShowing())pd.dismiss();
								
								((Activity)mContext).runOnUiThread(new Runnable() {
									public void run() {
										createCloseDialog();
									}
								});
								// Ends the loop after one failure dialog, so it shows once per
								// click.
								polling = false;
							
							}
						}
					} catch (InterruptedException e) {
						// An interrupt ends polling early; the orientation is still restored after
						// the catch.
						e.printStackTrace();
					}

					((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			});

			thread.start();
			
		}
	}
	
	/**
	 * Sizes the icon in raw pixels by density: exactly 2 gives 100, above 2 gives 150, between 0
	 * and 2 gives 50, and 0 or less keeps the 100 default. The image comes from the app's private
	 * files, under the name IconsManage derives from the icon path. Drawable.createFromPath
	 * returns null when that file cannot be decoded, which leaves the view empty.
	 */
	@SuppressLint("NewApi")
	private ImageView createServerAppImageView(ServerApp serverApp){
		ImageView imageView = new ImageView(mContext);
		ViewGroup.LayoutParams para;
		para = new ViewGroup.LayoutParams(100, 100);
		if(m_density == 2){
			para = new ViewGroup.LayoutParams(100, 100);
		}else if(m_density > 2){
			para = new ViewGroup.LayoutParams(150, 150);
		}else if(m_density < 2&&m_density>0){
			para = new ViewGroup.LayoutParams(50, 50);

		}
		imageView.setLayoutParams(para);
		
		File file=  App.getInstance().getFileStreamPath(IconsManage.getInstance().getName(serverApp.getIconPath()));
		String url = file.getAbsolutePath();
		
		imageView.setImageDrawable(Drawable.createFromPath(url));
		return imageView;
			
		
	}
	
	/**
	 * 创建按钮
	 * @param serverApp
	 * @return
	 */
	private TextView createServerAppButton(ServerApp serverApp){
		// Label height in pixels and text size in sp follow the same density bands as the icon: 70
		// and 14 at exactly 2, 100 and 17 above 2, 20 and 12 between 0 and 2, and otherwise the 50
		// and 14 defaults.
		TextView name = new TextView(mContext);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 50);
		int size =14;
		if (m_density == 2) {
			params = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 70);
			size = 14;
		} else if (m_density > 2) {
			params = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 100);
			size = 17;
		} else if (m_density < 2 && m_density > 0) {
			params = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 20);
			size = 12;
		}
		name.setLayoutParams(params);
		name.setGravity(Gravity.BOTTOM | Gravity.CENTER);
		name.setText(serverApp.getAppName());
		name.setTextSize(size);
		name.setTextColor(Color.WHITE);


		return name;
		
	}
	/**
	 * RDP连接失败时，提示用户重新登录
	 */
	private void createCloseDialog() {
		// The only button reloads the current user's record and hands its server, port and name to
		// VerifyServer as logout details, then runs Process(2) and RDPConnection.logoff in that
		// order.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle("提示").setMessage("RDP连接失败,请重新登录")

				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int i) {
						VerifyServer vss = VerifyServer.getInstance();

						SettingInfo settingInfo = SettingInfo.getInstance();
						//获取用户名
						settingInfo.getUserInfoByNameFromSettings(settingInfo.getUsername());
						//设置登出信息
						vss.setLogoutInfo(settingInfo.getServer(), settingInfo.getPort(),settingInfo.getUsername());
						vss.Process(2);
						RDPConnection.logoff();//登出操作
					}
				}).create().show();
	}
	
	/**
	 * 设置弹出框大小
	 * @param dialog
	 * @param heightRatio
	 * @param widthRatio
	 */
	private void setDialogSize(Dialog dialog,double heightRatio,double widthRatio){
		// Sizes come from the display's full height and width, truncated to int. On a 1080 by 1920
		// display, ratios 0.2 and 0.5 give 384 high and 540 wide.
		Display d = dialog.getWindow().getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		lp.height = (int) (d.getHeight() * heightRatio); // 高度按屏幕比例设置
		lp.width = (int) (d.getWidth() * widthRatio); // 宽度按屏幕比例设置
		dialog.getWindow().setAttributes(lp);
	}


	@Override
	public void change(int position) {
		// ViewFlow calls this on page changes. It toggles the paging on every call, whatever the
		// position, and does not notify.
		orientationChange();
	}

}
