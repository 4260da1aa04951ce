/*
 * Feeds a ViewFlow with pages of server-app buttons: setData cuts one category's app list into
 * pages of at most 8 apps, and getView inflates a fresh ChooserLayout for each page with one
 * button per app. Each button loads its icon from the app's private files and, on a tap, either
 * starts MainActivity with the ServerApp as an extra or asks the owning AppChoserActivity to show
 * the disconnect dialog. The context must therefore be that chooser activity.
 */
package com.galsavo.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.utils.Utils;
import com.galsavo.remote.verify.IconsManage;
import com.galsavo.remote.view.ChooserLayout;

import java.io.Serializable;
import java.util.ArrayList;

public class AppDataAdapter extends BaseAdapter{
	private static final String TAG = "AppDataAdapter";
	private Context mContext;
	private LayoutInflater mInflater;
	private String groupName;
	private ArrayList<ServerApp> appList;
	/**
	 * One inner list per ViewFlow page. getCount and getView both read this list, and setData
	 * rebuilds it.
	 */
	private ArrayList<ArrayList<ServerApp>> groupedApps;

	public AppDataAdapter(Context context) {
		mContext = context; 
		mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		groupedApps = new ArrayList<ArrayList<ServerApp>>();
	}

	public void setData(String strGroupName, ArrayList<ServerApp> appsList) {
		groupName = strGroupName;
		appList = appsList;
		int numApps = appsList.size();

		groupedApps.clear();
		// The pair's first value is used as the number of full pages of 8, and a non-zero second
		// value adds a last, partial page. For the pair (2, 3) and 19 apps, pages 0 and 1 take
		// indices 0-7 and 8-15 and a third page takes 16-18.
		Pair<Integer, Integer> pair = Utils.getFlipperCount(numApps);
		if (pair.first >= 1) {
			//add app layout to view flipper
			for (int i = 0; i < pair.first; i++) {
				ArrayList<ServerApp> rowAppList = new ArrayList<ServerApp>();
				for (int j = i * 8; j < (i+1) * 8; j++) {
					rowAppList.add(appsList.get(j));
				} 
				groupedApps.add(rowAppList);
			}
			if (pair.second != 0) {
				//add left apps to view filpper
				ArrayList<ServerApp> rowAppList = new ArrayList<ServerApp>();
				for(int i = pair.first * 8; i < numApps; i++){
					rowAppList.add(appsList.get(i));
				}
				groupedApps.add(rowAppList);
			}
		} else {
			// With no full page, everything goes into one page. An empty list still yields one
			// empty page, so getCount is 1, not 0.
			ArrayList<ServerApp> rowAppList = new ArrayList<ServerApp>();
			for (int i = 0; i < numApps; i++) {
				rowAppList.add(appsList.get(i));
			}
			groupedApps.add(rowAppList);
		}
		// Without this call the ViewFlow would keep showing the pages of the previous category.
		notifyDataSetChanged(); //refresh to view flipper updated
	}

	@Override
	public int getCount() {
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
		// convertView is not reused. Every call inflates a new container and fills it from
		// scratch.
		ChooserLayout layout = (ChooserLayout)mInflater.inflate(R.layout.applist_container, null, false);
		// An empty page list sends the user to LoginActivity.
		if (groupedApps != null && groupedApps.size() <= 0 ) {
			Intent intent = new Intent(mContext, LoginActivity.class);
			mContext.startActivity(intent);
		}
		ArrayList<ServerApp> appList = groupedApps.get(position);
		for (int i = 0; i < appList.size(); i++) {
			Button button = createServerAppButton(appList.get(i));
			layout.addView(button);
		} 
		return layout;
	}

	private Button createServerAppButton(final ServerApp serverApp) {
		Button button = new Button(mContext);
		button.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The icon path is mapped through IconsManage to a file name in the app's private files
		// directory. If that file can't be decoded, createFromPath gives null and the button has
		// no top icon.
		Drawable drawable = Drawable.createFromPath(App.getInstance().getFileStreamPath(
				IconsManage.getInstance().getName(serverApp.getIconPath())).getAbsolutePath());
		button.setCompoundDrawablesWithIntrinsicBounds(null, 
				drawable,
				null, null);
		button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		button.setText(serverApp.getAppName());
		button.setBackgroundResource(R.drawable.app_btn);
		// One intent is created per button and reused on every tap, and putExtra overwrites the
		// same "ServerApp" key each time.
		final Intent intent = new Intent(mContext, MainActivity.class);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The app is launched only when the connected flag equals 1. Otherwise
				// DISCONNECT_DIALOG goes to the chooser's handler, so mContext must be an
				// AppChoserActivity.
				if(SettingInfo.getInstance().getIsConnected() == 1){
					((Activity)mContext).findViewById(R.id.back_to_main_activity).setVisibility(View.VISIBLE);
					// This cast requires ServerApp to be Serializable, otherwise the tap throws a
					// ClassCastException.
					intent.putExtra("ServerApp", (Serializable) serverApp);
					
					mContext.startActivity(intent);
				}else{
					Message message = new Message();
					message.what = AppChoserActivity.DISCONNECT_DIALOG;
					((AppChoserActivity)mContext).getHandler().sendMessage(message);
				}
			}
		});
		return button;
	}
}
