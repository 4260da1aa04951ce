/*
 * Shows a small copy, paste and select-all menu as a popup at a given screen point and turns each
 * button tap into scancode input sent through RDPConnection. The constructor stores the menu view
 * and the point, then wires its three buttons to this listener. showPop obtains the PopupWindow
 * from PopInstance and must run before any tap, because dismissPop uses the window that showPop
 * assigns. Copy sets a flag and highlights its button, and a later paste restores the button's
 * normal background.
 */
package com.galsavo.remote.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.PopupWindow;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.RDPConnection.RDP_KEY_ACTION;

/**
 * 自定义选项菜单
 *
 */
public class SelectPop implements OnClickListener {

    private Context context;

    private View popView;

    public PopupWindow popupWindow;

    private int popX, popY;

    private Button copyBtn, pasteBtn, allSelectBtn;

    private boolean isCopySelect = false;

    /**
     * parentView must already contain the copy, paste and select-all buttons, because init looks
     * them up inside it; x and y are the point that showPop offsets from.
     */
    public SelectPop(Context context, View parentView, int x, int y) {
        this.context = context;
        popView = parentView;
        popX = x;
        popY = y;
        init();

    }

    private void init() {

        copyBtn = (Button) popView.findViewById(R.id.copy_btn);
        pasteBtn = (Button) popView.findViewById(R.id.paste_btn);
        allSelectBtn = (Button) popView.findViewById(R.id.allselect_btn);

        copyBtn.setOnClickListener(this);
        pasteBtn.setOnClickListener(this);
        allSelectBtn.setOnClickListener(this);
    }

    public void showPop(View view) {
        // The popup's top-left corner goes left of and above the stored point, so popX 300 and
        // popY 200 show it at 190, 105.
        int x = popX - 110;
        int y = popY - 95;
        popupWindow = PopInstance.getInstance1(popView);
        popupWindow.setOutsideTouchable(true);

        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);

    }

    private void dismissPop() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Select-all sends no keys; it only closes the menu.
            case R.id.allselect_btn:
                dismissPop();
                break;
            case R.id.copy_btn:

                // Ctrl+C
                isCopySelect = true;
                copyBtn.setBackgroundResource(R.drawable.copyfuction_select);
                // Ctrl (29) goes first and again last, with the release flag on the last two calls,
                // so the letter's events sit between the two Ctrl events; keep this order.
                RDPConnection.sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYPRESS);
                RDPConnection.sendScancodeInput(46, RDP_KEY_ACTION.RDP_KEYPRESS);
                RDPConnection.sendScancodeInput(174, RDP_KEY_ACTION.RDP_KEYRELEASE);
                RDPConnection.sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYRELEASE);

                dismissPop();

                break;

            case R.id.paste_btn:

                // Ctrl+V
                if (isCopySelect) {
                    // isCopySelect stays set after a paste, so every later paste also resets this
                    // background.
                    copyBtn.setBackgroundResource(R.drawable.copyfuction_btn);
                }
                RDPConnection.sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYPRESS);
                RDPConnection.sendScancodeInput(47, RDP_KEY_ACTION.RDP_KEYPRESS);
                RDPConnection.sendScancodeInput(175, RDP_KEY_ACTION.RDP_KEYRELEASE);
                RDPConnection.sendScancodeInput(29, RDP_KEY_ACTION.RDP_KEYRELEASE);

                dismissPop();

                break;

            default:
                break;
        }
    }

}
