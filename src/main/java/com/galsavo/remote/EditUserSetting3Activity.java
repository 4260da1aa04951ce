/*
 * Runs the password-change screen for the account handed in the "userInfo" extra, and returns to
 * EditUserSetting2Activity on success, on back and on cancel. A click on finish first checks the
 * three fields locally, then fills the VerifyServer singleton with the server, port, user and both
 * passwords, shows the progress dialog and starts Process(1). The dialog is registered as the only
 * observer of the shared RDPConnection and is given this activity's handler, so the server's reply
 * comes back as a message code. The handler closes the dialog and turns that code into a toast,
 * and on SERVER1_OK into navigation.
 */
package com.galsavo.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.UserInfo;
import com.galsavo.remote.utils.Utils;
import com.galsavo.remote.verify.VerifyServer;
import com.galsavo.remote.view.LoginProgressDialog;

public class EditUserSetting3Activity extends Activity{
	private EditText oldPassWord=null;
	private EditText newPassWord=null;
	private EditText confirmPassWord=null;
	private TextView editUserTitle=null;
	private UserInfo userInfo=null;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	static final int LOGIN_PROGRESS_DIALOG=0;
	private LoginProgressDialog progressDialog=null; 
	private static RDPConnection rdpConnection=null;
	static {
		rdpConnection=RDPConnection.getInstance();	   
	  }
	private Handler handler=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);       
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_user_setting3);
		initViews();
		initInfo();
		// Built after initViews and initInfo and before any click, so onCreateDialog always has a
		// handler to give the dialog.
		handler=new Handler(){
	        public void handleMessage(Message msg){
	        	// Every reply closes the dialog first, whatever its code. This relies on
	        	// onCreateDialog having set progressDialog before any message arrives.
	        	progressDialog.cancel();
	            switch(msg.what){   
		        	// Codes -2 and -5 only show the state_2 and server1_info1 strings. Any code
		        	// not listed just closes the dialog.
		        	case -2:   
		        		String connectFail=EditUserSetting3Activity.this.getResources().getString(R.string.state_2);
		        		Toast.makeText(EditUserSetting3Activity.this, connectFail, Toast.LENGTH_SHORT).show();
				        break;
		            case -5:            
		            	String info=EditUserSetting3Activity.this.getResources().getString(R.string.server1_info1);
				    	Toast.makeText(EditUserSetting3Activity.this, info, Toast.LENGTH_SHORT).show(); 
		            	break;
		            case RDPConnection.SERVER1_OLD_PASS_ERROR:            	            	
		                String info2=EditUserSetting3Activity.this.getResources().getString(R.string.server1_info5);
		                Toast.makeText(EditUserSetting3Activity.this, info2, Toast.LENGTH_SHORT).show();
				        break;	            	
		            case RDPConnection.SERVER1_NEW_PASS_ERROR:        	
		            	String info7=EditUserSetting3Activity.this.getResources().getString(R.string.server1_info6);
			    	    Toast.makeText(EditUserSetting3Activity.this, info7, Toast.LENGTH_SHORT).show();      	
		            	break;
		            case RDPConnection.SERVER1_OK:  
		            	String texto =EditUserSetting3Activity.this.getResources().getString(R.string.server1_info7);
			    	    Toast.makeText(EditUserSetting3Activity.this,texto, Toast.LENGTH_SHORT).show();
				        // The new password is read back from the field at reply time, so the
				        // stored value is whatever the field holds when the reply arrives.
				        userInfo.setPassword(newPassWord.getText().toString());
				        Intent intent=new Intent(EditUserSetting3Activity.this,EditUserSetting2Activity.class);
				        intent.putExtra("userInfo", userInfo);
						startActivity(intent);
						EditUserSetting3Activity.this.finish();
				        break;	
		            }	            
	        }
	    };
	}

	/**
	 * Creates the non-cancelable progress dialog that carries the request. Any other id yields no
	 * dialog.
	 */
	protected Dialog onCreateDialog(int id) {
		if(id==LOGIN_PROGRESS_DIALOG){
			progressDialog=new LoginProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setHandler(handler);
			// Clearing earlier observers leaves this dialog as the only listener, so replies are
			// not also delivered to stale screens.
			rdpConnection.deleteObservers();
			rdpConnection.addObserver(progressDialog);			
		    return progressDialog;
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		Intent intent=new Intent(EditUserSetting3Activity.this,EditUserSetting2Activity.class);
        intent.putExtra("userInfo", userInfo);
		startActivity(intent);
		EditUserSetting3Activity.this.finish();
		super.onBackPressed();
	}
	private void initViews(){
		editUserTitle=(TextView) findViewById(R.id.edit_user_title3);
		oldPassWord=(EditText) findViewById(R.id.old_password);
		newPassWord=(EditText) findViewById(R.id.new_password);
		confirmPassWord=(EditText) findViewById(R.id.confirm_password);
	}
	/**
	 * Requires a "userInfo" extra; if the extra is missing, the getUsername call throws. The title
	 * shows "Edit user" followed by the quoted user name.
	 */
	private void initInfo(){
		Intent i=this.getIntent();
        userInfo=(UserInfo) i.getSerializableExtra("userInfo");
        editUserTitle.setText("编辑用户"+"\""+userInfo.getUsername()+"\"");
	}
	public void performOnClick(View v){
		if(v.getId()==R.id.finish_change_password){
			// Stops at the first failing field, so at most one error is shown per click.
			if(textValidation(oldPassWord.getText().toString(),newPassWord.getText().toString(), confirmPassWord.getText().toString())){
				if(!Utils.hasNetworkConnected()){
		 			Toast.makeText(EditUserSetting3Activity.this,getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		 			return ;
		 		}
				// Dialog and observer are set up before Process(1) starts, so a reply cannot come
				// in before a listener exists.
				VerifyServer verifyServer=VerifyServer.getInstance();
				verifyServer.setChangePassInfo(userInfo.getServer(),userInfo.getPort(), userInfo.getUsername(), oldPassWord.getText().toString(), newPassWord.getText().toString());
				showDialog(LOGIN_PROGRESS_DIALOG);
	    		verifyServer.Process(1);
			    
			}
			
		}else if(v.getId()==R.id.cancel_change_password){
			Intent intent=new Intent(EditUserSetting3Activity.this,EditUserSetting2Activity.class);
	        intent.putExtra("userInfo", userInfo);
			startActivity(intent);
			EditUserSetting3Activity.this.finish();
		}
	}
	/**
	 * Checks in fixed order: old password empty, new password empty, confirmation empty, then
	 * confirmation different from the new password. For example, "a", "b", "c" fails only on the
	 * last check, with an error on the confirm field.
	 */
	private boolean textValidation(String curpassword,String newpassword,String againPassword){
		if(curpassword.equals("")||curpassword.length()==0){
			oldPassWord.setError("原密码不能为空");
			return false;
		}else if(newpassword.equals("")||newpassword.length()==0){
			newPassWord.setError("新密码不能为空");
			return false;
		}else if(againPassword.equals("")||againPassword.length()==0){
			confirmPassWord.setError("再次输入密码不能为空");
			return false;
		}else if(!againPassword.equals(newpassword)){
		     confirmPassWord.setError("两次新密码不一致");
		     return false;
		}else {
			return true;
		}
		
	}
}
