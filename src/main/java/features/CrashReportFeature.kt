package features

import errors.CrashReporter

class CrashReportFeature(private val crashReporter: CrashReporter) {
    fun reportCrash() {
        // Nothing is registered until this is called.
        crashReporter.registerHandler()
    }
}
