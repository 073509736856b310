// Stand-in for Flutter's io.flutter.plugin.platform.PlatformView: an Android view shown inside the
// Flutter UI.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View?

    fun dispose()
}
