package com.galsavo.remote.setting.view;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog of the settings, loading and find-password screens, shown with the given theme. The
 * caller sets its content, size and behaviour.
 */
public class SettingDialog extends Dialog {

    public SettingDialog(Context context, int theme) {
        super(context, theme);
    }
}
