package app.core

import androidx.lifecycle.Lifecycle
import app.config.ScreenInfo

/**
 * Screen Registry
 *
 * Holds a map of Screens registered and offers various helper functions
 */
object ScreenRegistry {
    /**
     * Holds a map of all the registered screens of the App
     */
    private val screens = mutableMapOf<Long, ScreenInfo>()

    /**
     * Add a child to a given screen
     *
     * @param parentScreenId Parent screen ID.
     * @param child Child to be added.
     */
    fun addChild(parentScreenId: Long, child: ScreenInfo) {
        // Does nothing when the parent ID is not registered.
        screens[parentScreenId]?.children?.add(child)
    }

    /**
     * Remove a Screen
     *
     * @param screenId Remove by screen ID.
     */
    fun removeScreen(screenId: Long) {
        screens.remove(screenId)
    }

    /**
     * Get a Screen
     *
     * @param screenId ID of the screen to get.
     * @return Nullable screen.
     */
    fun getScreen(screenId: Long): ScreenInfo? = screens[screenId]

    /**
     * Find a Screen by name
     *
     * @param screenName Screen Name to search by
     * @return The last matching [ScreenInfo], or a default [ScreenInfo] if none matches
     */
    fun findScreenByName(screenName: String): ScreenInfo {
        // Entries keep insertion order, so the latest-added screen with this name wins. Re-putting
        // an existing ID keeps that entry's original position.
        return screens.entries.findLast { it.value.name == screenName }?.value
            ?: ScreenInfo()
    }

    /**
     * Get all registered Screens.
     *
     * @return Map of full screen list.
     */
    fun getScreens(): Map<Long, ScreenInfo> = screens

    /**
     * Filter and get all child IDs of a given Screen
     *
     * @param screenId ID of the parent screen.
     * @return List of the child screen IDs
     */
    fun getChildIds(screenId: Long): List<Long> {
        // Matches on ScreenInfo.id, not the map key. The first child is always skipped, and
        // children with a parent fragment are left out.
        return screens.values.find { it.id == screenId }?.run {
            children.drop(1).filter {
                !it.hasParentFragment
            }.map(ScreenInfo::id)
        } ?: emptyList()
    }

    /**
     * The parent comes first, then every child unfiltered. The list is empty when no screen has
     * this ID.
     */
    fun getScreenTree(screenId: Long): List<ScreenInfo> {
        return screens.values.find { it.id == screenId }?.run {
            listOf(this) + children
        } ?: emptyList()
    }

    /**
     * Add a new standalone Screen
     *
     * @param screenId ID of the screen to add.
     */
    fun putScreen(screenId: Long, screenInfo: ScreenInfo) {
        screens[screenId] = screenInfo
    }

    /**
     * Ignored for unregistered screen IDs.
     */
    fun onLifecycleEvent(screenId: Long, lifecycleEvent: Lifecycle.Event) {
        screens[screenId]?.lifecycleEvent = lifecycleEvent
    }
}
