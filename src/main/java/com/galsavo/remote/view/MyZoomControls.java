/*
 * Compound control that inflates a zoom layout holding two buttons into itself and gives each
 * button its own click listener, which dispatches on the view id.
 */
package com.galsavo.remote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dornemex.cloudapp.R;

public class MyZoomControls extends LinearLayout {
    private Context context;
    private Button zoomBig;
    private Button zoomSmall;

    public MyZoomControls(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Only this constructor inflates, with attachToRoot true so the buttons become children of
     * this layout; the one-argument constructor leaves both buttons null.
     */
    public MyZoomControls(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.zoomview, this, true);
        zoomBig = (Button) view.findViewById(R.id.zoombig);
        zoomSmall = (Button) view.findViewById(R.id.zoomsmall);
        zoomBig.setOnClickListener(new OnZoomClickListener());
        zoomSmall.setOnClickListener(new OnZoomClickListener());
    }

    class OnZoomClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.zoombig:
                    break;
                case R.id.zoomsmall:
                    break;
            }
        }
    }
}
