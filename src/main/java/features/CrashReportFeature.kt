/*
 * Registers the injected crash reporter's handler when reportCrash is called.
 */
package features

import errors.DecibelCrashReporter

class CrashReportFeature(private val crashReporter: DecibelCrashReporter) {
    fun reportCrash() {
        crashReporter.registerHandler()
    }
}
