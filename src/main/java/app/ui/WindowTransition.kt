/*
 * Swaps a window's callback while keeping the previous one in a registry keyed by screen ID, and
 * adds or removes one listener on all eight window transitions. For a given ID, replaceCallback
 * must run before restoreCallback.
 */
package app.ui

import android.view.Window
import app.core.WindowCallbackRegistry
import app.listener.WindowTransitionListener

fun Window.replaceCallback(
    screenId: Long,
    windowCallback: Window.Callback,
    windowCallbackDataSource: WindowCallbackRegistry,
) {
    // Saves the current callback before it is overwritten so restoreCallback can put it back.
    windowCallbackDataSource.putCallback(screenId, callback)
    callback = windowCallback
}

fun Window.restoreCallback(
    screenId: Long,
    windowCallbackDataSource: WindowCallbackRegistry,
) {
    // If nothing is stored for screenId, the window keeps its current callback; the entry is
    // removed either way.
    windowCallbackDataSource.getCallback(screenId)?.let { callback = it }
    windowCallbackDataSource.removeCallback(screenId)
}

fun Window.addTransitionListener(listener: WindowTransitionListener) {
    // Null transitions are skipped.
    enterTransition?.addListener(listener)
    exitTransition?.addListener(listener)
    reenterTransition?.addListener(listener)
    returnTransition?.addListener(listener)
    sharedElementEnterTransition?.addListener(listener)
    sharedElementExitTransition?.addListener(listener)
    sharedElementReenterTransition?.addListener(listener)
    sharedElementReturnTransition?.addListener(listener)
}

fun Window.removeTransitionListener(listener: WindowTransitionListener) {
    enterTransition?.removeListener(listener)
    exitTransition?.removeListener(listener)
    reenterTransition?.removeListener(listener)
    returnTransition?.removeListener(listener)
    sharedElementEnterTransition?.removeListener(listener)
    sharedElementExitTransition?.removeListener(listener)
    sharedElementReenterTransition?.removeListener(listener)
    sharedElementReturnTransition?.removeListener(listener)
}
