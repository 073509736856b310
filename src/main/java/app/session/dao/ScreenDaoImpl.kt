/*
 * Keeps event records attached to PerformanceTrace screens in the default Realm and reads them
 * back as JSON. The writers find a screen by its id inside a Realm transaction and append
 * EventRecord objects to its collections list. They log each record and add nothing when the
 * screen is missing. The readers copy the screen out of Realm and turn each record into a
 * SessionData subclass through toSessionData. They sort the list by offset, move the screen end to
 * the last place and emit the list once as a JSON array from a channelFlow.
 */
package app.session.dao

import app.core.Logger
import app.model.Attention
import app.model.Crash
import app.model.CustomDimension
import app.model.FieldView
import app.model.FieldViewErrorEvent
import app.model.FormData
import app.model.FormView
import app.model.FormViewError
import app.model.Goal
import app.model.HttpError
import app.model.InternalHttpErrorEvent
import app.model.PerformanceEvent
import app.model.SamplingStatusEvent
import app.model.StartScreen
import app.model.TouchEvent
import app.model2.EventRecord
import app.model2.PerformanceTrace
import app.session.AppMiscSessionData
import app.session.CrashSessionData
import app.session.HttpErrorSessionData
import app.session.InternalHttpErrorSessionData
import app.session.PerformanceSessionData
import app.session.SamplingStatusSessionData
import app.session.ScrollAttentionData
import app.session.SessionData
import app.session.SessionDataTypeDimension
import app.session.SessionDataTypeEndScreen
import app.session.SessionDataTypeFieldView
import app.session.SessionDataTypeFieldViewError
import app.session.SessionTouchStart
import app.session.StartScreenData
import app.session.TouchEndData
import app.session.TouchMoveData
import app.session.FormMeta
import app.types.EventType
import features.AppMiscFeature
import io.realm.Realm
import io.realm.RealmList
import io.realm.kotlin.executeTransactionAwait
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.json.Json
import java.util.concurrent.TimeUnit

/**
 * Implements CollectionDao over the default Realm instance, which each method opens and closes
 * with use; the logger receives every diagnostic message, and no failure is thrown for a missing
 * screen.
 */
