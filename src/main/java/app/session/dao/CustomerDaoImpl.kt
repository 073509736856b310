/*
 * Reads and writes AccountSettings records in the default Realm, matched by accountId. Each write
 * opens an instance with use, runs a suspending transaction and closes the instance afterwards.
 * Each read is a callbackFlow that queries once, sends a detached copy or null, and stays open
 * until the collector cancels; later changes are not emitted. The session and consent lists are
 * changed in place on the stored customer.
 */
package app.session.dao

import app.core.Logger
import app.model2.AccountSettings
import app.model2.FeatureFlag
import app.model2.Session
import io.realm.Realm
import io.realm.RealmList
import io.realm.kotlin.executeTransactionAwait
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class CustomerDaoImpl(private val logger: Logger) {

    suspend fun addSessionToCustomer(
        accountId: Long,
        session: Session
    ) {
        logger.log("💾 CustomerDao::addSessionToCustomer method called")

        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAwait {
                val customer = it.where(AccountSettings::class.java)
                    .equalTo("accountId", accountId)
                    .findFirst()

                // The elvis branch runs only when no customer matches or its sessions list is
                // null, since add itself returns a non-null Boolean; the session is then dropped
                // and only logged.
                customer?.getSessionsValue()?.add(session) ?: run {
                    logger.log("💾 🚨 Error addSessionToCustomer -> Customer with accountId $accountId does not exist.")
                }
            }
        }
    }

    fun findCustomer(accountId: Long, propertyId: Long): Flow<AccountSettings?> = callbackFlow {
        Realm.getDefaultInstance().use { realm ->
            val customer = realm.where(AccountSettings::class.java)
                .equalTo("accountId", accountId)
                .equalTo("propertyId", propertyId)
                .findFirst()

            // copyFromRealm detaches the object, so the collector can still read it after use
            // closes this Realm instance.
            channel.trySend(customer?.let {
                realm.copyFromRealm(it)
            }).isSuccess

            // awaitClose sits inside use, so the Realm stays open until the collector cancels the
            // flow.
            awaitClose { cancel() }
        }
    }

    fun getConsentForCustomer(accountId: Long): Flow<RealmList<FeatureFlag>?> = callbackFlow {
        Realm.getDefaultInstance().use { realm ->
            val customer = realm.where(AccountSettings::class.java)
                .equalTo("accountId", accountId)
                .findFirst()

            channel.trySend(customer?.let {
                // The stored consents are copied out and wrapped in a new RealmList, so the
                // emitted list is not tied to the closed instance.
                RealmList(*realm.copyFromRealm(it.getConsentsValue()).toList().toTypedArray())
            }).isSuccess

            awaitClose { cancel() }
        }
    }

    suspend fun addConsentForCustomer(
        accountId: Long,
        consent: RealmList<FeatureFlag>
    ) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAwait {
                val customer = it.where(AccountSettings::class.java).equalTo("accountId", accountId).findFirst()

                // Clearing first makes this a replace, not an append. If no customer matches, both
                // calls do nothing and nothing is logged.
                customer?.getConsentsValue()?.clear()
                customer?.getConsentsValue()?.addAll( consent )
            }
        }
    }

    suspend fun saveCustomer(customer: AccountSettings) {
        logger.log("💾 CustomerDao::saveCustomer method called")

        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAwait {
                // Only the id, accountId and propertyId are taken from the given customer. Its
                // other fields, such as sessions and consents, are not copied.
                it.createObject(AccountSettings::class.java, customer.getIdValue())
                    .apply {
                        setAccountIdValue(customer.getAccountIdValue())
                        setPropertyIdValue(customer.getPropertyIdValue())
                    }
            }
        }
    }
}
