package com.galsavo.remote.view;

import android.view.View;
import android.widget.PopupWindow;

public class PopInstance {
    public static PopupWindow INSTANCE1;
    public static PopupWindow INSTANCE2;
    public static PopupWindow INSTANCE3;

    /**
     * Lazily creates one shared window. Later calls with the same view return it; a call with
     * another view gets a new window for that view, so no earlier screen's view stays its content.
     */
    public static PopupWindow getInstance1(View v) {
        if (INSTANCE1 == null || INSTANCE1.getContentView() != v) {
            INSTANCE1 = new PopupWindow(v, 300, 60);
        }
        return INSTANCE1;
    }

    public static PopupWindow getInstance2(View v) {
        if (INSTANCE2 == null || INSTANCE2.getContentView() != v) {
            INSTANCE2 = new PopupWindow(v, 3, 35);
        }
        return INSTANCE2;
    }

    public static PopupWindow getInstance3(View v) {
        if (INSTANCE3 == null || INSTANCE3.getContentView() != v) {
            INSTANCE3 = new PopupWindow(v, 3, 35);
        }
        return INSTANCE3;
    }

}
