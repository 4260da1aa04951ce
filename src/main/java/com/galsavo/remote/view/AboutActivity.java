/*
 * Shows the about screen without a title bar and closes it when the finish_about view is clicked.
 */
package com.galsavo.remote.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dornemex.cloudapp.R;

public class AboutActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, which the framework requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
    public void performOnClick(View v) 
    {
		int id = v.getId();
		switch (id) {
		case R.id.finish_about:
			finish();
			break;
		}
	}
}
