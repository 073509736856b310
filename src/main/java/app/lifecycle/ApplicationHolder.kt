/*
 * Stores the process Application and, when a non-null one is set, runs every listener queued in
 * ApplicationListeners with it.
 */
package app.lifecycle

import android.app.Application

object ApplicationHolder {
    private var application: Application? = null

    @JvmStatic
    fun setApplicationAndNotify(application: Application?) {
        this.application = application
        if (application != null) {
            for (listener in ApplicationListeners.pendingListeners) {
                listener(application)
            }
        }
    }

    @JvmStatic
    fun getApplication(): Application? {
        return application
    }

    @JvmStatic
    fun setApplication(application: Application?) {
        // Delegates to setApplicationAndNotify, so this setter also triggers queued listeners.
        setApplicationAndNotify(application)
    }
}
