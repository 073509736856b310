/*
 * Realm object pairing a screenshot's file path with its focus time.
 */
package app.model2

import io.realm.RealmObject

open class Screenshot(
    val filePath: String = "",
    var focusTime: Long = 0
) : RealmObject()
