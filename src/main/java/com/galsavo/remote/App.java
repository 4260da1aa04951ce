package com.galsavo.remote;

import android.graphics.Bitmap;

import com.dornemex.kis.cloud.globle.PApplication;

/**
 * Application of the program. PApplication sets up the other portal's services. It keeps the single
 * instance for code that has no Context at hand, loads the native remote-desktop library, and holds
 * the process-wide flags of the login screens.
 * The flags live in memory only, so a new process starts from the defaults below.
 */
public class App extends PApplication {

    private static App instance;

    /** True until the login screen has run once in this process. */
    private boolean firstLogin = true;
    /** Auto-login is allowed once; the login screen clears it when it starts the auto-login. */
    private boolean isAutoLoginable = true;
    /**
     * False right after an account was added (AddUserActivity), so the login screen shows the
     * typed password once and then sets it back to true.
     */
    private boolean isOverAddUser = true;
    /** True while the SMS code form is shown. */
    private boolean smsRecy = false;
    /** True while the SMS receiver is registered. */
    private boolean smsRegistered = false;
    private int currentColor = 16;
    private int barHeight = 0;

    private Bitmap bitmap;
    private int bitmapWidth;
    private int bitmapHeight;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        System.loadLibrary("rdpclient");
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public boolean getIsAutoLoginable() {
        return isAutoLoginable;
    }

    public void setIsAutoLoginable(boolean isAutoLoginable) {
        this.isAutoLoginable = isAutoLoginable;
    }

    public boolean isOverAddUser() {
        return isOverAddUser;
    }

    public void setIsOverAddUser(boolean isOverAddUser) {
        this.isOverAddUser = isOverAddUser;
    }

    public boolean getSmsRecy() {
        return smsRecy;
    }

    public void setSmsRecy(boolean smsRecy) {
        this.smsRecy = smsRecy;
    }

    public boolean getSmsRegistered() {
        return smsRegistered;
    }

    public void setSmsRegistered(boolean smsRegistered) {
        this.smsRegistered = smsRegistered;
    }

    public void setCurrentColor(int currentColor) {
        this.currentColor = currentColor;
    }

    public int getBarHeight() {
        return barHeight;
    }

    public void setBarHeight(int barHeight) {
        this.barHeight = barHeight;
    }

    /** The cached frame bitmap; nothing stores one, so it stays null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }
}
