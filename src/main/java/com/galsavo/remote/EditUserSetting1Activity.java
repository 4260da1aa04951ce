/*
 * First step of editing a saved account: it shows the server and port of the UserInfo passed in
 * the "userInfo" extra. Next validates both fields, writes them into that UserInfo and hands it to
 * EditUserSetting2Activity. Delete, after confirmation, removes the account from SettingInfo, then
 * returns to the login screen when no accounts remain or to the user list otherwise.
 */
package com.galsavo.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.model.UserInfo;

import java.util.ArrayList;

public class EditUserSetting1Activity extends Activity{
	
	private TextView editUserTitle;
	private EditText serverOfUser;
	private EditText portOfUser;
	/**
	 * Account being edited, taken from the "userInfo" extra; changes here reach SettingInfo only
	 * through the later steps.
	 */
	private UserInfo userInfo;
	protected void onCreate(Bundle savedInstanceState) {
		// 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// setContentView comes after requestWindowFeature, which Android rejects once content is
		// set.
		setContentView(R.layout.edit_user_setting1);
		
		initViews();
		
		// Runs after initViews because it writes into the fields found there.
		initInfo();
	}
	
	private void initViews(){
		editUserTitle = (TextView)findViewById(R.id.edit_user_title1);
		serverOfUser = (EditText) findViewById(R.id.server_user);
		portOfUser = (EditText) findViewById(R.id.port_user);
	}
	
	private void initInfo(){
		userInfo = (UserInfo)getIntent().getSerializableExtra("userInfo");
		editUserTitle.setText("修改账户\""+userInfo.getUsername()+"\"");
		serverOfUser.setText(userInfo.getServer());
		portOfUser.setText(""+userInfo.getPort());
	}
	
	/**
	 * Button handler chosen by view id; any other id does nothing.
	 */
	public void performOnClick(View v) {
		switch (v.getId()) {
			case R.id.next_edit_user1:
				gotoNextEdit();
				break;
			case R.id.del_user:
				delUserFromSettings();
				break;
			case R.id.cancel_edit_user1:
				finish();
				break;
			default:
				break;
		}
	}
	
	/**
	 * On valid input, copies server and port into userInfo, passes it to the second step and
	 * finishes this screen. Step two starts a new copy of this screen when the user goes back.
	 */
	private void gotoNextEdit() {
		// 判断用户输入值合法
		String serverText = serverOfUser.getText().toString();
		String portText = portOfUser.getText().toString();

		if (textValidation(serverText, portText)) {
			userInfo.setServer(serverOfUser.getText().toString());
			// parseInt cannot fail here, because validation accepted only one to five digits in
			// range.
			userInfo.setPort(Integer.parseInt(portOfUser.getText()
					.toString()));
			Intent intent = new Intent(EditUserSetting1Activity.this,
					EditUserSetting2Activity.class);
			intent.putExtra("userInfo", userInfo);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Asks first; only the positive button deletes, and the delete touches local settings alone,
	 * as the message says.
	 */
	private void delUserFromSettings(){		
        new AlertDialog.Builder(EditUserSetting1Activity.this)
                .setTitle( "确定要将当前账户信息删除吗？" )
                .setMessage("此删除操作仅将该账户信息从本软件删除，服务器上还存在，如果要从服务器删除当前账户，请与管理员联系。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	SettingInfo settingInfo = SettingInfo.getInstance();
                    	settingInfo.delUserInfoFromSettings(userInfo);
                    	ArrayList<UserInfo> arrayList = settingInfo.getUserInfoList();
                    	Intent intent;
                    	
                    	//的列表为空时，到登陆界面
                    	if(arrayList.size() == 0){
                    		intent = new Intent(EditUserSetting1Activity.this,LoginActivity.class);
                    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    		// With no accounts left, the deleted account's server and port stay as
                    		// login defaults, while name, password and both flags are cleared.
                    		settingInfo.setServer(userInfo.getServer());
                    		settingInfo.setPort(userInfo.getPort());
                    		settingInfo.setUsername("");
                    		settingInfo.setPassword("");
                    		settingInfo.setRememberPasswd(false);
                    		settingInfo.setAutoLogin(false);
                    	}else{
                    		// If the deleted account was the current one, matched by server and
                    		// name but not port, the first remaining account becomes current.
                    		if(userInfo.getServer().equals(settingInfo.getServer())&&userInfo.getUsername().equals(settingInfo.getUsername())){
                    			UserInfo tmpUserInfo = arrayList.get(0);
                    			settingInfo.setServer(tmpUserInfo.getServer());
                    			settingInfo.setPort(tmpUserInfo.getPort());
                    			settingInfo.setUsername(tmpUserInfo.getUsername());
                            	settingInfo.setPassword(tmpUserInfo.getPassword());
                            	settingInfo.setRememberPasswd(tmpUserInfo.getRememberPasswd());
                            	settingInfo.setAutoLogin(tmpUserInfo.getAutoLogin());
                    		}
                    		intent = new Intent(EditUserSetting1Activity.this,UserListActivity.class);
                    		// Back to the list below this screen (it reloads in onResume), not a second one.
                    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    	}
                        startActivity(intent);
                        EditUserSetting1Activity.this.finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */
                        dialog.cancel();
                    }
                })
                .create().show();
	}
	
	/**
	 * An empty server or port marks that field with an error and returns false. The port must also
	 * be a number from 1 to 65535.
	 */
	private boolean textValidation(String server, String port) {
		// Both checks test for empty, so a server of only spaces passes.
		if (server.equals("") || server.length() == 0) {
			serverOfUser.setError(getResources().getString(
					R.string.server_error));
			return false;
		}

		// The regex runs before parseInt, so parseInt never sees letters or more than five digits.
		// For example, "abc" fails the regex, "0" fails the lower bound, and "70000" passes the
		// regex but fails the upper bound.
		if (port.equals("") || port.length() == 0 || !port.matches("\\d{1,5}")
				|| Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) {
			portOfUser
					.setError(getResources().getString(R.string.port_error));
			return false;
		}
		// 用户输入正确
		return true;
	}
}
