/*
 * Shows the welcome layout as a plain screen, clearing the window background before setting the
 * layout.
 */
package com.galsavo.remote.newdata;

import android.os.Bundle;

import com.dornemex.cloudapp.R;

public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉窗口背景
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.ac_welcome);
    }

}
