/*
 * Lets the user pick one remote input method from the list kept by the RemoteInputMethod
 * singleton, and toggle ServerApp's clipboard flag. Picking a row rewrites the selected flag on
 * every entry of that shared list. The chosen entry is then returned to the caller under
 * "remotemethodinfo" with result code RESPONSE_CHANGE_INPUTMETHOD, and the screen finishes. The
 * adapter and the click handler both work on the list returned by getInfoList.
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
import android.widget.ToggleButton;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.inputmethod.RemoteInputMethod;
import com.galsavo.remote.inputmethod.RemoteMethodInfo;
import com.galsavo.remote.model.ServerApp;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class InputMethodActivity extends Activity implements Observer {
	private static final String TAG = "InputMethodActivity";
	private static final boolean DBG = true;
	public static final int RESPONSE_CHANGE_INPUTMETHOD = 0;

	private ListView inputmethodList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inputmethod_view);

		inputmethodList = (ListView) findViewById(R.id.inputmethod);
		// The adapter takes the list once, when it is built, so rows reflect its entries at that
		// time.
		final InputMethodAdapter adapter = new InputMethodAdapter(InputMethodActivity.this);
		inputmethodList.setAdapter(adapter);
		final InputMethodActivity thisActivity = this;
		inputmethodList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RemoteMethodInfo chosen = (RemoteMethodInfo) adapter.getItem(position);
				ArrayList<RemoteMethodInfo> infoList = 
					RemoteInputMethod.getInstance().getInfoList();
				// Marks each entry whose id equals the chosen one's as selected with 1, and sets
				// all others to 0, so the shared list holds the new choice for later screens.
				for(RemoteMethodInfo info : infoList) {
					if(info.getId() == chosen.getId()) {
						info.setIsSelected(1);
					}
					else {
						info.setIsSelected(0);
					}
				}
				Intent intent = new Intent();
				// The chosen entry itself travels in the result intent.
				intent.putExtra("remotemethodinfo", chosen);
				thisActivity.setResult(RESPONSE_CHANGE_INPUTMETHOD, intent);
				thisActivity.finish();
			}
			
		});
		ToggleButton isSelectedImage = (ToggleButton)findViewById(R.id.is_selected);
		// Any nonzero flag shows as checked. The click case below writes back only 1 or 0.
		isSelectedImage.setChecked(ServerApp.getEnable_clipboard_buf() != 0);
		
	}

	class InputMethodAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<RemoteMethodInfo> m_infoList; 

		public InputMethodAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			m_infoList = RemoteInputMethod
					.getInstance().getInfoList();
		}

		public int getCount() {
			return m_infoList.size();
		}

		public Object getItem(int position) {
			return m_infoList.get(position);
		}

		public long getItemId(int position) {
			// Row ids come from the entries' own ids rather than their positions.
			return m_infoList.get(position).getId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is never reused.
			LinearLayout layout = (LinearLayout) mInflater.inflate(
					R.layout.inputmethod_item, parent, false);
			TextView name = (TextView) layout.findViewById(R.id.inputmethod_name);
			name.setText(m_infoList.get(position).getName());
			ImageView isSelectedImage = (ImageView)layout.findViewById(R.id.is_selected);
			// Only a selected row gets the checked image. Other rows keep whatever the layout
			// defines.
			if(m_infoList.get(position).getIsSelected() == 1)
				isSelectedImage.setImageResource(R.drawable.checked);
			return layout;
		}
	}

	public void performOnClick(View v) {
		switch(v.getId()) {
		case R.id.finish_inputmethod_list:
			this.finish();
			break;
		case R.id.is_selected:
			ToggleButton isSelectedButton = (ToggleButton) v;
			ServerApp.setEnable_clipboard_buf(isSelectedButton
					.isChecked() ? 1
					: 0);
			break;
		case R.id.open_server_inputmethod_setting:
			// Calls the static RDPConnection dialog hook, then closes this list.
			RDPConnection.showServerInputDialog();
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Registered as an Observer, but incoming updates are ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {

	}

}
