// Stand-in for Flutter's io.flutter.plugin.common.FlutterException: an error envelope's contents.
package io.flutter.plugin.common

class FlutterException(val code: String, message: String?, val details: Any?) : RuntimeException(message)
