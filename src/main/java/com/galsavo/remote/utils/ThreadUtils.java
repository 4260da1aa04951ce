/*
 * Runs a callback's work on a new background thread and then its UI part on the activity's main
 * thread, plus a sleep helper.
 */
package com.galsavo.remote.utils;

import android.app.Activity;

public class ThreadUtils {

    public static void SingleSubToUIThread(Activity activity, Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.runOnSubThread();
                // runOnMainThread is posted only after runOnSubThread returns. If runOnSubThread
                // throws, the UI part never runs.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.runOnMainThread();
                    }
                });
            }
        }).start();
    }

    public static void SleepQuiet(int mils) {
        try {
            // An interrupt is logged and swallowed, and the thread's interrupted flag stays
            // cleared.
            Thread.sleep(mils);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public interface Callback {
        public void runOnSubThread();

        public void runOnMainThread();
    }

}
