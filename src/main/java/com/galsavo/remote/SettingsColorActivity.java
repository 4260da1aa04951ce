/*
 * Lists the available colour depths and marks the one stored in SettingInfo. Labels and values
 * come from two parallel string arrays. Tapping a row parses its value, stores it as the colour
 * and rebuilds the adapter so the check mark moves. Both the back button and the back control open
 * a new SettingsActivity and finish this one.
 */
package com.galsavo.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.SettingInfo;

public class SettingsColorActivity extends Activity {
	private ListView listView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_color);
		initViews();
		initInfo();

	}

	public void onBackPressed() {
		// Opens a new SettingsActivity, since SettingsActivity finished itself when it started
		// this screen.
		startActivity(new Intent(SettingsColorActivity.this, SettingsActivity.class));
		finish();
		super.onBackPressed();
	}

	private void initViews() {
		listView =(ListView)findViewById(R.id.color_list);
		listView.setOnItemClickListener(new ItemClickListener());
	}

	private void initInfo() {
		ColorSettingAdapter adapter = new ColorSettingAdapter(this);
		listView.setAdapter(adapter);
	}

	public void performOnClick(View view) {
		switch (view.getId()) {
		case R.id.back_to_setting:
			startActivity(new Intent(SettingsColorActivity.this,
					SettingsActivity.class));
			finish();
			break;

		}
	}

	/**
	 * getCount uses the label array's length, so the value array needs at least as many entries;
	 * the two are matched by index.
	 */
	private class ColorSettingAdapter extends BaseAdapter {
		private SettingInfo settingInfo;
		private LayoutInflater mlayoutInflater;
		private String [] mArray;
		private String [] mColorValueArray;
		public ColorSettingAdapter(Context context){
			mlayoutInflater = LayoutInflater.from(context);
			mArray=context.getResources().getStringArray(R.array.color_setting_array);
			mColorValueArray = context.getResources().getStringArray(R.array.color_setting_array_value);
			settingInfo = SettingInfo.getInstance();
		}
		
		@Override
		public int getCount() {
			return mArray.length;
		}

		@Override
		public Object getItem(int position) {
			// Each value is parsed to an Integer; a non-numeric entry throws
			// NumberFormatException, and onItemClick casts the result back to Integer.
			return Integer.parseInt(mColorValueArray[position]);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is never used, so the check
			// image appears only where the test below sets it.
			LinearLayout rLayout = (LinearLayout)mlayoutInflater.inflate(R.layout.color_set_list_item,null,false);
			TextView text = (TextView)rLayout.findViewById(R.id.color_set_text);
			ImageView checkImage = (ImageView)rLayout.findViewById(R.id.color_set_pic);
			text.setText(mArray[position]);
			// Compared as strings: a stored depth of 16 becomes "16" and must equal the value
			// entry exactly.
			if(mColorValueArray[position].equals(String.valueOf(settingInfo.getColor()))){
				checkImage.setImageResource(R.drawable.checked);
			}
			if (position == mArray.length-1) {
				rLayout.setBackgroundResource(R.drawable.setting_item_selector);
			}
			else {
				rLayout.setBackgroundResource(R.drawable.setting_item_selector);
			}
			return rLayout;
		}
	}
	class ItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tapped value is stored first, then a new adapter reads it back to place the
			// check mark.
			SettingInfo.getInstance().setColor((Integer)listView.getAdapter().getItem(position));
			ColorSettingAdapter adapter = new ColorSettingAdapter(getApplicationContext());
			listView.setAdapter(adapter);
	
			listView.invalidate();
		}
		
	}
}
