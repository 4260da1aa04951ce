package com.galsavo.remote.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galsavo.remote.MainActivity;

/**
 * Soft keyboard helpers.
 */
public class KeyBoardUtil {

    public static void showKeyBoard(View view, Activity activity) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public static void hideKeyBoard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Height of the window part the keyboard covers: the root view's height less the bottom of
     * the visible display frame. 0 when nothing covers the window.
     */
    public static int getKeyBoardHeight(Activity activity, View view) {
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        int rootHeight = view.getRootView().getHeight();
        int height = rootHeight - r.bottom;
        return height > 0 ? height : 0;
    }

    /**
     * The keyboard counts as shown when it covers more than a quarter of the window, which is
     * more than a navigation bar takes.
     */
    public static boolean isKeyBoardShown(MainActivity activity) {
        View decorView = activity.getWindow().getDecorView();
        int rootHeight = decorView.getRootView().getHeight();
        return rootHeight > 0 && getKeyBoardHeight(activity, decorView) > rootHeight / 4;
    }
}
