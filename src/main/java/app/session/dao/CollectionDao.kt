package app.session.dao

import app.model2.EventRecord
import io.realm.RealmList
import kotlinx.coroutines.flow.Flow

interface CollectionDao {

    suspend fun updateTiming(
        id: Long,
        endTime: Long,
        totalTime: Long,
        collection: EventRecord
    )

    suspend fun addCollection(id: Long, collection: EventRecord)

    /**
     * Unlike addCollection, this is not a suspend function, so it can be called outside a
     * coroutine.
     */
    fun setCollections(id: Long, collections: RealmList<EventRecord>)

    suspend fun saveScreenName(screenId: Long, screenName: String)

    /**
     * These flows emit nullable values, so collectors must handle a null.
     */
    fun observeScreenId(id: Long): Flow<Long?>

    fun observeScreenName(screenId: Long): Flow<String?>

    fun observePatches(
        screenId: Long,
        patchTypes: List<String>
    ): Flow<String?>

    fun linkCollections(
        screenIds: List<Long>,
        realmCollections: Map<Long, List<EventRecord>>
    )
}
