/*
 * Realm-stored named timing trace holding its events; start time is fixed at creation, while end
 * and total time are set later.
 */
package app.model2

import io.realm.RealmList
import io.realm.RealmObject

open class PerformanceTrace(
    private var id: Long = Long.MAX_VALUE,
    private var startTime: Long = Long.MAX_VALUE,
    private var name: String = "",
    private var endTime: Long = 0L,
    private var totalTime: Long = 0L,
    private var collections: RealmList<EventRecord> = RealmList()
) : RealmObject() {

    fun getIdValue(): Long = id
    fun getStartTimeValue(): Long = startTime
    fun setEndTimeValue(value: Long) {
        endTime = value
    }

    /**
     * Total time is stored as given; nothing here derives it from start and end time.
     */
    fun setTotalTimeValue(value: Long) {
        totalTime = value
    }

    fun getNameValue(): String = name
    fun getCollectionsValue(): RealmList<EventRecord> = collections
}
