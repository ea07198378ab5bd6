/*
 * Stand-in for libVLC's LibVLC (a native player that cannot run on a JVM). It only holds the
 * options and the hardware-acceleration error handler that VodPlayer gives it.
 */
package org.videolan.libvlc;

import java.util.ArrayList;

public class LibVLC {

    public interface HardwareAccelerationError {
        void eventHardwareAccelerationError();
    }

    final ArrayList<String> options;
    HardwareAccelerationError errorHandler;
    boolean released;

    public LibVLC(ArrayList<String> options) {
        this.options = options;
    }

    public void setOnHardwareAccelerationError(HardwareAccelerationError handler) {
        errorHandler = handler;
    }

    public void release() {
        released = true;
    }
}
