/*
 * Shared interface constants: background drawable ids, their count and two numeric thresholds.
 */
package com.galsavo.remote.constans;

import com.dornemex.cloudapp.R;

public interface Constans {
	public int[] themeImg = {R.drawable.public_bg_image_0, R.drawable.public_bg_image_1,
			R.drawable.public_bg_image_2, R.drawable.public_bg_image_3, R.drawable.public_bg_image_4,
			R.drawable.public_bg_image_5};

	/**
	 * Computed from themeImg, so it is 6 now and follows any change to the array.
	 */
	public int IMG_BG_COUNT = themeImg.length;
	public int IDLE_TIMEOUT = 3;   //表示空闲多少次时，进度条自动消失 
	public int LOGOFF_USER = 14;  //表示14种服务中，用户注销
}
