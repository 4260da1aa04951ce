/*
 * Empty Activity base class that both screens below extend, adding no behavior.
 */
package com.galsavo.remote.newdata;

import android.app.Activity;

public class BaseActivity extends Activity {

}
