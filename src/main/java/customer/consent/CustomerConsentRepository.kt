package customer.consent

import app.config.CustomerConsent
import app.sdk.core.SdkCore
import app.types.RecordingScope

class CustomerConsentRepository(
    private val coreSdk: SdkCore,
    private val memoryDataSource: MemoryConsentDataSource,
    private val diskDataSource: RealmConsentDataSource,
) {

    suspend fun initialize(customerConsentType: List<RecordingScope>, enabled: Boolean) {
        coreSdk.logger.log("CustomerConsentRepository.initialize method called with consent $this and enabled $enabled")

        val customerConsent = diskDataSource.loadConsents()
        coreSdk.logger.log("saved customer consent: $customerConsent")
        // An empty saved list counts as first run, so the caller's scopes are applied and
        // persisted; a non-empty list wins over the arguments.
        if (customerConsent.isEmpty()) {
            update(customerConsentType, enabled)
        } else {
            memoryDataSource.replaceConsents(customerConsent)
        }

        coreSdk.logger.log("ProcessSession.customerConsent: ${MemoryConsentDataSource.consents}")
    }

    suspend fun update(customerConsentType: List<RecordingScope>, enabled: Boolean) {
        coreSdk.logger.log("CustomerConsentRepository.update method called with consent $this and enabled $enabled")

        // An empty request means every scope, and duplicates are dropped; for example [] becomes
        // [ALL] and [X, X] becomes [X].
        val realConsentValues = customerConsentType.ifEmpty { null }?.distinct() ?: listOf(RecordingScope.ALL)
        val allConsentValues =
            RecordingScope.values().filter { it != RecordingScope.ALL && it != RecordingScope.NONE }

        // ALL is checked before NONE, so a request with both enables every concrete scope. NONE
        // stores false for every scope whatever enabled says. Both cases cover all scopes except
        // ALL and NONE.
        var newConsentValue = when {
            // if consent type is ALL
            realConsentValues.any { it == RecordingScope.ALL } -> allConsentValues.map {
                CustomerConsent(
                    it,
                    enabled
                )
            }

            // if consent type is NONE
            realConsentValues.any { it == RecordingScope.NONE } -> allConsentValues.map {
                CustomerConsent(
                    it,
                    false
                )
            }

            // just add/update the consent value
            else -> realConsentValues.map { CustomerConsent(it, enabled) }
        }
        coreSdk.logger.log("new customer consent: $newConsentValue")

        // A partial update keeps the stored entries for other scopes and appends the new ones; for
        // example memory [A:true, B:false] with update([B], true) gives [A:true, B:true].
        if (!realConsentValues.contains(RecordingScope.ALL) && !realConsentValues.contains(
                RecordingScope.NONE
            )
        ) {
            val old = memoryDataSource.consents.filter { it.type !in customerConsentType }
            newConsentValue = old + newConsentValue
        }

        coreSdk.logger.log("final customer consent: $newConsentValue")
        // Memory is replaced before the suspend disk write, so readers see the new consent even if
        // saving fails.
        memoryDataSource.replaceConsents(newConsentValue)
        diskDataSource.saveConsents(newConsentValue)
    }
}
