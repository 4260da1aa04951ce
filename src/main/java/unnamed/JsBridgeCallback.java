package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The bridge's messageHandler: runs the page's calls on the main thread in the order they came,
 * and none once the bridge is released.
 */
public class JsBridgeCallback extends Handler {

    private final JsBridge bridge;

    public JsBridgeCallback(JsBridge bridge) {
        super(Looper.getMainLooper());
        this.bridge = bridge;
    }

    @Override
    public void handleMessage(Message msg) {
        if (!bridge.released) {
            ((Runnable) msg.obj).run();
        }
    }
}
