/*
 * Puts AppCrashHandler in front of the previous default uncaught-exception handler, which is kept
 * in defaultHandler. initService runs only afterwards, so a crash during service setup already
 * reaches the handler.
 */
package com.dornemex.kis.cloud.globle;

import android.app.Application;

import com.dornemex.cloudservice.KingdeeKisCloudService;

import unnamed.AppCrashHandler;

public class PApplication extends Application{

    @Override
    public void onCreate() {
        super.onCreate();
        AppCrashHandler handler = AppCrashHandler.getInstance();
        handler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        handler.context = this.getApplicationContext();

        KingdeeKisCloudService.initService(this);
    }
}
