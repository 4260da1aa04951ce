/*
 * Callbacks for server reached, app list received, icon saved and login success.
 */
package com.galsavo.remote.verify;

public interface NewVerifyCallback {
    void onServerOK();
    void onVerifyAppListGotten();
    void onIconSaved();
    void onVerifyLoginSuccess();
}
