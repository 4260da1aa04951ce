/*
 * Second step of editing an account: it shows the password and the remember-password and
 * auto-login boxes for the UserInfo passed in. The boxes stay consistent with each other and are
 * disabled while the password is empty. Finishing writes the choices into that UserInfo and saves
 * it through SettingInfo. The other buttons pass it on to the password step or back to step one,
 * and each finishes this screen.
 */
package com.galsavo.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.model.UserInfo;

public class EditUserSetting2Activity extends Activity{

	private TextView editUserTitle;
	private EditText passwordText;
	private CheckBox isRememberPw;
	private CheckBox isAutoLogin;
	private UserInfo userInfo;
	
	protected void onCreate(Bundle savedInstanceState) {
		// 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_user_setting2);
		
		initViews();
		
		initInfo();
	}
	
	/**
	 * Back rebuilds step one from userInfo before the default handling; password and checkbox
	 * edits made here are not copied into userInfo first.
	 */
	@Override
	public void onBackPressed() {
		gotoLastEdit();
		super.onBackPressed();
	}
	
	private void initViews(){
		editUserTitle = (TextView)findViewById(R.id.edit_user_title2);
		passwordText = (EditText) findViewById(R.id.password_edit_view);
		isRememberPw = (CheckBox)findViewById(R.id.remeber_passwd);
    	isAutoLogin = (CheckBox)findViewById(R.id.auto_login);
    	
    	// These listeners are attached before initInfo sets the boxes, so stored values also pass
    	// through them.
    	isRememberPw.setOnCheckedChangeListener(rememberChangeListener);
    	isAutoLogin.setOnCheckedChangeListener(autoLoginListener);
	}
	
	/**
	 * Together with autoLoginListener, keeps auto-login checked only when remember is checked. The
	 * chain ends after one hop: unchecking remember unchecks auto-login, whose listener then sees
	 * it unchecked and does nothing.
	 */
	private CompoundButton.OnCheckedChangeListener rememberChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// 若记住密码未勾选，取消自动登录的勾选。
			if (!isRememberPw.isChecked()) {
				isAutoLogin.setChecked(false);
			}
		}
	};

	/**
	 * Checking auto-login checks remember; that listener then sees remember checked and stops.
	 */
	private CompoundButton.OnCheckedChangeListener autoLoginListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// 当用户勾选自动登录，默认记住密码一同勾选。
			if (isAutoLogin.isChecked()) {
				isRememberPw.setChecked(true);
			}
		}
	};
	
	private void initInfo(){
		userInfo = (UserInfo)getIntent().getSerializableExtra("userInfo");
		editUserTitle.setText("编辑用户\""+userInfo.getUsername()+"\"");
		// The stored password is shown only when it was remembered.
		if(userInfo.getRememberPasswd()){
			passwordText.setText(userInfo.getPassword());
		}	
    	// An empty field disables both boxes but leaves their checked state as it was. The watcher
    	// is added after the setText above, so that fill does not trigger it.
    	passwordText.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				if(s.toString().length() != 0){
					isRememberPw.setEnabled(true);
			    	isAutoLogin.setEnabled(true);
				}else{
					isRememberPw.setEnabled(false);
			    	isAutoLogin.setEnabled(false);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)  {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count)  {
			}
		});
    	
    	//用户密码为空时，自动登陆、勾选都置灰
        if(userInfo.getPassword().equals("")){
        	isRememberPw.setEnabled(false);
        	isAutoLogin.setEnabled(false);
        }else{
        	isRememberPw.setChecked(userInfo.getRememberPasswd());
        	isAutoLogin.setChecked(userInfo.getAutoLogin());
        }
	}
	
	public void performOnClick(View v) {
		switch (v.getId()) {
			case R.id.change_password:
				changePassWd();
				break;
			case R.id.next_edit_user2:
				finishEdit();
				break;
			case R.id.last_edit_user2:
				gotoLastEdit();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Step one refills its server and port fields from this userInfo.
	 */
	private void gotoLastEdit(){
		Intent intent = new Intent(EditUserSetting2Activity.this,EditUserSetting1Activity.class);
		intent.putExtra("userInfo", userInfo);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Saves through SettingInfo and closes. With remember unchecked, the password is stored as an
	 * empty string, and the listeners have already unchecked auto-login.
	 */
	private void finishEdit(){
		userInfo.setAutoLogin(isAutoLogin.isChecked());
		userInfo.setRememberPasswd(isRememberPw.isChecked());
		if(isRememberPw.isChecked())
			userInfo.setPassword(passwordText.getText().toString());
		else userInfo.setPassword("");
		App.getInstance().setIsAutoLoginable(true);
		SettingInfo.getInstance().editUserOfList(userInfo);
		
		finish();
	}
	
	/**
	 * Step three receives userInfo without the password and checkbox changes made on this screen.
	 */
	private void changePassWd(){
		Intent intent = new Intent(EditUserSetting2Activity.this,EditUserSetting3Activity.class);
		intent.putExtra("userInfo",userInfo);
		startActivity(intent);
		finish();
	}
}
