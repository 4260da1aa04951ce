package com.galsavo.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.SettingInfo;

/**
 * The remote screen size, chosen from a list; the chosen width and height are stored through
 * SettingInfo and the check mark moves to them. Like SettingsColorActivity, leaving starts a new
 * SettingsActivity, since that screen finished itself before opening this one.
 */
public class SettingsScreenActivity extends Activity {
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);
        listView = (ListView) findViewById(R.id.screen_list);
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setAdapter(new ScreenSettingAdapter(this));
    }

    @Override
    public void onBackPressed() {
        backToSettings();
    }

    public void performOnClick(View view) {
        switch (view.getId()) {
            case R.id.back_to_setting:
                backToSettings();
                break;
            default:
                break;
        }
    }

    private void backToSettings() {
        startActivity(new Intent(SettingsScreenActivity.this, SettingsActivity.class));
        finish();
    }

    /** "1024x768" → {1024, 768}. */
    private static int[] parseSize(String size) {
        String[] parts = size.trim().split("[xX]");
        return new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
    }

    private class ScreenSettingAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final String[] mSizes;
        private final int mWidth;
        private final int mHeight;

        /**
         * The check mark follows the stored size: SettingInfo's getWidth/getHeight give a size
         * derived from the device screen, not the stored one, so the stored values are read from
         * SettingInfo's preferences (same keys and defaults).
         */
        ScreenSettingAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mSizes = context.getResources().getStringArray(R.array.screen_size_array);
            SharedPreferences prefs = context.getSharedPreferences(SettingInfo.USER_PRE, 0);
            mWidth = prefs.getInt("width", 1024);
            mHeight = prefs.getInt("height", 768);
        }

        @Override
        public int getCount() {
            return mSizes.length;
        }

        @Override
        public Object getItem(int position) {
            return parseSize(mSizes[position]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.color_set_list_item, null, false);
            TextView text = (TextView) row.findViewById(R.id.color_set_text);
            ImageView checkImage = (ImageView) row.findViewById(R.id.color_set_pic);
            int[] size = (int[]) getItem(position);
            text.setText(size[0] + "x" + size[1]);
            if (size[0] == mWidth && size[1] == mHeight) {
                checkImage.setImageResource(R.drawable.checked);
            }
            row.setBackgroundResource(R.drawable.setting_item_selector);
            return row;
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int[] size = (int[]) listView.getAdapter().getItem(position);
            SettingInfo settingInfo = SettingInfo.getInstance();
            settingInfo.setWidth(size[0]);
            settingInfo.setHeight(size[1]);
            // A new adapter reads the stored size again, which moves the check mark.
            listView.setAdapter(new ScreenSettingAdapter(SettingsScreenActivity.this));
        }
    }
}
