/*
 * Shows a login message and a cancel button and, as an Observer, turns each Integer state it
 * receives into a Message whose what is that state, sent to the Handler given by setHandler. It
 * arms a ten-second timeout on state 1, cancels it on state 2, and dismisses itself once
 * verification through RDPConnection is done: on state 2 after a state 0 reconnect, otherwise on
 * state 3.
 */
package com.galsavo.remote.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.utils.LogUtil;

import java.util.Observable;
import java.util.Observer;

public class LoginProgressDialog extends Dialog implements Observer {
    /**
     * Holds the last dialog built by getDialog; each call replaces it.
     */
    private static LoginProgressDialog lpd;
    private TextView tv;
    private Button btnCancel;
    private static final String TAG = "LoginProgressDialog";
    private Handler handler;
    private boolean isReconnect = false;

    public LoginProgressDialog(Context context) {
        super(context);
        init();
    }

    public LoginProgressDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    public void init() {
        setContentView(R.layout.login_dialog);
        tv = (TextView) this.findViewById(R.id.dia_tv_msg);
        btnCancel = (Button) this.findViewById(R.id.canel_login_btn);
    }

    public void init(LoginProgressDialog lpd) {
        lpd.setContentView(R.layout.login_dialog);
        tv = (TextView) lpd.findViewById(R.id.dia_tv_msg);
        btnCancel = (Button) lpd.findViewById(R.id.canel_login_btn);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void update(Observable observable, Object data) {
        // data must be a non-null Integer and setHandler must have been called, or the cast,
        // unboxing or send throws. States outside the listed values send nothing.
        int state = (Integer) data;
        Message msg = new Message();
        Message msg_err = new Message();
        if (state == 0) {
            isReconnect = true;

            msg.what = 0;
            handler.sendMessage(msg);

        }
        if (state == 1) {
            msg.what = 1;
            handler.sendMessage(msg);
            msg_err.what = -9;
            // If no state 2 arrives within 10000 ms, the handler receives -9, the same as a direct
            // -9 failure state.
            handler.sendMessageDelayed(msg_err, 10000);

        }
        if (state == 2) {
            msg.what = 2;
            handler.sendMessage(msg);
            handler.removeMessages(-9);

        }
        if (state == 3) {
            LogUtil.e(TAG, "if state = " + state);
            msg.what = 3;
            handler.sendMessage(msg);

        }
        if (state == -1) {
            msg.what = state;
            handler.sendMessage(msg);
        }
        if (state == -2) {
            Log.v(TAG, "state : " + state);
            msg.what = state;
            handler.sendMessage(msg);
        }
        if (state == -3) {
            msg.what = state;
            handler.sendMessage(msg);
            // Sets the shared verified flag that the dismissal check below reads.
            RDPConnection.getInstance().setVerify_ok(true);
        }

        if (state == -4 || state == -5 || state == -6 || state == -7
                || state == -8 || state == -9) {
            Log.v(TAG, "无法登录服务器");
            msg.what = state;
            handler.sendMessage(msg);
        }
        if (state == -10) {
            msg.what = state;
            handler.sendMessage(msg);
        }

        // Example: 0 then 2 with the flag set dismisses, while 0 then 3 does not since isReconnect
        // is still true; without a prior 0, 3 with the flag set dismisses.
        if ((isReconnect && state == 2 && RDPConnection.getInstance().isVerify_ok())
                || (!isReconnect && state == 3 && RDPConnection.getInstance().isVerify_ok())) {
            dismiss();
            isReconnect = false;

        }

    }


    /**
     * The constructor already inflated the layout; init(lpd) inflates it again and rebinds tv and
     * btnCancel to the new views.
     */
    public static LoginProgressDialog getDialog(Context context, int resId) {
        lpd = new LoginProgressDialog(context, resId);
        lpd.init(lpd);
        return lpd;

    }

    public void hideButton() {
        btnCancel.setVisibility(View.GONE);
    }

    public void showButton() {
        btnCancel.setVisibility(View.VISIBLE);
    }

    /**
     * 传递登录状态值
     */
    public void setMessage(CharSequence msg) {
        tv.setText(msg);
    }

}
