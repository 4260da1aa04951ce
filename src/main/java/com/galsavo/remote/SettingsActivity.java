/*
 * Runs the settings screen: a checkbox that, when checked, turns automatic configuration off and
 * shows the colour and screen entries, plus labels for the current colour depth and screen size.
 * initInfo copies SettingInfo and the stored preferences into the views; it runs on create, on
 * resume and after each checkbox change. Choosing colour or screen saves the checkbox state and
 * replaces this activity with that sub-screen; back or the finish button saves and closes.
 */
package com.galsavo.remote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.SettingInfo;

public class SettingsActivity extends Activity {

    
    private View configView;
    private SettingInfo settinginfo;
    private TextView currentColor, currentScreen;
    private Resources resources ;
    /**
     * Checked means automatic configuration is off, the inverse of SettingInfo.isAutoConfig().
     */
    private CheckBox isNotAutoConfig;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
       setContentView(R.layout.settings);
        
        // initViews has to run first, because initInfo writes into the views it finds.
        initViews();
        initInfo();
        
    }
    @Override
    protected void onResume(){
    	Log.d("TAG", "onResume");
    	// Re-reads the settings each time the screen comes back to the front, so values changed on
    	// a sub-screen are shown.
    	initInfo();
    	super.onResume();    	
    }
    
    private void initViews()
    {
    	isNotAutoConfig = (CheckBox)findViewById(R.id.is_not_auto_config);
    	configView = (View)findViewById(R.id.config_details);
    	isNotAutoConfig.setOnCheckedChangeListener(changeListener);
        currentColor  = (TextView)findViewById(R.id.current_color);
        currentScreen = (TextView)findViewById(R.id.current_screen);
    }
    
    private void initInfo()
    {
    	resources = this.getResources();
            settinginfo = SettingInfo.getInstance();
            SettingInfo.getInstance();
            // If this call changes the box, the listener fires and calls initInfo again. The
            // listener has just stored the matching autoConfig, so the nested setChecked sees no
            // change and the recursion stops.
            isNotAutoConfig.setChecked(!settinginfo.isAutoConfig());
            if(isNotAutoConfig.isChecked()) configView.setVisibility(View.VISIBLE);
            else configView.setVisibility(View.GONE);
            // Only depths 8, 16 and 24 have labels; any other depth leaves the label empty.
            String color = new String();
            if(settinginfo.getColor() == 8) color = resources.getString(R.string.settings_color_str_1);
            else if(settinginfo.getColor() == 16) color = resources.getString(R.string.settings_color_str_2);
            else if(settinginfo.getColor() == 24) color = resources.getString(R.string.settings_color_str_3);
            currentColor.setText(color);
            // getWidth/getHeight give the session size taken from the device screen; the chosen
            // size is the one stored under SettingInfo's preferences.
            SharedPreferences prefs = getSharedPreferences(SettingInfo.USER_PRE, 0);
            currentScreen.setText(prefs.getInt("width", 1024) + "x" + prefs.getInt("height", 768));
    }
    
    
    public void onBackPressed() {
        saveSettings();
        finish();
        super.onBackPressed();
    }
    
    public void performOnClick(View view) {
    	switch (view.getId()) {
    	
		case R.id.config_color:
		    configColor();
			break;

		case R.id.config_screen:
		    configScreen();
			break;
			
		case R.id.finish_settings:
		    saveSettings();
		    finish();
		    break;
		}
    }
    
    private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			// Turning automatic mode on resets the values to 1024x768 at depth 16 before the
			// refresh; turning it off keeps the current values.
			if(isNotAutoConfig.isChecked())
			{
				configView.setVisibility(View.VISIBLE);
				SettingInfo.getInstance().setAutoConfig(false);
				initInfo();
			}
			else
			{
				configView.setVisibility(View.GONE);
				SettingInfo.getInstance().setAutoConfig(true);
				SettingInfo.getInstance().setWidth(1024);
				SettingInfo.getInstance().setHeight(768);
				SettingInfo.getInstance().setColor(16);
				initInfo();
			}
		}
	};
		
    
    /**
     * Stores the inverted checkbox state in SettingInfo; back, finish, colour and screen all call
     * it before leaving.
     */
    private void saveSettings() {
        settinginfo.setAutoConfig(!isNotAutoConfig.isChecked());
    }
    
    /**
     * This screen finishes here; the colour screen opens a fresh SettingsActivity on return, and
     * its onCreate reloads everything.
     */
    private void configColor() {
        saveSettings();
        startActivity(new Intent(SettingsActivity.this, SettingsColorActivity.class));
        finish();
    }
    
    private void configScreen() {
        saveSettings();
        startActivity(new Intent(SettingsActivity.this, SettingsScreenActivity.class));
        finish();
    }
    
}
