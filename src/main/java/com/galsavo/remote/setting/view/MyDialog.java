package com.galsavo.remote.setting.view;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog of the app chooser's password, about, help, feedback and logoff boxes, shown with the
 * given theme. The caller sets its content and size.
 */
public class MyDialog extends Dialog {

    public MyDialog(Context context, int theme) {
        super(context, theme);
    }
}
