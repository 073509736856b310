/*
 * Holds the current consent list for the whole process. replaceConsents swaps out all of the
 * contents, and consents returns the live backing list rather than a snapshot.
 */
package customer.consent

import app.config.CustomerConsent

object MemoryConsentDataSource {
    private val storage = mutableListOf<CustomerConsent>()

    val consents: List<CustomerConsent>
        get() = storage

    fun replaceConsents(customerConsent: List<CustomerConsent>) {
        storage.clear()
        storage.addAll(customerConsent)
    }
}
