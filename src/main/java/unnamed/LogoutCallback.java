package unnamed;

/**
 * Told when a logout has run through.
 */
public interface LogoutCallback {

    void onFinish();
}
