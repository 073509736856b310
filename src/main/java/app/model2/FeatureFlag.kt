/*
 * Realm-stored named feature flag, enabled by default, with no setters here.
 */
package app.model2

import io.realm.RealmObject

open class FeatureFlag(
    private var id: Int = 0,
    private var feature: String = "",
    private var enabled: Boolean = true
) : RealmObject() {

    fun isEnabledValue(): Boolean = enabled
    fun getFeatureValue(): String = feature
}
