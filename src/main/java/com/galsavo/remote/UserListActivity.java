/*
 * Keeps a list of the saved accounts from SettingInfo and sends back the one the user picks.
 * onCreate only wires the list to an empty adapter; onResume fills it, and row clicks go through
 * chooseUser. The edit and add buttons start their screens without waiting for a result, so their
 * changes appear through the next onResume reload. The adapter builds each row in code and reads
 * SettingInfo again to place the check mark.
 */
package com.galsavo.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.model.UserInfo;

import java.util.ArrayList;

/**
 * The saved accounts. Choosing one returns it to the caller (RESULT_OK, extra "userInfo"); each
 * row's edit button opens EditUserSetting1Activity for it, and the add button starts
 * AddServerActivity. The list is read again every time the screen comes back.
 */
public class UserListActivity extends Activity {

    private ListView listView;
    private UserListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_list);

        listView = (ListView) findViewById(R.id.user_listview);
        // The empty view shows whenever the adapter has no rows: briefly, before onResume fills
        // it, and whenever no account is saved.
        listView.setEmptyView(findViewById(R.id.user_list_empty));
        // The adapter starts with an empty list. onResume always runs after onCreate, so the list
        // is filled before the user can touch it.
        adapter = new UserListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header rows, so the clicked position indexes the adapter's list
                // directly.
                chooseUser((UserInfo) adapter.getItem(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading here rather than in onCreate picks up accounts added or edited on the screens
        // this one opened. A null list becomes an empty one in setUsers.
        adapter.setUsers(SettingInfo.getInstance().getUserInfoList());
    }

    public void performOnClick(View view) {
        switch (view.getId()) {
            case R.id.add_user_list:
                startActivity(new Intent(UserListActivity.this, AddServerActivity.class));
                break;
            case R.id.finish_user_list:
                // Finishing without setResult leaves the Activity default, RESULT_CANCELED, so the
                // caller receives no account.
                finish();
                break;
            default:
                break;
        }
    }

    private void chooseUser(UserInfo userInfo) {
        Intent data = new Intent();
        // The extra needs UserInfo to be Serializable, and the whole object goes into it, password
        // included.
        data.putExtra("userInfo", userInfo);
        setResult(RESULT_OK, data);
        finish();
    }

    private void editUser(UserInfo userInfo) {
        Intent intent = new Intent(UserListActivity.this, EditUserSetting1Activity.class);
        intent.putExtra("userInfo", userInfo);
        startActivity(intent);
    }

    /**
     * One row per account: name, server:port, a check mark on the account in use, and an edit
     * button.
     */
    private class UserListAdapter extends BaseAdapter {
        private final Context mContext;
        private final float mDensity;
        private ArrayList<UserInfo> mUsers = new ArrayList<UserInfo>();

        UserListAdapter(Context context) {
            mContext = context;
            mDensity = context.getResources().getDisplayMetrics().density;
        }

        void setUsers(ArrayList<UserInfo> users) {
            // Replacing null with an empty list keeps getCount and getItem from throwing.
            mUsers = users == null ? new ArrayList<UserInfo>() : users;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return mUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the account's database id, not the row position.
            return mUsers.get(position).getId();
        }

        private int dp(int value) {
            // The result is truncated to whole pixels. For example, at density 1.5, dp(56) gives
            // 84 and dp(6) gives 9.
            return (int) (value * mDensity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final UserInfo user = mUsers.get(position);

            // convertView is ignored, so every call builds a fresh row.
            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(56));
            row.setPadding(dp(16), dp(6), dp(8), dp(6));
            row.setBackgroundResource(R.drawable.setting_item_selector);

            LinearLayout texts = new LinearLayout(mContext);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(mContext);
            name.setText(user.getUsername());
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            name.setTextColor(getResources().getColor(R.color.text_dark));
            TextView server = new TextView(mContext);
            server.setText(user.getServer() + ":" + user.getPort());
            server.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            server.setTextColor(getResources().getColor(R.color.text_gray));
            texts.addView(name);
            texts.addView(server);
            // Zero width with weight 1 lets the text column take the space left over, which pushes
            // the check mark and edit button to the right edge.
            row.addView(texts, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            ImageView check = new ImageView(mContext);
            // Only the name and server are compared, not the port. An account on the same server
            // and user but another port is also marked.
            if (isCurrentUser(user)) {
                check.setImageResource(R.drawable.checked);
            }
            row.addView(check, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            Button edit = new Button(mContext);
            edit.setText("编辑");
            // Not focusable, so the row itself still takes the click that chooses the account.
            edit.setFocusable(false);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // user is the final copy captured for this row, so the button edits this row's
                    // account even after the list is reloaded.
                    editUser(user);
                }
            });
            LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            editParams.leftMargin = dp(8);
            row.addView(edit, editParams);
            return row;
        }

        private boolean isCurrentUser(UserInfo user) {
            SettingInfo settingInfo = SettingInfo.getInstance();
            // The fields of the row are checked for null. A null stored name or server never
            // matches, since equals(null) is false.
            return user.getUsername() != null && user.getUsername().equals(settingInfo.getUsername())
                    && user.getServer() != null && user.getServer().equals(settingInfo.getServer());
        }
    }
}
