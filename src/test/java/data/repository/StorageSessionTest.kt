/*
 * Covers what happens to customers, sessions and consents as they are saved, found and removed.
 * Each test gets a fresh StorageTestRepository, so every table starts empty. A customer saved
 * twice must stay a single AccountSettings row that holds its session and consents.
 * filterSessions(id) is expected to return every stored session except the one with that id.
 * getSession looks a session up by one of its screen ids. removeSession and removeScreen are
 * checked for what they leave behind.
 */
package data.repository

import app.config.Customer
import app.config.CustomerConsent
import app.core.SessionStore
import app.model2.AccountSettings
import app.types.RecordingScope
import io.realm.Realm
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Customers and sessions as the SDK start stores them (J3), and the previous sessions the
 * re-sending finds, reads back by screen and deletes (J16, J17).
 */
@RunWith(RobolectricTestRunner::class)
class StorageSessionTest {
    private lateinit var storage: StorageTestRepository
    private val repository get() = storage.repository
    private val errors get() = storage.errors

    @Before
    fun setUp() {
        // Rebuilt for each test, so the row counts and lead ids checked below start from zero.
        storage = StorageTestRepository()
    }

    @Test
    fun customerIsSavedOnceAndHoldsItsSessionsAndConsents() = runBlocking {
        val customer = Customer(accountId = 11, propertyId = 22).apply { userId = "local-1" }
        // The session store's local session id is set to the customer's userId, and the stored
        // session id reads back as "local-1".
        SessionStore.updateSession(accountId = 11, propertyId = 22, localSessionId = "local-1")

        repository.saveCustomer(customer)
        // A second save of the same customer, which must still leave exactly one row below.
        repository.saveCustomer(customer)
        repository.saveSession(customer, "lead-1")
        // The first and last scope, so the list holds two different scopes with opposite flags.
        val consents = listOf(
            CustomerConsent(RecordingScope.values().first(), true),
            CustomerConsent(RecordingScope.values().last(), false)
        )
        repository.saveCustomerConsent(consents)

        assertEquals(emptyList<String>(), errors)
        // Reads Realm directly. copyFromRealm detaches the rows so they can still be read after
        // use closes the instance.
        val customers = Realm.getDefaultInstance().use { realm ->
            realm.copyFromRealm(realm.where(AccountSettings::class.java).findAll())
        }
        assertEquals(1, customers.size)
        val session = customers.single().getSessionsValue().single()
        assertEquals("local-1", session.id)
        assertEquals("lead-1", session.leadId)
        assertTrue(session.startDate != null)
        assertEquals("lead-1", repository.getLeadId())
        assertEquals(consents, repository.getCustomerConsent())
    }

    @Test
    fun sessionForAnotherCustomerIsNotStored() = runBlocking {
        repository.saveCustomer(Customer(accountId = 1, propertyId = 2))
        // Account 3/4 differs from the saved account 1/2, so no session is stored: getLeadId gives
        // "" and filterSessions gives nothing.
        repository.saveSession(Customer(accountId = 3, propertyId = 4).apply { userId = "s" }, "lead")

        assertEquals("", repository.getLeadId())
        assertEquals(emptyList<Any>(), repository.filterSessions("another"))
    }

    @Test
    fun previousSessionsAreFoundByScreenAndDeleted() = runBlocking {
        val customer = Customer(accountId = 5, propertyId = 6)
        repository.saveCustomer(customer)
        startSessionWithScreen(customer, "old", 101L)
        startSessionWithScreen(customer, "current", 202L)

        // Excluding "current" leaves only "old", together with its one screen, 101.
        val previous = repository.filterSessions("current")
        assertEquals(listOf("old"), previous.map { it.id })
        assertEquals(listOf(101L), previous.single().screens.map { it.getIdValue() })
        assertEquals("current", repository.getSession(202L)?.id)
        assertEquals("old", repository.getSession(101L)?.id)
        assertNull(repository.getSession(303L))

        // After this, excluding "current" leaves nothing, while excluding "old" still finds
        // "current".
        repository.removeSession("old")
        assertEquals(emptyList<Any>(), repository.filterSessions("current"))
        assertEquals(listOf("current"), repository.filterSessions("old").map { it.id })
    }

    @Test
    fun removedScreenLeavesItsSessionAndLosesItsRecords() = runBlocking {
        val customer = Customer(accountId = 5, propertyId = 6)
        repository.saveCustomer(customer)
        startSessionWithScreen(customer, "s1", 7L)

        // The screen and its records go away, but filterSessions still finds session s1
        // afterwards.
        repository.removeScreen(7L, "Home")

        assertNull(repository.getSession(7L))
        assertEquals("[]", repository.getCollections(7L))
        assertEquals(listOf("s1"), repository.filterSessions("other").map { it.id })
        assertEquals(emptyList<String>(), errors)
    }

    /**
     * Gives customer.userId and the session store the same sessionId and saves the session with
     * lead "lead-<id>". Only then does it start a screen, so getSession(screenId) can find the
     * session.
     */
    private suspend fun startSessionWithScreen(customer: Customer, sessionId: String, screenId: Long) {
        customer.userId = sessionId
        SessionStore.updateSession(accountId = customer.accountId, localSessionId = sessionId)
        repository.saveSession(customer, "lead-$sessionId")
        repository.saveAppMiscToScreen(screenId, "Home", 0, "VT2B", System.currentTimeMillis(), "1.0")
    }
}
