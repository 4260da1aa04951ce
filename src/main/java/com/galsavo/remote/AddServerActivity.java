/*
 * Collects a server address and port as the first step of adding a connection, pre-filling both
 * fields from the shared SettingInfo singleton. Pressing next validates the trimmed text, writes
 * it back to that singleton and moves on to AddUserActivity, while cancel just closes the screen.
 */
package com.galsavo.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.SettingInfo;

public class AddServerActivity extends Activity {
	private static final String TAG = "AddServerActivity";
	private final static boolean DBG = true;
	
	private EditText server;
	private EditText port;
	private SettingInfo settingInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, so this call comes
		// before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_server);
		
		server = (EditText) findViewById(R.id.server);
		port = (EditText) findViewById(R.id.port);
		
		settingInfo = SettingInfo.getInstance();
		//set server & port if exists
		server.setText(settingInfo.getServer());
		// A port of 0 means none has been stored yet, so the field is left blank rather than
		// showing "0".
		if(settingInfo.getPort() != 0) {
			port.setText("" + settingInfo.getPort());
		}
	}
	
	public void performOnClick (View v) {
		switch(v.getId()) {
		case R.id.next :
			String serverText = server.getText().toString().trim();
			String portText = port.getText().toString().trim();
			
			if(textValidation(serverText, portText)) {
				settingInfo.setServer(serverText);
				// This parseInt cannot throw, because textValidation only passes 1 to 5 plain
				// digits.
				settingInfo.setPort(Integer.parseInt(portText));
				Intent intent = new Intent(AddServerActivity.this, AddUserActivity.class);
				startActivity(intent);
				// The screen finishes after starting the next step, so going back from
				// AddUserActivity relies on that activity starting this one again.
				finish();
			}
			break;
		case R.id.cancel :
			finish();
			break;
		}
	}
	
	/**
	 * Only the first failing field gets an error. The server is checked before the port, so an
	 * empty server hides any port problem.
	 */
	public Boolean textValidation(String serverText, String portText) {

		if (serverText.length() == 0 || serverText.equals("")) {
			server.setError(getResources().getString(R.string.server_error));
			return false;
		}

		// Empty text, non-digits and values outside 1-65535 are refused here.
		if (portText.length() == 0 || portText.equals("") || !portText.matches("\\d{1,5}")
				|| Integer.parseInt(portText) < 1 || Integer.parseInt(portText) > 65535) {
			// For "70000" the digit pattern matches but the range check fails, so this error is
			// shown. "0080" parses to 80 and passes.
			port.setError(getResources().getString(R.string.port_error));
			return false;
		}

		return true;
	}

}
