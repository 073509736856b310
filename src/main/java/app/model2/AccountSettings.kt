/*
 * Realm-stored settings tying an account id to a property id, with lists of sessions and consent
 * flags.
 */
package app.model2

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The primary key id has no setter here, so it stays as constructed.
 */
open class AccountSettings(
    @PrimaryKey
    private var id: Long = 0L,

    private var accountId: Long = 0L,

    private var propertyId: Long = 0L,

    private var sessions: RealmList<Session> = RealmList(),

    private var consents: RealmList<FeatureFlag> = RealmList()
) : RealmObject() {

    fun getIdValue(): Long = id
    fun getAccountIdValue(): Long = accountId
    fun setAccountIdValue(value: Long) {
        accountId = value
    }

    fun getPropertyIdValue(): Long = propertyId
    fun setPropertyIdValue(value: Long) {
        propertyId = value
    }

    /**
     * Both list getters hand back the held lists, not copies.
     */
    fun getSessionsValue(): RealmList<Session> = sessions
    fun getConsentsValue(): RealmList<FeatureFlag> = consents
}
