package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The welcome cover over the other portal's page. It shows for 3 s, as on the program's portal,
 * or until the page reports a route other than its login page; then it goes, and the page's
 * welcome requests are answered.
 */
public class WelcomeController {

    /** The page's last route, in lower case. */
    public String currentUrl;

    public boolean finished;

    private final Handler handler;
    private final List<ResultCallback<JSONObject>> waiting = new ArrayList<>();
    private View cover;

    public WelcomeController(Activity activity) {
        handler = new Handler(activity.getMainLooper());
    }

    public void attachView(View cover) {
        this.cover = cover;
    }

    public void start() {
        handler.postDelayed(this::finish, 3000);
    }

    /** A route of the page while the cover shows (lower case). */
    public void handleUrl(String url) {
        if (!url.contains("#login")) {
            finish();
        }
    }

    /** The page asks when the cover has gone: answered then, or at once when it has. */
    public void handleRequest(ResultCallback<JSONObject> callback) {
        if (finished) {
            callback.onSuccess(JsBridge.buildResult("", null, true));
        } else {
            waiting.add(callback);
        }
    }

    private void finish() {
        finished = true;
        handler.removeCallbacksAndMessages(null);
        cover.setVisibility(View.GONE);
        for (ResultCallback<JSONObject> callback : waiting) {
            callback.onSuccess(JsBridge.buildResult("", null, true));
        }
        waiting.clear();
    }
}
