package events

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Emits the view URL of the current session once its information has been fetched. The last URL
 * is replayed to collectors that start later.
 */
object SessionUrlSource {
    val flow = MutableSharedFlow<String>(replay = 1)
}
