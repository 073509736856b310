/*
 * Tests the project's createDataStore delegate and PreferencesSerializer. A store runs its
 * migrations and writes values to datastore/<name>.preferences_pb under filesDir. A corrupt file
 * is replaced through a ReplaceFileCorruptionHandler, and without a handler it makes the read
 * fail. LambdaCorruptionHandler returns what its lambda builds, and ThrowingCorruptionHandler
 * rethrows the very exception it got. All three stores run on one scope, which is cancelled after
 * each test to close them.
 */
package preferences

import android.content.Context
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataMigration
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import datastore.corruption.LambdaCorruptionHandler
import datastore.corruption.ThrowingCorruptionHandler
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceDataStoreTest {
    /**
     * The Job makes scope.cancel() in closeStores cancel everything the stores launched.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private val name = stringPreferencesKey("name")
    private val visits = intPreferencesKey("visits")
    /**
     * Volatile because cleanUp runs on the store's IO thread while the test reads the flag on its
     * own thread.
     */
    @Volatile private var cleanedUp = false
    private val firstVisit = object : DataMigration<Preferences> {
        // Runs only while visits is absent, so once the migrated value is written the migration is
        // not needed again.
        override suspend fun shouldMigrate(currentData: Preferences) = currentData[visits] == null
        override suspend fun migrate(currentData: Preferences) =
            currentData.toMutablePreferences().apply { this[visits] = 1 }
        // Set when the store calls cleanUp after migrating, which the first test asserts.
        override suspend fun cleanUp() { cleanedUp = true }
    }
    private val Context.settings by createDataStore("settings", produceMigrations = { listOf(firstVisit) }, scope = scope)
    /**
     * A corrupt "replaced" file is swapped for preferences that hold name = "fresh".
     */
    private val Context.replaced by createDataStore(
        "replaced", ReplaceFileCorruptionHandler { preferencesOf(name to "fresh") }, scope = scope
    )
    /**
     * Has no corruption handler, so a corrupt file makes reads throw.
     */
    private val Context.strict by createDataStore("strict", scope = scope)
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Parses the file with the serializer directly, bypassing the store. Corruption therefore
     * surfaces here as a thrown exception.
     */
    private fun storedIn(store: String) = context.preferencesFile(store).inputStream().use { PreferencesSerializer.readFrom(it) }

    private fun corrupt(store: String) = context.preferencesFile(store).apply {
        // The datastore folder may not exist yet, because no store has written to it.
        parentFile!!.mkdirs()
        writeBytes(byteArrayOf(0x0a, 0x7f, 0x01)) // a field that claims 127 bytes, then ends
    }

    @After
    fun closeStores() = scope.cancel()

    @Test
    fun storeRunsMigrationsAndKeepsValuesInItsPreferencesFile() = runBlocking {
        // The first access runs the migration before this edit is applied, so the data ends up
        // with both keys.
        context.settings.edit { it[name] = "ada" }
        val data = context.settings.data.first()

        assertEquals("ada", data[name])
        assertEquals(1, data[visits])
        assertTrue(cleanedUp)
        assertEquals(File(context.filesDir, "datastore/settings.preferences_pb"), context.preferencesFile("settings"))
        // Checks the bytes on disk as well as the store's view of them.
        val stored = storedIn("settings").preferencesMap
        assertEquals("ada", stored.getValue("name").string)
        assertEquals(1, stored.getValue("visits").integer)
    }

    @Test
    fun corruptFileIsReplacedByTheHandlerOrFailsTheRead() = runBlocking {
        corrupt("replaced")
        corrupt("strict")
        // The file itself is corrupt before any store reads it.
        assertThrows(CorruptionException::class.java) { storedIn("replaced") }

        assertEquals("fresh", context.replaced.data.first()[name])
        // The handler's replacement is also written back, so the file now parses.
        assertEquals("fresh", storedIn("replaced").preferencesMap.getValue("name").string)
        assertThrows(CorruptionException::class.java) { runBlocking { context.strict.data.first() } }
        // assertThrows returns the exception. Ending on Unit makes runBlocking, and so the test
        // method, return Unit.
        Unit
    }

    @Test
    fun projectCorruptionHandlersRecoverOrRethrow() = runBlocking {
        val corruption = CorruptionException("unreadable")
        // The lambda builds preferences from the exception's message, which shows that the handler
        // passes the exception through.
        val recovered = LambdaCorruptionHandler { ex: CorruptionException -> preferencesOf(name to ex.message!!) }

        assertEquals("unreadable", recovered.handleCorruption(corruption)[name])
        val thrown = runCatching { ThrowingCorruptionHandler<Preferences>().handleCorruption(corruption) }.exceptionOrNull()
        // Compares references: the same exception instance is rethrown, not a wrapper.
        assertTrue(thrown === corruption)
    }
}
