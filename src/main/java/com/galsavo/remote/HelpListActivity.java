/*
 * Lists the help topic titles from the help_list_strs array. Tapping a row opens HelpItemActivity
 * with that row's position and closes the list, and the item screen recreates the list when the
 * user goes back. The finish button closes the list.
 */
package com.galsavo.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dornemex.cloudapp.R;

public class HelpListActivity extends Activity{
	private ListView listView=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);       
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_list);
		initViews();
		initInfo();
	}
	private void initViews(){
		listView=(ListView) findViewById(R.id.help_listview);
		// The adapter reads the titles once, when it is built.
		listView.setAdapter(new HelpItemAdapter(HelpListActivity.this));
		listView.setOnItemClickListener(itemClickListener);
	}
	/*
	 *   Item点击事件响应
	 */
	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			Intent intent=new Intent(HelpListActivity.this,HelpItemActivity.class);
			// The row position doubles as the array index that HelpItemActivity reads. For
			// example, tapping the third row sends 2.
			intent.putExtra("position", position);
			startActivity(intent);
			// Finishing here keeps only one help screen on the back stack.
			HelpListActivity.this.finish();
		}
	};
	public void performOnClick(View v){
		if(v.getId()==R.id.finish_help_list){
			HelpListActivity.this.finish();
		}
	}
	private void initInfo(){
	
	}
	/*
	 * 自定义adapter
	 */
	private class HelpItemAdapter extends BaseAdapter{
		 /**
		  * Holds the title strings. Their length drives getCount, and position indexes into them.
		  */
		 private LayoutInflater inflater=null;  
		 public String[] helpItems;
		 public HelpItemAdapter(Activity activity){   
			 inflater=activity.getLayoutInflater();
			 helpItems=activity.getResources().getStringArray(R.array.help_list_strs);
		 }	 
		 @Override
			public int getCount() {
				return helpItems.length;
		   }
		 @Override
			public Object getItem(int position) {
				return helpItems[position];
			}
			@Override
			public long getItemId(int position) {
				// The id is simply the position, since each row is one array entry.
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {         
				View view=null;
				// Rows are inflated fresh on every call, and convertView is never reused. A
				// position at or past the end returns null.
				if(position<helpItems.length){
					view=inflater.inflate(R.layout.help_item, null);
					TextView helpItemName=(TextView)view.findViewById(R.id.help_item_name);
					helpItemName.setText(helpItems[position]);
				}
				return view;
			}
	}
}
