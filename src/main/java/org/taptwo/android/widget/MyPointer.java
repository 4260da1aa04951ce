package org.taptwo.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class MyPointer {

	private static MyPointer pointer;
	protected Dialog my = null;
	protected View v = null;
	protected WindowManager.LayoutParams np;
	protected WindowManager mn;
	Handler mHandler = new Handler();
	Runnable hide = new Runnable() {
		@Override
		public void run() {
			hilde();
		}
	};

	public MyPointer(Context context, int style, int layout) {
		init(context, style, layout);
	}

	/**
	 * Only the first call's arguments are used. Later ones are ignored until cancel() clears the
	 * instance.
	 */
	public static MyPointer getInstance(Context context, int style, int layout) {
		if (pointer == null) {
			pointer = new MyPointer(context, style, layout);
		}
		return pointer;
	}

	private void init(Context context, int style, int layout) {
		my = new Dialog(context, style);
		// The context must be an Activity, or this cast throws.
		v = ((Activity) context).getLayoutInflater().inflate(layout, null);
		my.setContentView(v);
		//先show一次,获取到 decorView和它对应的WindowManager.LayoutParams 以后就可以hide了
		my.show();
		my.hide();
		mn = my.getWindow().getWindowManager();
		WindowManager.LayoutParams attr = my.getWindow().getAttributes();
		np = new WindowManager.LayoutParams();
		np.copyFrom(attr);
		np.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		//FLAG_NOT_FOCUSABLE : 让边上的dialog可以接受焦点
		//FLAG_NOT_TOUCHABLE : 是本dialog不接受touch,让部分点透到边上的dialog
		//FLAG_KEEP_SCREEN_ON : 显示时保持屏幕常亮
		np.format = PixelFormat.TRANSLUCENT;
		np.gravity = Gravity.LEFT | Gravity.TOP;
	}

	private void show(int x, int y) {
		// Centres the view on (x, y): a view 40 pixels wide at x = 100 gets left = 80. With
		// LEFT|TOP gravity, np.x and np.y are offsets from the top-left corner.
		int left = x - v.getWidth() / 2;
		int top = y - v.getHeight() / 2;
		np.x = left;
		np.y = top;
		mn.updateViewLayout(my.getWindow().getDecorView(), np);
		my.show();
	}

	public void cancel() {
		my.dismiss();
		pointer = null;
	}

	private void hilde() {
		my.hide();
	}

	public void showAt(int x, int y, int duration) {
		show(x, y);
		// The duration is in milliseconds. hide runs on the thread that created this object.
		mHandler.postDelayed(hide, duration);
	}

}
