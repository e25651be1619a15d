// Plain stand-in for the USB camera preview widget (com.serenegiant.widget): a SurfaceView.
package com.serenegiant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AspectRatioSurfaceView extends SurfaceView {
    public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
