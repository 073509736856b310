/*
 * Realm record of a session whose screens list holds PerformanceTrace objects, not Screen objects.
 */
package app.model2

import io.realm.RealmList
import io.realm.RealmObject
import java.util.Date

open class Session(
    val id: String = "",
    val leadId: String = "",
    val ipHandling: Int = 0,
    var startDate: Date? = null,
    val screens: RealmList<PerformanceTrace> = RealmList()
) : RealmObject()
