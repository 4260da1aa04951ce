package unnamed;

import android.app.Application;

/**
 * Process-wide state of the other portal's services, filled by KingdeeKisCloudService.initService.
 */
public class AppState {

    private static final AppState instance = new AppState();

    public Application application;
    public boolean isDebug;
    public boolean isRelease;
    public boolean initialized;
    public ProcessUtil processUtil;

    public static AppState getInstance() {
        return instance;
    }
}
