/*
 * A VideoView whose measured size depends on screenMode and on the video size given to
 * changeVideoSize, which also fixes the surface size and asks for a new layout pass. ORIGINAL
 * shrinks one side to keep the video's aspect ratio, ZOOM sets the height from the full width for
 * videos narrower than the view, and FULL, FULL_SCREEN or an unset mode keep the default size.
 */
package com.jalnerix.tvapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoViewCustom extends VideoView {
	public enum DisplayMode {
		FULL,
		ORIGINAL,
		FULL_SCREEN,
		ZOOM
	}
	
	/**
	 * Null until assigned, which measures the same as FULL.
	 */
	DisplayMode screenMode;
    public int mVideoHeight = 0;
    public int mVideoWidth = 0;

    public VideoViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VideoViewCustom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoViewCustom(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Logic for scaling video to various screen modes
    	int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (screenMode == DisplayMode.ORIGINAL) {

            if (mVideoWidth > 0 && mVideoHeight > 0) {
                // Aspect ratios are compared by cross-multiplying: a 1920x1080 video in a
                // 1000x1000 view gives 1920000 > 1080000, so height becomes 1000*1080/1920 = 562.
                if ( mVideoWidth * height > width * mVideoHeight ) {
                    height = width * mVideoHeight / mVideoWidth;
                } else if ( mVideoWidth * height < width * mVideoHeight ) {
                    width = height * mVideoWidth / mVideoHeight;
                } 
            }
        } else if (screenMode == DisplayMode.FULL) {
            // full mode keeps the default size
        } else if (screenMode == DisplayMode.ZOOM) {
            // A 640x360 video in a view 1280 wide gets height 720, which can exceed the height the
            // parent offered.
            if (mVideoWidth > 0 && mVideoHeight > 0 && mVideoWidth < width) {
                height = width * mVideoHeight / mVideoWidth;
            }
        }
        setMeasuredDimension(width, height);
    }

    public void changeVideoSize(int w, int h) {
        mVideoWidth = w;
        mVideoHeight = h;

        // The surface buffer is set to the video's pixel size, and requestLayout makes onMeasure
        // run again with the new values.
        getHolder().setFixedSize(mVideoWidth, mVideoHeight);

        requestLayout();
        invalidate();
    }
}
