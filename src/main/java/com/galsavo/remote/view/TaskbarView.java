/*
 * A LinearLayout with no behaviour of its own; its three constructors only pass through, so it can
 * be built from code or inflated from XML with or without a default style.
 */
package com.galsavo.remote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TaskbarView extends LinearLayout {
	private static final String TAG = "TaskbarView";

	public TaskbarView(Context context) {
		super(context);

	}

	public TaskbarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public TaskbarView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

}
