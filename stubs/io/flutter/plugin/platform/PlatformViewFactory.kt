// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewFactory: creates platform views of
// one type; its codec decodes the creation parameters Dart sends.
package io.flutter.plugin.platform

import android.content.Context
import io.flutter.plugin.common.MessageCodec

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any?>?) {
    abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}
