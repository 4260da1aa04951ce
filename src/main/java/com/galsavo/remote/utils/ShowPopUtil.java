/*
 * Inflates the selectpop layout with no parent, passes it to a SelectPop with the x and y screen
 * position, and shows it against the given view.
 */
package com.galsavo.remote.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.view.SelectPop;

public class ShowPopUtil {

    // x y 是弹窗相对于屏幕的位置
    /**
     * 调用这个方法可以在view上展示选择弹窗
     * */
    public static void showPopEffect(Context context,View view,int x,int y){
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.selectpop, null);

        SelectPop selectPop = new SelectPop(context,layout,x,y);
        selectPop.showPop(view);
    }
}
