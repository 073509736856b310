/*
 * Describes one tracked screen, with its lifecycle event, orientation, upload flags and nested
 * child screens forming a tree.
 */
package app.config

import androidx.lifecycle.Lifecycle
import app.types.GestureDirection
import app.types.SourceType

/**
 * copy() shares the same children list, so mutating it affects both instances.
 */
data class ScreenInfo(
    val id: Long = 0L,
    val name: String = "",
    val type: SourceType = SourceType.UNDEFINED,
    val hasParentFragment: Boolean = false,
    val parent: String = "",
    var uploading: Boolean = false,
    var toBeUploaded: Boolean = false,
    val children: MutableList<ScreenInfo> = mutableListOf(),
    var lifecycleEvent: Lifecycle.Event = Lifecycle.Event.ON_RESUME,
    var orientation: String = GestureDirection.VT2B.value
)
