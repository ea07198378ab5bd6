/*
 * Stand-in for libVLC's AndroidUtil: turns a location string into a Uri.
 */
package org.videolan.libvlc.util;

import android.net.Uri;

public class AndroidUtil {

    public static Uri LocationToUri(String location) {
        return Uri.parse(location);
    }
}
