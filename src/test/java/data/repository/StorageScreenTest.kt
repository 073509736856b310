/*
 * Stores a screen's records through RealmRepository and reads them back as the JSON array string
 * returned by getCollections. The entries helper parses that array, and Entry labels each record
 * by its "t" field. setUp saves customer "session-1" and a session under the same local session
 * id, so the screens have a session to belong to. Each record starts with saveAppMiscToScreen, and
 * the tests then check the record order, the closing "aE" record, the filtered upload and the
 * screenshot rows. The logger's error list must stay empty.
 */
package data.repository

import app.config.Customer
import app.config.ScreenInfo
import app.core.SessionStore
import app.model.CustomDimensionString
import app.model.Goal
import app.model.ScreenRecording
import app.model.ScreenshotData
import app.model.TouchEvent
import app.types.EventType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * A screen's records as the screen tracking, dimensions and goals store them and the upload
 * reads them back (J5, J6, J7, J16), and the screenshot rows of session replay (J12).
 */
@RunWith(RobolectricTestRunner::class)
class StorageScreenTest {
    private lateinit var storage: StorageTestRepository
    /**
     * A getter, because storage is rebuilt for every test and each rebuild empties the store.
     */
    private val repository get() = storage.repository
    private val errors get() = storage.errors
    /**
     * One screen id is shared by every record of a test, so all of them read back under one
     * getCollections call.
     */
    private val screenId = 4242L

    @Before
    fun setUp() = runBlocking {
        storage = StorageTestRepository()
        val customer = Customer(accountId = 1, propertyId = 2).apply { userId = "session-1" }
        // The localSessionId matches the customer's userId. StorageSessionTest shows that a
        // session for a different account is not stored.
        SessionStore.updateSession(accountId = 1, propertyId = 2, localSessionId = "session-1")
        repository.saveCustomer(customer)
        repository.saveSession(customer, "lead")
    }

