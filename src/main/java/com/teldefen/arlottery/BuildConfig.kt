package com.teldefen.arlottery

/**
 * The app's build constants. The marketing plugin reads the DORTATIX_* fields by reflection at
 * activity attach. The credential values below are placeholders, not real credentials: a release
 * build puts the account's own values here.
 */
object BuildConfig {
    // Placeholder, not a real credential.
    const val DORTATIX_CREDENTIALS = "PLACEHOLDER-dortatix-credentials"

    // Placeholder, not a real credential.
    const val DORTATIX_MOBILE_CREDENTIALS = "PLACEHOLDER-dortatix-mobile-credentials"

    const val DORTATIX_MIN_LOG_LEVEL = "INFO"
}
