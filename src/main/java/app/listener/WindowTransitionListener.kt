package app.listener

import android.transition.Transition

/**
 * A window transition listener that reacts only to the callbacks it overrides; the others do
 * nothing.
 */
interface WindowTransitionListener : Transition.TransitionListener {
    override fun onTransitionStart(transition: Transition) = Unit

    override fun onTransitionEnd(transition: Transition) = Unit

    override fun onTransitionCancel(transition: Transition) = Unit

    override fun onTransitionPause(transition: Transition) = Unit

    override fun onTransitionResume(transition: Transition) = Unit
}
