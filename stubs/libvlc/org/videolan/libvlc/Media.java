/*
 * Stand-in for libVLC's Media: the location of a stream, nothing is opened.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }
}
