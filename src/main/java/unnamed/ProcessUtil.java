package unnamed;

import android.app.Activity;

import com.galsavo.remote.newdata.presenter.WebProPresenter;

import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

/**
 * The other portal's session steps, run by the program's WebProPresenter for the screen given to
 * reset: its session settings, the login type and the logout.
 */
public class ProcessUtil {

    /** The screen the cloud services open their sessions from. */
    public Activity activity;

    private WebProPresenter presenter;

    /**
     * Called when a portal screen starts (KingdeeKisCloudService.initNotch): a new presenter for it
     * sets the session's server, port and sizes afresh.
     */
    public static void reset(Activity activity) {
        ProcessUtil util = AppState.getInstance().processUtil;
        util.activity = activity;
        util.presenter = new WebProPresenter(activity);
    }

    /** Records the login type (1 public, 2 private) of the service whose presenter logs in. */
    public void bindPresenter(Object loginPresenter, int loginType) {
        presenter.setLoginType(loginType);
    }

    /**
     * WebProPresenter.loginOut: the gateway logout, the RDP logoff and disconnect, the session
     * service stopped; then the callback, when there is one.
     */
    public void logout(LogoutCallback callback) {
        presenter.loginOut(callback == null ? null : new CompletionHandler<JSONObject>() {
            @Override
            public void complete(JSONObject answer) {
                callback.onFinish();
            }

            @Override
            public void complete() {
                callback.onFinish();
            }

            @Override
            public void setProgressData(JSONObject progress) {
            }
        });
    }
}
