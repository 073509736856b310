/*
 * Wraps a window's callback so each callback call is logged through the Logger and then passed
 * unchanged to the wrapped delegate, whose return value comes back as is. Every override logs
 * first and delegates second, so the log line is written even when the delegate throws or consumes
 * the event. The only state is the delegate and the logger, and no call order is imposed beyond
 * the one the window itself uses.
 */
package app.observers

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import app.core.Logger

/**
 * Implements Window.Callback only by forwarding. Because delegate is a var, it can be swapped
 * after construction, and every later callback then goes to the new target. The class is abstract,
 * so it must be subclassed before an instance can exist.
 */
abstract class LoggingWindowCallback(
    var delegate: Window.Callback,
    private val logger: Logger
) : Window.Callback {

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        logger.log("🪟 DecibelWindowCallback -> dispatchTrackballEvent")
        return delegate.dispatchGenericMotionEvent(event)
    }

    /**
     * The delegate's Boolean is returned unchanged: true tells the window the key event was
     * consumed, false lets dispatch continue.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        logger.log("🪟 DecibelWindowCallback -> dispatchKeyEvent")
        return delegate.dispatchKeyEvent(event)
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        logger.log("🪟 DecibelWindowCallback -> dispatchKeyShortcutEvent")
        return delegate.dispatchKeyShortcutEvent(event)
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean {
        logger.log("🪟 DecibelWindowCallback -> dispatchPopulateAccessibilityEvent")
        return delegate.dispatchPopulateAccessibilityEvent(event)
    }

    /**
     * Only this override puts the event itself into the log text, through MotionEvent's toString,
     * so every touch, including each move, writes a line with its coordinates and action.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        logger.log("🪟 DecibelWindowCallback -> dispatchTouchEvent $event")
        return delegate.dispatchTouchEvent(event)
    }

    override fun dispatchTrackballEvent(event: MotionEvent): Boolean {
        logger.log("🪟 DecibelWindowCallback -> dispatchTrackballEvent")
        return delegate.dispatchTrackballEvent(event)
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        logger.log("🪟 DecibelWindowCallback -> onActionModeFinished")
        delegate.onActionModeFinished(mode)
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        logger.log("🪟 DecibelWindowCallback -> onActionModeStarted")
        delegate.onActionModeStarted(mode)
    }

    override fun onAttachedToWindow() {
        logger.log("🪟 DecibelWindowCallback -> onAttachedToWindow")
        delegate.onAttachedToWindow()
    }

    override fun onContentChanged() {
        logger.log("🪟 DecibelWindowCallback -> onContentChanged")
        delegate.onContentChanged()
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        logger.log("🪟 DecibelWindowCallback -> onCreatePanelMenu")
        return delegate.onCreatePanelMenu(featureId, menu)
    }

    /**
     * A null from the delegate is passed straight back, which leaves the window to build its
     * default panel view.
     */
    override fun onCreatePanelView(featureId: Int): View? {
        logger.log("🪟 DecibelWindowCallback -> onCreatePanelView")
        return delegate.onCreatePanelView(featureId)
    }

    override fun onDetachedFromWindow() {
        logger.log("🪟 DecibelWindowCallback -> onDetachedFromWindow")
        delegate.onDetachedFromWindow()
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        logger.log("🪟 DecibelWindowCallback -> onMenuItemSelected")
        return delegate.onMenuItemSelected(featureId, item)
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        logger.log("🪟 DecibelWindowCallback -> onMenuOpened")
        return delegate.onMenuOpened(featureId, menu)
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        logger.log("🪟 DecibelWindowCallback -> onPanelClosed")
        delegate.onPanelClosed(featureId, menu)
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        logger.log("🪟 DecibelWindowCallback -> onPreparePanel")
        return delegate.onPreparePanel(featureId, view, menu)
    }

    override fun onSearchRequested(): Boolean {
        logger.log("🪟 DecibelWindowCallback -> onSearchRequested")
        return delegate.onSearchRequested()
    }

    /**
     * Both onSearchRequested overloads write the same log text, so the log alone cannot show
     * whether a SearchEvent was supplied. The nullable searchEvent is forwarded as it is.
     */
    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
        logger.log("🪟 DecibelWindowCallback -> onSearchRequested")
        return delegate.onSearchRequested(searchEvent)
    }

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) {
        logger.log("🪟 DecibelWindowCallback -> onWindowAttributesChanged")
        delegate.onWindowAttributesChanged(attrs)
    }

    /**
     * hasFocus is left out of the log line, so gaining focus and losing focus log the same way.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        logger.log("🪟 DecibelWindowCallback -> onWindowFocusChanged")
        delegate.onWindowFocusChanged(hasFocus)
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
        logger.log("🪟 DecibelWindowCallback -> onWindowStartingActionMode")
        return delegate.onWindowStartingActionMode(callback)
    }

    /**
     * As with the one-argument overload, the type is passed through without being checked and a
     * null ActionMode is returned unchanged. The log text is the same for both overloads.
     */
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        logger.log("🪟 DecibelWindowCallback -> onWindowStartingActionMode")
        return delegate.onWindowStartingActionMode(callback, type)
    }
}
