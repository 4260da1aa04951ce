/*
 * Static Android helpers: one checks for any connected network, one checks that external storage
 * is mounted writable, one flags an empty EditText, and two do paging arithmetic that splits a
 * count into full pages plus a remainder. getNetType is the only instance method, and it tells
 * mobile data from Wi-Fi. Both network checks reach the ConnectivityManager through the App
 * singleton, so App.getInstance() must be ready before they run.
 */
package com.galsavo.remote.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Environment;
import android.util.Pair;
import android.widget.EditText;

import com.galsavo.remote.App;

public class Utils {
    private static final String TAG = "Utils";
    private static final boolean DBG = false;

    public static final boolean DEVELOPER_MODE = true;

    @SuppressWarnings("deprecation")
    public static boolean hasNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance()
                .getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true at the first network of any type whose state is CONNECTED, and an empty
        // array falls through to false. getAllNetworkInfo is deprecated, which is why the warning
        // is suppressed above.
        NetworkInfo[] nis = cm.getAllNetworkInfo();
        for (NetworkInfo ni : nis)
            if (ni.getState().name().equals("CONNECTED"))
                return true;
        return false;
    }


    public static boolean validateEditText(EditText editText, String error) {
        // Text made only of whitespace has a nonzero length and passes. Only truly empty text sets
        // the error on the field and returns false.
        if (editText.getText().equals("") || (editText.getText().toString().length() == 0)) {
            editText.setError(error);
            return false;
        }
        return true;
    }

    public static boolean isSDCardAvailable() {
        String status = Environment.getExternalStorageState();

        boolean mSDCardMountedReadOnly = false;
        boolean mSDCardAvailable = false;
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            mSDCardAvailable = true;
            mSDCardMountedReadOnly = false;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
            mSDCardAvailable = true;
            mSDCardMountedReadOnly = true;
        }

        // Only MEDIA_MOUNTED yields true. A read-only mount sets both flags and so returns false,
        // as does any other storage state.
        return (mSDCardAvailable && !mSDCardMountedReadOnly);
    }


    /**
     * Returns 1 for connected mobile data, 2 for connected Wi-Fi and 0 otherwise. Mobile is
     * checked first, so when both are up the result is 1.
     */
    public int getNetType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mobNetInfo != null) {
            State mobState = mobNetInfo.getState();
            LogUtil.d("TAG", "mobileState = " + mobState.toString());
            if (mobState.toString().equals("CONNECTED"))


                return 1;
        }
        if (wifiNetInfo != null) {
            State wifiState = wifiNetInfo.getState();
            LogUtil.d("TAG", "wifiState = " + wifiState.toString());
            if (wifiState.toString().equals("CONNECTED"))


                return 2;
        }
        return 0;
    }

    public static Pair<Integer, Integer> getFlipperCount(int count) {
        // Truncating gives the number of full pages of 8. For example, count 19 gives 19/8 =
        // 2.375, cut to 2 with 3 left over, so the pair is (2, 3), while 16 gives (2, 0). Both
        // branches below return the same pair.
        int view_count = (int) ((count) / (float) 8);
        int lastViewCount = (count) % (8);

        if (lastViewCount != 0) {
            return new Pair<Integer, Integer>(view_count, lastViewCount);
        } else {
            return new Pair<Integer, Integer>(view_count, lastViewCount);
        }

    }

    public static Pair<Integer, Integer> getFlipperCount(int count, int query_count) {
        int view_count = (int) ((count) / (float) query_count);
        // A query_count of 0 makes the modulo throw ArithmeticException. Any other page size is
        // split the same way as in the eight-per-page overload.
        int lastViewCount = (count) % (query_count);

        if (lastViewCount != 0) {
            return new Pair<Integer, Integer>(view_count, lastViewCount);
        } else {
            return new Pair<Integer, Integer>(view_count, lastViewCount);
        }

    }
}
