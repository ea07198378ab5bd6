/*
 * Stand-in for libVLC's video output: it keeps the views and callbacks it is given and renders
 * nothing.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {

    interface Callback {
        void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);
    }

    void setVideoView(SurfaceView view);

    void setSubtitlesView(SurfaceView view);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void attachViews();

    void detachViews();
}
