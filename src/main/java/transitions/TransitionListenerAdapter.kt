package transitions

import app.listener.WindowTransitionListener

/**
 * Base class for observers that listen to window transitions and override only some callbacks.
 */
open class TransitionListenerAdapter : WindowTransitionListener
