package dortatix.flutter.plugin.nocredentials

/** A build without the marketing credentials: only the mobile one is set. */
object BuildConfig {
    const val DORTATIX_MOBILE_CREDENTIALS = "mobile"
}
