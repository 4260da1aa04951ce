/*
 * Second step of adding a connection: it collects a user name, a password and two options,
 * remember password and auto login, and adds the finished entry to the user list. Three listeners
 * keep the options consistent. Turning on auto login also turns on remember, and turning off
 * remember also turns off auto login. An empty password unchecks and disables both options.
 * Finishing writes every field into the SettingInfo singleton before addUserIntoList is called.
 * Going back or pressing previous restarts AddServerActivity, because that screen finished itself.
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

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.SettingInfo;

public class AddUserActivity extends Activity {
	private EditText userNameText;
	private EditText passwordText;
	private CheckBox isRememberPasswd;
	private CheckBox isAutoLogin;
	private SettingInfo settingInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initViews();
		initInfo();
	}
	
	private void initViews() {
		setContentView(R.layout.add_user);
		userNameText = (EditText) findViewById(R.id.username);
		passwordText = (EditText) findViewById(R.id.password);
		// The watcher is registered before the setText("") below, so that call already runs
		// afterTextChanged with empty text and the two checkboxes start unchecked and disabled.
		passwordText.addTextChangedListener(textWatcher);
		
		isRememberPasswd = (CheckBox) findViewById(R.id.is_remeber_passwd);
		isAutoLogin = (CheckBox) findViewById(R.id.is_auto_login);
		isRememberPasswd.setOnCheckedChangeListener(rememberChangeListener);
		isAutoLogin.setOnCheckedChangeListener(autoLoginListener);
		
		//if add a new server, no need to remember
		passwordText.setText("");
	}
	
	private void initInfo() {
		settingInfo = SettingInfo.getInstance();	}
	
	/**
	 * Only unchecking matters here: clearing remember password also clears auto login, because
	 * auto login is never kept without a remembered password.
	 */
	private CompoundButton.OnCheckedChangeListener rememberChangeListener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!isRememberPasswd.isChecked()) {
				isAutoLogin.setChecked(false);
			}
		}
	};
	
	/**
	 * The reverse rule: checking auto login forces remember password on. Together with the
	 * listener above, auto login stays a subset of remember.
	 */
	private CompoundButton.OnCheckedChangeListener autoLoginListener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isAutoLogin.isChecked()) {
				isRememberPasswd.setChecked(true);
			}
		}
	};
	
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
 			// An empty password leaves nothing to remember, so both options are cleared and
 			// locked. Typing any character unlocks them but does not re-check them.
 			if (s.toString().length() == 0) {
 				isRememberPasswd.setChecked(false);
 				isRememberPasswd.setEnabled(false);
 				isAutoLogin.setChecked(false);
 				isAutoLogin.setEnabled(false);
			} else {
				isRememberPasswd.setEnabled(true);
				isAutoLogin.setEnabled(true);
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		gotoCancel();
		super.onBackPressed();
	}
	
	public void performOnClick (View v) {
		if (v.getId() == R.id.previous) {
			gotoCancel();
		} else if (v.getId() == R.id.finish_add_user) {
			String userName = userNameText.getText().toString().trim();
			String password = passwordText.getText().toString().trim();
			
			// Only the user name is validated. An empty password is stored as is, and the watcher
			// has already cleared both options in that case.
			if (textValidation(userName)) {
 				settingInfo.setUsername(userName);
				settingInfo.setPassword(password);
				settingInfo.setRememberPasswd(isRememberPasswd.isChecked());
				// Auto login is stored only when the password is remembered, which repeats the
				// checkbox rule in case the boxes were changed in some other way.
				if (isRememberPasswd.isChecked()) {
					settingInfo.setAutoLogin(isAutoLogin.isChecked());
				} else {
					settingInfo.setAutoLogin(false);
				}
				
 				// The App flags are set and the user is appended only after all SettingInfo fields
 				// above are filled, so the list entry is built from the complete values.
 				App.getInstance().setIsOverAddUser(false);
 				App.getInstance().setIsAutoLoginable(true);
 				SettingInfo.getInstance().addUserIntoList();
				
				finish();
			}
		}
	}
	
	private void gotoCancel() {
		Intent intent = new Intent(AddUserActivity.this, AddServerActivity.class);
		startActivity(intent);
		finish();
	}
	
	private boolean textValidation(String userName) {
		// The name was trimmed by the caller, so input made only of spaces also fails here.
		if (userName.equals("") || userName.length() == 0 ) {
			userNameText.setError(getResources().getString(R.string.username_error1));
			return false;
		}
		return true;
	}
}
