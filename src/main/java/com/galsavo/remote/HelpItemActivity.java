/*
 * Shows one help topic, chosen by the "position" extra, as a title plus detail text. The text
 * comes from two parallel string arrays. Back and the back button reopen HelpListActivity, while
 * the finish button only closes this screen.
 */
package com.galsavo.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dornemex.cloudapp.R;

public class HelpItemActivity extends Activity{
	private TextView helpItemTitleText=null;
	private TextView helpDetailText=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_item_layout);
		init();
	}
	@Override
	public void onBackPressed() {
		// The list finishes itself when it opens an item, so it has to be started again here.
		Intent intent=new Intent(HelpItemActivity.this,HelpListActivity.class);
		startActivity(intent);
		HelpItemActivity.this.finish();
	}
	private void init(){
		helpItemTitleText=(TextView) findViewById(R.id.help_item_title);
		helpDetailText=(TextView) findViewById(R.id.help_detail);
		// A default of -1 means no extra was sent. In that case the two text views keep their
		// layout text.
		int helpToIndex=this.getIntent().getIntExtra("position",-1);
		if(helpToIndex!=-1){
			String [] helpItemTitles=getResources().getStringArray(R.array.help_list_strs);
			String [] helpDetails=getResources().getStringArray(R.array.help_list_details);
			// The same index is used in both arrays, so entry n of help_list_strs must match entry
			// n of help_list_details.
			helpItemTitleText.setText(helpItemTitles[helpToIndex]);
			helpDetailText.setText(helpDetails[helpToIndex]);
		}
	}
	public void performOnClick(View v){
		if(v.getId()==R.id.back_help_list){
			Intent intent=new Intent(this,HelpListActivity.class);
			startActivity(intent);
			this.finish();
		}else if(v.getId()==R.id.finish_help_item){
			this.finish();
		}
	}
}
