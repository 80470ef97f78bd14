/* Stand-in for libVLC's Media (see LibVLC). */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    /**
     * Ignores its arguments, whereas libVLC's Media opens the given URI.
     */
    public Media(LibVLC libVLC, Uri uri) { }
}