    @Test
    fun screenRecordsAreReadBackInOrderWithTheEndLast() = runBlocking {
        val start = System.currentTimeMillis()
        // Starts the screen. The 3 passed here is read back as the "sI" field of the "screen"
        // record.
        repository.saveAppMiscToScreen(screenId, "Home", 3, "VT2B", start, "1.0")
        repository.saveCollection(screenId, CustomDimensionString("plan", "gold"))
        repository.saveCollection(screenId, Goal("signup", "EUR", 2.5))
        // A touch-begin event is stored as a "tB" record, and it is the only label missing from
        // the filtered set below.
        val touch = TouchEvent(x = 1f, oX = 0f, y = 2f, oY = 0f, action = EventType.TOUCH_BEGIN.value,
            offset = System.currentTimeMillis(), cf = 0)
        repository.saveCollections(screenId, listOf(touch))
        repository.saveEndScreen(screenId, "Home")

        // The expected order is screen, aM, dimension, goal, tB and then aE, which is the record
        // written by saveEndScreen.
        val all = entries(repository.getCollections(screenId))
        assertEquals(listOf("screen", "aM", "dimension", "goal", "tB", "aE"), all.map { it.label })
        val dimension = all.single { it.label == "dimension" }.json["d"]!!.jsonObject
        assertEquals("plan", dimension["name"]!!.jsonPrimitive.content)
        assertEquals("gold", dimension["value"]!!.jsonPrimitive.content)
        assertEquals("signup", all.single { it.label == "goal" }.json["d"]!!.jsonObject["conid"]!!.jsonPrimitive.content)
        assertEquals(3, all.first { it.label == "screen" }.json["d"]!!.jsonObject["sI"]!!.jsonPrimitive.content.toInt())

        // The short-screen upload keeps only the screen, app, dimension, goal and sampling records.
        val filtered = entries(repository.filterCollections(screenId))
        assertEquals(setOf("screen", "aM", "dimension", "goal", "aE"), filtered.map { it.label }.toSet())
        // The set comparison ignores order. Only the last filtered record is pinned, and its "o"
        // must be exactly 1000.
        assertEquals(1000L, filtered.last().json["o"]!!.jsonPrimitive.content.toLong())
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun screenWithoutEndGetsOneAtItsLastRecord() = runBlocking {
        val start = System.currentTimeMillis()
        // This test never calls saveEndScreen, so the single "aE" expected below must come from
        // the read itself.
        repository.saveAppMiscToScreen(screenId, "Home", 0, "VT2B", start, "1.0")
        repository.saveCollection(screenId, Goal("buy"))

        val all = entries(repository.getCollections(screenId))
        assertEquals("aE", all.last().label)
        assertEquals(1, all.count { it.label == "aE" })
        // Records of an unknown screen are dropped, not stored elsewhere.
        repository.saveCollection(999L, Goal("lost"))
        // An unknown screen reads back as the literal string "[]", not as null.
        assertEquals("[]", repository.getCollections(999L))
    }

    @Test
    fun eventsOfSeveralScreensAreLinkedToEachScreen() = runBlocking {
        val start = System.currentTimeMillis()
        repository.saveAppMiscToScreen(1L, "A", 0, "VT2B", start, "1.0")
        repository.saveAppMiscToScreen(2L, "B", 1, "VT2B", start, "1.0")

        // The list-and-map form of saveCollections gives each screen only the records under its
        // own key in the map.
        repository.saveCollections(listOf(1L, 2L), mapOf(1L to listOf(Goal("g")), 2L to listOf(CustomDimensionString("d", "v"))))

        assertEquals(listOf("screen", "aM", "goal", "aE"), entries(repository.getCollections(1L)).map { it.label })
        assertEquals(listOf("screen", "aM", "dimension", "aE"), entries(repository.getCollections(2L)).map { it.label })
    }

    @Test
    fun screenshotsAreStoredTrimmedAndRemoved() = runBlocking {
        // The directory and files are never created. The rows only hold their absolute paths,
        // which is what the checks compare.
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "rec")
        // Three shots, each with a focus time of 2 seconds in nanoseconds.
        val shots = (1..3).map { ScreenshotData(File(dir, "$it.webp"), TimeUnit.SECONDS.toNanos(2), 0L) }
        // Screens and recordings are paired by position, so A gets 3 shots, B gets 1 and C gets
        // none.
        repository.saveScreenshots(
            listOf(ScreenInfo(id = 1L, name = "A"), ScreenInfo(id = 2L, name = "B", hasParentFragment = true), ScreenInfo(id = 3L, name = "C")),
            listOf(ScreenRecording(dir, shots), ScreenRecording(dir, shots.take(1)), ScreenRecording(dir, emptyList()))
        )

        val stored = repository.getScreenRecording(1L)!!
        assertEquals("A", stored.screenName)
        assertEquals(dir.absolutePath, stored.rootFilePath)
        assertEquals(shots.map { it.file.absolutePath }, stored.screenshots.map { it.filePath })
        // Screen 3 still gets a row even though its recording is empty.
        assertEquals(setOf(1L, 2L, 3L), repository.getAllScreenRecording()!!.map { it.screenId }.toSet())

        // A screen without screenshots is passed over.
        repository.removeAllScreenshotsExceptFirst(listOf(3L, 1L))
        val trimmed = repository.getScreenRecording(1L)!!.screenshots
        assertEquals(listOf(shots.first().file.absolutePath), trimmed.map { it.filePath })
        assertEquals(TimeUnit.SECONDS.toNanos(1), trimmed.single().focusTime)

        repository.removeScreenRecording(1L, "A")
        assertNull(repository.getScreenRecording(1L))
        // The remaining rows are expected in id order, 2 and then 3.
        assertEquals(listOf(2L, 3L), repository.getAllScreenRecording()!!.map { it.screenId })
        assertEquals(emptyList<String>(), errors)
    }

    /**
     * Wraps one parsed record. label is its "t" field and fails if that field is missing.
     */
    private class Entry(val json: JsonObject) {
        val label: String get() = json["t"]!!.jsonPrimitive.content
    }

    /**
     * Parses the whole JSON array string returned by getCollections or filterCollections.
     */
    private fun entries(collections: String) =
        Json.parseToJsonElement(collections).jsonArray.map { Entry(it.jsonObject) }
}
