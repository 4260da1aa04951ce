package unnamed;

import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

/**
 * Outcome of a cloud login or product request of the other portal's services.
 */
public interface LoginCallback {

    void onFailure(Object error);

    void onSuccess(Object json);

    void onComplete();

    /**
     * The program's presenters answer through a CompletionHandler with WebJsApi's answers: a final
     * answer without text completes the request, one with text fails with that text. Progress
     * reports have no call here.
     */
    static CompletionHandler<JSONObject> asHandler(LoginCallback callback) {
        return new CompletionHandler<JSONObject>() {
            @Override
            public void complete(JSONObject answer) {
                String msg = answer.optString("msg");
                if (msg.isEmpty()) {
                    callback.onComplete();
                } else {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void complete() {
                callback.onComplete();
            }

            @Override
            public void setProgressData(JSONObject progress) {
            }
        };
    }
}
