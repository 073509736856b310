package com.zenratro.common.internal.logic.providers

import android.app.Application
import app.lifecycle.ApplicationListeners
import app.lifecycle.StubContentProvider

internal class LastActivityProvider : StubContentProvider() {
    override fun onCreate(): Boolean {
        // Registration is deferred to whenAvailable rather than reading the application here.
        ApplicationListeners.whenAvailable(ActivityCallbackRegistrar)
        return true
    }

    /**
     * We use this to listen to all/any activity changes we don't need to care about removing - this is essentially static
     * and lives alongside our process' lifecycle/app instance
     */
    private object ActivityCallbackRegistrar : (Application) -> Unit {
        override fun invoke(application: Application) {
            // Each invocation registers a fresh listener, and nothing here ever unregisters it.
            application.registerActivityLifecycleCallbacks(ActivityLifecycleListener())
        }
    }
}
