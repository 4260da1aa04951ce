package com.dornemex.kis.cloud.ui;

import android.app.Activity;

/**
 * Activity的基类
 */
public class BaseActivity extends Activity {
}
