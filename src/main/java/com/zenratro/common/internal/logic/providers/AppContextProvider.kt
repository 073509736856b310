/*
 * Uses content-provider startup, which Android runs before Application.onCreate, to hand the
 * Application to ApplicationHolder.
 */
package com.zenratro.common.internal.logic.providers

import android.app.Application
import app.lifecycle.ApplicationHolder
import app.lifecycle.StubContentProvider

internal class AppContextProvider : StubContentProvider() {
    override fun onCreate(): Boolean {
        val context = context
        // Any other context type is skipped, which leaves ApplicationHolder unset.
        if (context is Application) {
            ApplicationHolder.setApplication(context)
        }
        return true
    }
}
