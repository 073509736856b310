/*
 * Declares the storage contract for screens and their EventRecord collections. Writes and removals
 * suspend, while reads return Flows keyed by screen id. Both collection reads emit a nullable
 * String rather than EventRecord objects, and filterCollections narrows the same read by a list of
 * patch type names.
 */
package app.session.dao

import app.model2.EventRecord
import io.realm.RealmList
import kotlinx.coroutines.flow.Flow

interface CollectionDao {

    suspend fun updateScreen(
        id: Long,
        endTime: Long,
        totalTime: Long,
        collection: EventRecord
    )

    suspend fun addCollectionToScreen(id: Long, collection: EventRecord)

    /**
     * Unlike addCollectionToScreen, this is not a suspend function, so it can be called outside a
     * coroutine.
     */
    fun setCollections(id: Long, collections: RealmList<EventRecord>)

    suspend fun removeScreen(screenId: Long, screenName: String)

    fun getScreenStartTime(screenId: Long): Flow<Long?>

    fun getCollections(screenId: Long): Flow<String?>

    fun filterCollections(
        screenId: Long,
        patchTypes: List<String>
    ): Flow<String?>

    fun linkCollections(
        screenIds: List<Long>,
        realmCollections: Map<Long, List<EventRecord>>
    )
}
