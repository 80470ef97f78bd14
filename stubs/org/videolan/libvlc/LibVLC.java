/* Stand-in for libVLC, native code for Android devices that can't load on the JVM; see MediaPlayer. */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context ctx, List<String> options) { }

    /**
     * Returns fixed text, unlike libVLC, which reports its native library's version.
     */
    public static String version() { return "libVLC stand-in"; }

    public void release() { }
}
