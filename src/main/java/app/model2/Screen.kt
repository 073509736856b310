/*
 * Realm record for one screen, unique by screenId, owning its Screenshot entries in a RealmList.
 */
package app.model2

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import app.types.SourceType

/**
 * Type defaults to SourceType.UNDEFINED's value until set.
 */
open class Screen(
    @PrimaryKey
    val screenId: Long = 0,
    var screenName: String = "",
    var type: String = SourceType.UNDEFINED.value,
    var hasParentFragment: Boolean = false,
    var parent: String = "",
    var rootFilePath: String = "",
    val screenshots: RealmList<Screenshot> = RealmList()
) : RealmObject()
