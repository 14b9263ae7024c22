// Stand-in for Flutter's PlatformView, which can't be had here: an Android view that the engine
// embeds in the Flutter UI.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
