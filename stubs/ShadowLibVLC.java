// Stand-in for libVLC's native part, which is built only for Android devices: under the host its
// libraries are not loaded, and with the org.videolan.libvlc package instrumented (see
// robolectric.properties) its native calls do nothing, so the app's VLC path runs here.
package uptv.team.uptvplayer.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.LibVLC;

@Implements(value = LibVLC.class, isInAndroidSdk = false)
public class ShadowLibVLC {
    @Implementation
    protected static void loadLibraries() {
    }
}
