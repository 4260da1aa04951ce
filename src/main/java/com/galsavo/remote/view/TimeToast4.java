/*
 * Shows a Toast holding a caller-supplied view at a fixed offset from the screen's top-left
 * corner. It hides the Toast after a caller-chosen delay in milliseconds by posting message 1 to
 * its own Handler, which then calls cancel.
 */
package com.galsavo.remote.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class TimeToast4 {
	Toast toast = null;

	/**
	 * Created without a Looper, this Handler binds to the thread that constructs the object, so
	 * TimeToast4 must be built on a thread that has one.
	 */
	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Toast 消失
				cancel();
				break;
			}
		}
	};

	// 需要在创建 TimeToast 时传入 context、view、x、y 四个参数
	public TimeToast4(Context context, View view, int x, int y) {
		toast = new Toast(context);
		toast.setView(view);
		// 第一个参数填 Gravity.TOP | Gravity.LEFT，view 的位置就会以系统屏幕的左上角作为坐标
		toast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
	}

	// 调用时，传入的参数为时长
	public void showTimeToast(int duration) {
		toast.show();
		Message mes = m_Handler.obtainMessage(1);
		// 过一段时间后取消 Toast
		m_Handler.sendMessageDelayed(mes, duration);
	}

	public void cancel() {
		if (toast != null) {
			toast.cancel();
		}
	}
}
