/*
 * Shows an inflated layout in a translucent dialog window placed so that its centre lands on given
 * screen coordinates, and hides it again after a delay. A static field holds one shared instance.
 * getInstance creates it on first use, and cancel dismisses the dialog and clears the field so the
 * next getInstance builds a new one. init prepares the window once, and show reuses the copied
 * params for each move.
 */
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
	protected Dialog dialog = null;
	protected View view = null;
	protected WindowManager.LayoutParams params;
	protected WindowManager windowManager;
	Handler mHandler = new Handler();
	Runnable hide = new Runnable() {
		@Override
		public void run() {
			hideDialog();
		}
	};

	public MyPointer(Context context, int style, int layout) {
		init(context, style, layout);
	}

	/**
	 * Once an instance exists, later calls return it and ignore the context, style and layout
	 * arguments.
	 */
	public static MyPointer getInstance(Context context, int style, int layout) {
		if (pointer == null) {
			pointer = new MyPointer(context, style, layout);
		}
		return pointer;
	}

	private void init(Context context, int style, int layout) {
		dialog = new Dialog(context, style);
		// The context must be an Activity, because it is cast to one to get the layout inflater.
		view = ((Activity) context).getLayoutInflater().inflate(layout, null);
		dialog.setContentView(view);
		//先show一次,获取到 decorView和它对应的WindowManager.LayoutParams 以后就可以hide了
		dialog.show();
		dialog.hide();
		windowManager = dialog.getWindow().getWindowManager();
		WindowManager.LayoutParams attr = dialog.getWindow().getAttributes();
		params = new WindowManager.LayoutParams();
		params.copyFrom(attr);
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		//FLAG_NOT_FOCUSABLE : 让边上的dialog可以接受焦点
		//FLAG_NOT_TOUCHABLE : 是本dialog不接受touch,让部分点透到边上的dialog
		//FLAG_KEEP_SCREEN_ON : 显示时保持屏幕常亮
		params.format = PixelFormat.TRANSLUCENT;
		params.gravity = Gravity.LEFT | Gravity.TOP;
	}

	private void show(int x, int y) {
		// Centres the view on (x, y): a view 40 pixels wide at x = 100 gets left = 80. With
		// LEFT|TOP gravity, params.x and params.y are offsets from the top-left corner.
		int left = x - view.getWidth() / 2;
		int top = y - view.getHeight() / 2;
		params.x = left;
		params.y = top;
		// The decor view's layout is updated before show, so the new x and y take effect.
		windowManager.updateViewLayout(dialog.getWindow().getDecorView(), params);
		dialog.show();
	}

	public void cancel() {
		dialog.dismiss();
		pointer = null;
	}

	private void hideDialog() {
		dialog.hide();
	}

	public void showAt(int x, int y, int duration) {
		show(x, y);
		// Earlier posted hides are not removed, so a pending hide from a previous call can end
		// this display sooner.
		mHandler.postDelayed(hide, duration);
	}

}
