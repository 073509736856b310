/*
 * Disk side of the consent repository: two suspend calls that read and write the whole customer
 * consent list through RealmRepository.
 */
package customer.consent

import app.config.CustomerConsent
import data.repository.RealmRepository

class RealmConsentDataSource(private val realmRepository: RealmRepository) {

    suspend fun loadConsents(): List<CustomerConsent> = realmRepository.getCustomerConsent()

    suspend fun saveConsents(customerConsent: List<CustomerConsent>) {
        realmRepository.saveCustomerConsent(customerConsent)
    }
}
