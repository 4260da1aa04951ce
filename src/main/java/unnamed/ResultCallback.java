package unnamed;

/**
 * The answer to one of the page's calls (see JsBridge).
 */
public interface ResultCallback<T> {

    void onSuccess(T result);

    void onFailure(T result);

    /** Ends the call without a value. */
    void onComplete();
}
