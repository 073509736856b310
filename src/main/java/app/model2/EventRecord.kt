/*
 * Realm-stored event with a type, a text payload and a time offset; only the offset can change
 * after creation.
 */
package app.model2

import io.realm.RealmObject

open class EventRecord(
    private var id: Long = Long.MAX_VALUE,
    private var timeOffset: Long = Long.MAX_VALUE,
    private var type: String = "",
    private var data: String = ""
) : RealmObject() {

    fun getIdValue(): Long = id
    fun setTimeOffsetValue(offset: Long) { timeOffset = offset }
    fun getTypeValue(): String = type
    fun getTimeOffsetValue(): Long = timeOffset
    fun getDataText(): String = data
}
