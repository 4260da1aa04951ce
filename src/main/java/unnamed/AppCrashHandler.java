package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * The process's crash handler (set by PApplication): it records the crash in the log and hands it
 * on to the handler that was in place before it.
 */
public class AppCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final AppCrashHandler instance = new AppCrashHandler();

    public Thread.UncaughtExceptionHandler defaultHandler;
    public Context context;

    public static AppCrashHandler getInstance() {
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e("AppCrashHandler", "uncaught in " + thread.getName(), e);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        }
    }
}