internal class ScreenDaoImpl(
    private val logger: Logger,
) : CollectionDao {

    /**
     * The one Json instance both decodes record data in toSessionData and encodes the output
     * lists; encodeDefaults makes properties that still hold their default values appear in the
     * output.
     */
    private val json = Json {
        encodeDefaults = true

        // Encoding through ListSerializer(SessionData.serializer()) picks each element's
        // serializer from this registration, so every class that toSessionData can return must be
        // listed here, or encoding fails at runtime; the nineteen entries match its nineteen
        // branches.
        serializersModule = SerializersModule {
            polymorphic(SessionData::class) {
                subclass(
                    AppMiscSessionData::class,
                    AppMiscSessionData.serializer()
                )
                subclass(
                    SessionTouchStart::class,
                    SessionTouchStart.serializer()
                )
                subclass(
                    TouchEndData::class,
                    TouchEndData.serializer()
                )
                subclass(
                    TouchMoveData::class,
                    TouchMoveData.serializer()
                )
                subclass(
                    SessionDataTypeEndScreen::class,
                    SessionDataTypeEndScreen.serializer()
                )
                subclass(
                    StartScreenData::class,
                    StartScreenData.serializer()
                )
                // Written fully qualified because the simple name Goal refers to the imported
                // app.model.Goal payload type; the same applies to FormView and FormViewError
                // below.
                subclass(
                    app.session.Goal::class,
                    app.session.Goal.serializer()
                )
                subclass(
                    SessionDataTypeDimension::class,
                    SessionDataTypeDimension.serializer()
                )
                subclass(
                    PerformanceSessionData::class,
                    PerformanceSessionData.serializer()
                )
                subclass(
                    FormMeta::class,
                    FormMeta.serializer()
                )
                subclass(
                    app.session.FormView::class,
                    app.session.FormView.serializer()
                )
                subclass(
                    SessionDataTypeFieldView::class,
                    SessionDataTypeFieldView.serializer()
                )
                subclass(
                    app.session.FormViewError::class,
                    app.session.FormViewError.serializer()
                )
                subclass(
                    SessionDataTypeFieldViewError::class,
                    SessionDataTypeFieldViewError.serializer()
                )
                subclass(
                    SamplingStatusSessionData::class,
                    SamplingStatusSessionData.serializer()
                )
                subclass(
                    ScrollAttentionData::class,
                    ScrollAttentionData.serializer()
                )
                subclass(
                    CrashSessionData::class,
                    CrashSessionData.serializer()
                )
                subclass(
                    HttpErrorSessionData::class,
                    HttpErrorSessionData.serializer()
                )
                subclass(
                    InternalHttpErrorSessionData::class,
                    InternalHttpErrorSessionData.serializer()
                )
            }
        }
    }

    /**
     * Runs synchronously on the calling thread, and handles all screens in one transaction, so
     * every append is committed together or, if a step throws, none is kept.
     */
    override fun linkCollections(
        screenIds: List<Long>,
        realmCollections: Map<Long, List<EventRecord>>
    ) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // The helper mutates managed lists, so it is only called from inside this
                // transaction.
                addCollectionsToScreensInRealm(screenIds, realmCollections, it)
            }
        }
    }

    /**
     * Suspends while executeTransactionAwait runs the write on a background Realm; the screen must
     * be queried from that background instance, because only objects from the transaction's own
     * Realm can be changed inside it.
     */
    override suspend fun addCollectionToScreen(id: Long, collection: EventRecord) {

        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAwait { backgroundRealm ->
                val screen = backgroundRealm.where(PerformanceTrace::class.java)
                    .equalTo("id", id)
                    .findFirst()

                // An unknown id is only logged; the record is dropped and the caller gets no
                // error.
                if (screen == null) {
                    logger.log("🚨 Error ScreenDao::addCollectionToScreen -> Screen with id $id does not exist.")
                } else {
                    screen.getCollectionsValue().add(collection)
                    logger.log("💾 ScreenDao::addCollectionToScreen ${screen.getNameValue()} collection: ${collection.getDataText()}")
                }
            }
        }
    }

    /**
     * Deletes by id alone first, and only afterwards by id and name, so the screen object has to
     * be deleted second: its list is reached through it.
     */
    override suspend fun removeScreen(screenId: Long, screenName: String) {
        logger.log("💾 ScreenDao::removeScreen -> screenId: $screenId | screenName: $screenName")
        // With a name that does not match, the screen's records are still deleted but the screen
        // itself stays, now with an empty list.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAwait { backgroundRealm ->
                backgroundRealm.where(PerformanceTrace::class.java)
                    .equalTo("id", screenId)
                    .findFirst()?.getCollectionsValue()?.deleteAllFromRealm()

                val query = backgroundRealm.where(PerformanceTrace::class.java)

                query
                    .equalTo("id", screenId)
                    .equalTo("name", screenName)
                    .findAll().deleteAllFromRealm()

            }
        }
    }

    /**
     * Updates the end time and total time and appends the final record in one transaction, so
     * readers never see the new times without the record.
     */
    override suspend fun updateScreen(
        id: Long,
        endTime: Long,
        totalTime: Long,
        collection: EventRecord
    ) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAwait { backgroundRealm ->

                val screen = backgroundRealm.where(PerformanceTrace::class.java)
                    .equalTo("id", id)
                    .findFirst()

                // The let block ends with add, which returns a Boolean and is never null, so the
                // logging branch after the elvis runs only when no screen has this id.
                screen?.let {
                    it.setEndTimeValue(endTime)
                    it.setTotalTimeValue(totalTime)
                    it.getCollectionsValue().add(collection)
                } ?: logger.log("💾 🚨 Error ScreenDao::updateScreen -> Screen with id $id does not exist.")
            }
        }
    }


    /**
     * Emits one value, the start time of a detached copy of the screen or null for an unknown id,
     * and then keeps the flow open. The Realm stays open until the collector cancels, because use
     * closes it only after awaitClose returns.
     */
    override fun getScreenStartTime(screenId: Long): Flow<Long?> = channelFlow {
        Realm.getDefaultInstance().use { realm ->

            logger.log("💾 ScreenDao::getScreen -> screenId:  $screenId")

            val screen = realm
                .where(PerformanceTrace::class.java)
                .equalTo("id", screenId)
                .findFirst()

            // copyFromRealm gives an unmanaged copy, so the value does not depend on the Realm
            // instance that closes with the flow.
            trySend(screen?.let { realm.copyFromRealm(it).getStartTimeValue() })

            awaitClose { cancel() }
        }
    }

    /**
     * Emits one JSON array of the records whose type string appears in patchTypes; an unknown
     * screen id or an empty patchTypes gives an empty array.
     */
    override fun filterCollections(
        screenId: Long,
        patchTypes: List<String>
    ) = channelFlow {
        Realm.getDefaultInstance().use { realm ->
            val sessionDataList = mutableListOf<SessionData>()

            // The detached copy lets the loop below change offsets without a transaction and
            // without writing them back to Realm.
            val screen = realm
                .where(PerformanceTrace::class.java)
                .equalTo("id", screenId)
                .findFirst()
                ?.let { realm.copyFromRealm(it) }

            screen?.getCollectionsValue()?.filter {
                patchTypes.contains(it.getTypeValue())
            }?.forEach {

                // Gives every screen end the fixed offset of 1000 ms, a value that toSessionData
                // keeps as it is instead of subtracting the start time.
                if (it.getTypeValue() == EventType.SCREEN_END.value) {
                    it.setTimeOffsetValue(TimeUnit.SECONDS.toMillis(1))
                }

                sessionDataList.add(toSessionData(it, screen.getStartTimeValue()))
            }

            // sortBy is stable, so records with equal offsets keep their stored order.
            if (sessionDataList.size > 1) {
                sessionDataList.sortBy { it.offset }
            }

            logger.log("💾 ScreenDao::filterCollections BEFORE sessionDataList $sessionDataList")
            // Sorting can leave the screen end in the middle. For example, offsets 0 for the
            // start, 1000 for the end and 2500 for a touch sort to start, end, touch, and this
            // call turns them into start, touch, end.
            sessionDataList.moveScreenEndToLast()
            logger.log("💾 ScreenDao::filterCollections AFTER sessionDataList $sessionDataList")

            // The flow then stays open until the collector cancels it, just as in
            // getScreenStartTime.
            trySend(json.encodeToString(ListSerializer(SessionData.serializer()), sessionDataList))

            awaitClose { cancel() }
        }
    }

    /**
     * Unlike filterCollections, this keeps every record and leaves the stored offsets as they are;
     * an unknown screen id emits an empty array.
     */
    override fun getCollections(screenId: Long): Flow<String?> = channelFlow {
        Realm.getDefaultInstance().use { realm ->
            val sessionDataList = mutableListOf<SessionData>()

            val screen = realm.where(PerformanceTrace::class.java).equalTo("id", screenId).findFirst()
                ?.let { realm.copyFromRealm(it) }

            if (screen != null) {
                screen.getCollectionsValue().forEach {
                    sessionDataList.add(toSessionData(it, screen.getStartTimeValue()))
                }

                // Only the presence of a stored screen end is checked; its position in the list
                // does not matter here.
                val endScreenFound: EventRecord? =
                    screen.getCollectionsValue().find { it.getTypeValue() == EventType.SCREEN_END.value }

                // This is the last record in stored order, which need not be the one with the
                // largest offset.
                val lastEvent = screen.getCollectionsValue().lastOrNull()

                logger.log("💾 ScreenDao::endScreenFound $endScreenFound")

                // Without a recorded end, close the screen at the offset of its last event
                if (endScreenFound == null && lastEvent != null) {
                    // The empty data text is never parsed, because toSessionData's SCREEN_END
                    // branch does not read it; the raw offset still goes through the same
                    // start-time subtraction as the real records.
                    sessionDataList.add(
                        toSessionData(
                            EventRecord(
                                System.nanoTime(),
                                lastEvent.getTimeOffsetValue(),
                                EventType.SCREEN_END.value,
                                ""
                            ),
                            screen.getStartTimeValue()
                        )
                    )
                }
            }

            // The added end record takes part in this sort and is then moved last like any stored
            // end.
            if (sessionDataList.size > 1) {
                sessionDataList.sortBy {
                    it.offset
                }
            }

            logger.log("💾 ScreenDao::getCollections BEFORE sessionDataList $sessionDataList")
            sessionDataList.moveScreenEndToLast()
            logger.log("💾 ScreenDao::getCollections AFTER sessionDataList $sessionDataList")

            trySend(json.encodeToString(ListSerializer(SessionData.serializer()), sessionDataList))
            awaitClose { cancel() }
        }
    }

    /**
     * Synchronous counterpart of addCollectionsToScreen that looks the screen up by id; an unknown
     * id adds nothing.
     */
    override fun setCollections(
        id: Long,
        collections: RealmList<EventRecord>
    ) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                addCollectionsToScreenInRealm(id, collections, it)
            }
        }
    }

    /**
     * The caller passes the screen object; unlike the other writers, it is not looked up by id
     * inside the transaction.
     */
    suspend fun addCollectionsToScreen(
        screen: PerformanceTrace,
        collections: RealmList<EventRecord>
    ) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAwait {
                collections.forEach {
                    logger.log("💾 ScreenDao::addCollectionsToScreen ${screen.getNameValue()} collection type: ${it.getTypeValue()} data: ${it.getDataText()} offset: ${it.getTimeOffsetValue()}")
                }
                // addAll follows the loop, so all records are logged before any of them is
                // appended.
                screen.getCollectionsValue().addAll(collections)
            }
        }
    }

    /**
     * Needs an open transaction on the given realm, because it appends to a managed list;
     * setCollections provides one.
     */
    private fun addCollectionsToScreenInRealm(
        screenId: Long,
        updatedCollections: RealmList<EventRecord>,
        realm: Realm
    ) {
        val screen: PerformanceTrace? = realm
            .where(PerformanceTrace::class.java)
            .equalTo("id", screenId)
            .findFirst()

        // For a missing screen the records are still logged, with a null name, and then nothing is
        // appended.
        updatedCollections.forEach {
            logger.log("💾 ScreenDao::addCollectionsToScreen ${screen?.getNameValue()} collection id: ${it.getIdValue()} type: ${it.getTypeValue()} data: ${it.getDataText()} offset: ${it.getTimeOffsetValue()}")
        }

        screen?.getCollectionsValue()?.addAll(updatedCollections)
    }

    /**
     * Handles each id in screenIds; map entries for other ids are ignored, and an id with no entry
     * or no stored screen adds nothing.
     */
    private fun addCollectionsToScreensInRealm(
        screenIds: List<Long>,
        realmCollections: Map<Long, List<EventRecord>>,
        realm: Realm
    ) {
        screenIds.forEach { screenId ->
            val screenCollections = realmCollections[screenId]?.let {
                it.map { e ->
                    logger.log("💾 screenId $screenId collection type ${e.getTypeValue()}  data ${e.getDataText()} offset ${e.getTimeOffsetValue()}")
                    // Records with empty data text are left out; for example, three records with
                    // one empty text become a list of two.
                    e
                }.filter { it.getDataText().isNotEmpty() }.let { records ->
                    RealmList(*records.toTypedArray())
                }
            } ?: RealmList()

            val screen = realm.where(PerformanceTrace::class.java)
                .equalTo("id", screenId)
                .findFirst()

            // This second log covers only the records that remain after the filter.
            screenCollections.forEach {
                logger.log("💾 ScreenDao::addCollectionsToScreen ${screen?.getNameValue()} collection id: ${it.getIdValue()} type: ${it.getTypeValue()} data: ${it.getDataText()} offset: ${it.getTimeOffsetValue()}")
            }

            screen?.getCollectionsValue()?.addAll(screenCollections)
        }
    }

    // Moves the first screen end entry to the end of the list
    private fun MutableList<SessionData>.moveScreenEndToLast() {
        // Matches on the label property of the session data; indexOfFirst returns -1 when there is
        // no screen end, and the list is then left unchanged.
        val index =
            indexOfFirst { it.label == EventType.SCREEN_END.value }

        // Appending before removing keeps the index valid. For [A, E, B], add gives [A, E, B, E]
        // and removeAt(1) gives [A, B, E].
        if (index != -1) {
            add(this[index])
            removeAt(index)
        }
    }

    /**
     * Builds the subclass that matches the record's type string, decodes the data text into its
     * payload and attaches the offset relative to the screen start. Malformed data makes
     * decodeFromString throw, and an unlisted type throws AssertionError.
     */
    private fun toSessionData(
        e: EventRecord,
        screenStartTime: Long,
    ): SessionData {
        // With a start time of 5000, a raw offset of 7500 gives 2500 and 4000 gives 0; a raw
        // offset of exactly 1000 stays 1000, which covers the value that filterCollections gives
        // to screen ends.
        val offset = when{
            e.getTimeOffsetValue() == 1000L -> e.getTimeOffsetValue()
            (e.getTimeOffsetValue() - screenStartTime >= 0) -> e.getTimeOffsetValue() - screenStartTime
            else -> 0L
        }

        val type = e.getTypeValue()

        return when (type) {
            EventType.APP_MISC.value -> {
                AppMiscSessionData(
                    json.decodeFromString(
                        AppMiscFeature.serializer(),
                        e.getDataText()
                    ), offset, type
                )
            }

            // Each touch record holds one TouchEvent, which is wrapped in a list of one element;
            // the touch move and touch end branches below do the same.
            EventType.TOUCH_BEGIN.value -> {
                SessionTouchStart(
                    listOf(
                        json.decodeFromString(
                            TouchEvent.serializer(),
                            e.getDataText()
                        )
                    ), offset, type
                )
            }
            EventType.TOUCH_MOVE.value -> {
                TouchMoveData(
                    listOf(
                        json.decodeFromString(
                            TouchEvent.serializer(),
                            e.getDataText()
                        )
                    ), offset, type
                )
            }
            EventType.TOUCH_END.value -> {
                TouchEndData(
                    listOf(
                        json.decodeFromString(
                            TouchEvent.serializer(),
                            e.getDataText()
                        )
                    ), offset, type
                )
            }
            // No payload is decoded for a screen end, so its data text may be empty.
            EventType.SCREEN_END.value -> {
                SessionDataTypeEndScreen(
                    "",
                    offset,
                    type
                )
            }
            EventType.SCREEN_START.value -> {
                StartScreenData(
                    json.decodeFromString(
                        StartScreen.serializer(),
                        e.getDataText()
                    ), offset, type
                )
            }
            EventType.GOAL.value -> {
                app.session.Goal(
                    json.decodeFromString(
                        Goal.serializer(),
                        e.getDataText()
                    ), offset, type
                )
            }
            EventType.DIMENSION.value -> {
                SessionDataTypeDimension(
                    json.decodeFromString(
                        CustomDimension.serializer(),
                        e.getDataText()
                    ), offset, type
                )
            }
            EventType.PERFORMANCE.value -> {
                PerformanceSessionData(
                    json.decodeFromString(
                        PerformanceEvent.serializer(),
                        e.getDataText()
                    ), offset, type
                )
            }
            EventType.FORM_META.value -> {
                FormMeta(
                    json.decodeFromString(
                        FormData.serializer(),
                        e.getDataText()
                    ), offset, type
                )
            }
            EventType.FORM_VIEW.value -> {
                app.session.FormView(
                    json.decodeFromString(
                        FormView.serializer(),
                        e.getDataText()
                    ), offset, type
                )
            }
            EventType.FIELD_VIEW.value -> {
                SessionDataTypeFieldView(
                    json.decodeFromString(
                        FieldView.serializer(),
                        e.getDataText()
                    ), offset, type
                )
            }
            // Passes FORM_VIEW as the third argument instead of the record's own type; the field
            // view error branch below passes FIELD_VIEW in the same way.
            EventType.FORM_VIEW_ERROR.value -> {
                app.session.FormViewError(
                    json.decodeFromString(
                        FormViewError.serializer(),
                        e.getDataText()
                    ), offset, EventType.FORM_VIEW.value
                )
            }
            EventType.FIELD_VIEW_ERROR.value -> {
                SessionDataTypeFieldViewError(
                    json.decodeFromString(
                        FieldViewErrorEvent.serializer(),
                        e.getDataText()
                    ), offset, EventType.FIELD_VIEW.value
                )
            }
            EventType.SAMPLING_STATUS.value -> {
                SamplingStatusSessionData(
                    json.decodeFromString(
                        SamplingStatusEvent.serializer(),
                        e.getDataText()
                    ), offset, type
                )
            }
            // The data text here is a JSON array, decoded into a list of Attention objects.
            EventType.SCROLL_ATTENTION.value -> {
                ScrollAttentionData(
                    json.decodeFromString(
                        ListSerializer(Attention.serializer()),
                        e.getDataText()
                    ), offset, type
                )
            }
            EventType.CRASH.value -> {
                CrashSessionData(
                    json.decodeFromString(
                        Crash.serializer(),
                        e.getDataText()
                    ), offset, type
                )
            }
            EventType.HTTP_ERROR.value -> {
                HttpErrorSessionData(
                    json.decodeFromString(
                        HttpError.serializer(),
                        e.getDataText()
                    ), offset, type
                )
            }
            EventType.INTERNAL_HTTP_ERROR.value -> {
                InternalHttpErrorSessionData(
                    json.decodeFromString(
                        InternalHttpErrorEvent.serializer(),
                        e.getDataText()
                    ), offset, type
                )
            }
            else -> throw AssertionError()
        }
    }
}
