package base

import transitions.TransitionListenerAdapter

/**
 * Base of the screen observers: each one can be added to a window's transitions and reacts to
 * the callbacks it overrides.
 */
abstract class BaseObserver : TransitionListenerAdapter()
