/*
 * Tests how CustomerConsentRepository turns a list of scopes and one flag into stored consents. It
 * also checks that initialize keeps consent that was saved earlier. Each test starts the test SDK
 * host, opens a session for its customer and saves that customer. It then empties the in-memory
 * consent source and builds the repository over that source and a Realm source. Every check goes
 * through assertStored, which expects the memory list and the Realm copy to be equal.
 */
package customer.consent

import app.config.CustomerConsent
import app.core.SessionStore
import app.sdk.core.SdkCore
import app.types.RecordingScope
import app.types.RecordingScope.ALL
import app.types.RecordingScope.NONE
import app.types.RecordingScope.RECORD_SCREEN
import app.types.RecordingScope.TRACK_FORM
import app.types.RecordingScope.TRACK_SCREEN
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velrerio.internal.SdkClientTestHost

@RunWith(RobolectricTestRunner::class)
class ConsentRulesTest {
    private lateinit var core: SdkCore
    private lateinit var repository: CustomerConsentRepository

    @Before
    fun setUp() = runBlocking {
        core = SdkClientTestHost.start()
        val customer = SdkClientTestHost.customer
        SessionStore.updateSession(accountId = customer.accountId, propertyId = customer.propertyId)
        core.realmRepository.saveCustomer(customer)
        // As at process start.
        MemoryConsentDataSource.replaceConsents(emptyList())
        // The repository writes to both the in-memory source and the Realm source built over the
        // core's realmRepository, so assertStored can read each of them back.
        repository = CustomerConsentRepository(core, MemoryConsentDataSource, RealmConsentDataSource(core.realmRepository))
    }

    /**
     * Builds the expected list in argument order, so consents(TRACK_SCREEN to true) gives
     * [CustomerConsent(TRACK_SCREEN, true)].
     */
    private fun consents(vararg values: Pair<RecordingScope, Boolean>) = values.map { CustomerConsent(it.first, it.second) }

    /**
     * Both lists are compared with order included, which is why each expectation names the scopes
     * as RECORD_SCREEN, TRACK_SCREEN, TRACK_FORM.
     */
    private fun assertStored(expected: List<CustomerConsent>) {
        assertEquals(expected, MemoryConsentDataSource.consents)
        assertEquals(expected, runBlocking { core.realmRepository.getCustomerConsent() })
    }

    @Test
    fun allAndNoneReplaceEveryScopeAndOtherScopesMerge() = runBlocking {
        // ALL wins over NONE; NONE alone disables every scope whatever is asked.
        repository.update(listOf(NONE, ALL), false)
        assertStored(consents(RECORD_SCREEN to false, TRACK_SCREEN to false, TRACK_FORM to false))
        // An empty scope list with true is expected to switch all three scopes on, which gives a
        // known state for the NONE case below.
        repository.update(emptyList(), true)
        assertStored(consents(RECORD_SCREEN to true, TRACK_SCREEN to true, TRACK_FORM to true))
        repository.update(listOf(NONE), true)
        assertStored(consents(RECORD_SCREEN to false, TRACK_SCREEN to false, TRACK_FORM to false))

        // A partial update replaces the named scopes (once each) and keeps the others.
        repository.update(emptyList(), true)
        // TRACK_FORM is named twice but is expected to produce a single entry.
        repository.update(listOf(TRACK_FORM, TRACK_FORM), false)
        assertStored(consents(RECORD_SCREEN to true, TRACK_SCREEN to true, TRACK_FORM to false))
    }

    @Test
    fun initializeKeepsTheSavedConsent() = runBlocking {
        repository.initialize(listOf(TRACK_SCREEN), true)
        assertStored(consents(TRACK_SCREEN to true))

        // Only the memory source is cleared and Realm still holds TRACK_SCREEN true. The second
        // initialize must therefore keep that saved value instead of applying ALL false.
        MemoryConsentDataSource.replaceConsents(emptyList())
        repository.initialize(listOf(ALL), false)
        assertStored(consents(TRACK_SCREEN to true))
    }
}
