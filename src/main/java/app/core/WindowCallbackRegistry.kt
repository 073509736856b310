/*
 * Keeps at most one window callback per screen ID in a plain map, and putting a callback again for
 * the same ID replaces the earlier one.
 */
package app.core

import android.view.Window

/**
 * Holds window callbacks by screen ID.
 */
object WindowCallbackRegistry {
    private val callbacks = mutableMapOf<Long, Window.Callback>()

    fun removeCallback(screenId: Long) {
        callbacks.remove(screenId)
    }

    /**
     * Returns null when no callback is stored for the ID.
     */
    fun getCallback(screenId: Long): Window.Callback? = callbacks[screenId]

    fun putCallback(screenId: Long, windowCallback: Window.Callback) {
        callbacks[screenId] = windowCallback
    }
}
