/*
 * Persists session-recording data (screens, their event records, screenshots, sessions, customers
 * and consent flags) in an encrypted Realm database. The constructor sets up the default Realm
 * configuration once. After that, each public suspend method switches to realmContext, builds a
 * short-lived DAO and delegates the database work to it. Incoming events are turned into
 * EventRecord rows by toRecord, which serializes each event to JSON under an EventType string.
 * Almost every method catches Exception, logs it, and returns a neutral value (empty list, empty
 * string or null) instead of throwing. Instances come from the nested Builder, which supplies
 * Dispatchers.IO when no coroutine context is set.
 */
package data.repository

import android.content.Context
import com.zenratro.core.data.modules.DecibelRealmModule
import app.config.Customer
import app.config.CustomerConsent
import app.config.ScreenInfo
import app.core.Logger
import app.core.SessionStore
import app.lifecycle.RealmKeyStore
import app.session.dao.CustomerDaoImpl
import app.session.dao.ScreenDaoImpl
import app.session.dao.ScreenRecordingDaoImpl
import app.session.dao.SessionDaoImpl
import app.model2.AccountSettings
import app.model2.EventRecord
import app.model2.FeatureFlag
import app.model2.PerformanceTrace
import app.model2.Screen
import app.model2.Session
import features.AppMiscFeature
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmList
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import app.model.Attention
import app.model.BaseEvent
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
import app.model.ScreenRecording
import app.model.StartScreen
import app.model.TouchEvent
import app.types.EventType
import app.types.RecordingScope

/**
 * Holds no Realm instance of its own. Its shared state is the default Realm configuration set in
 * init, the coroutine context all database work runs on, and the SessionStore that supplies the
 * current session and account id.
 */
class RealmRepository(
    appContext: Context,
    private val realmContext: CoroutineContext,
    private val sessionDataSource: SessionStore,
    private val logger: Logger,
) {
    /**
     * Runs once per instance and replaces the process-wide default Realm configuration each time a
     * repository is built.
     */
    init {
        // The Realm encryption key is kept in these private preferences, so clearing them would
        // leave RealmKeyStore unable to return the key of an existing file.
        val sharedPrefs = appContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val realmKeyStore = RealmKeyStore(sharedPrefs)

        // Realm.init must run before RealmConfiguration.Builder is used, so this call has to stay
        // ahead of the config block.
        Realm.init(appContext)

        // schemaVersion stays at 0 and deleteRealmIfMigrationNeeded is set, so any schema change
        // in DecibelRealmModule erases the stored file rather than migrating it. compactOnLaunch
        // shrinks the file when it is opened.
        val config =
            RealmConfiguration
                .Builder()
                .name("decibel.realm")
                .modules(DecibelRealmModule())
                .schemaVersion(0)
                .deleteRealmIfMigrationNeeded()
                .encryptionKey(realmKeyStore.getOrCreateRealmKey())
                .compactOnLaunch()
                .build()

        // Realm instances opened without an explicit configuration use this encrypted
        // "decibel.realm" setup.
        Realm.setDefaultConfiguration(config)
    }

    /**
     * Starts a screen: it writes a SCREEN_START and an APP_MISC record, attaches both to a new
     * PerformanceTrace with the caller's screenId and startTime, then links that trace to the
     * current local session.
     */
    suspend fun saveAppMiscToScreen(
        screenId: Long,
        screenName: String,
        screenIndex: Int,
        orientation: String,
        startTime: Long,
        version: String
    ) {
        // Read before switching context and outside the try block, so a failure from getSession
        // reaches the caller instead of being logged.
        val session = sessionDataSource.getSession()

        logger.log("💾 RealmStack::saveAppMiscToScreen -> local session id: ${session.localSessionId} | Screen name: $screenName | Screen index: $screenIndex")

        withContext(realmContext) {
            try {
                val repository = ScreenDaoImpl(logger = logger)

                // sT is whole seconds since the epoch. For example, 1_700_000_123_456 ms becomes
                // 1_700_000_123.
                val startScreen =
                    StartScreen(
                        sN = screenName,
                        sI = screenIndex,
                        sT =
                            TimeUnit.MILLISECONDS
                                .toSeconds(System.currentTimeMillis())
                    )
                // Record ids come from System.nanoTime() and timeOffset is wall-clock
                // milliseconds, so the two records created here get different ids but can share a
                // timeOffset.
                val startScreenCollection =
                    createRecord(
                        id = System.nanoTime(),
                        timeOffset = Date().time,
                        type = EventType.SCREEN_START.value,
                        data =
                            Json.encodeToString(
                                StartScreen.serializer(),
                                startScreen
                            )
                    )

                logger.log("💾 RealmRepository::saveAppMiscToScreen -> | screen: $screenName")

                val appMisc = AppMiscFeature(
                    sdkVersion = version,
                    orientation = orientation
                )

                logger.log("💾 RealmStack::saveAppMiscToScreen ->  appMisc: $appMisc")

                val appMiscCollection =
                    createRecord(
                        id = System.nanoTime(),
                        timeOffset = Date().time,
                        type = EventType.APP_MISC.value,
                        data =
                            Json.encodeToString(
                                AppMiscFeature.serializer(),
                                appMisc
                            )
                    )

                // The trace id is the caller's screenId, which later calls such as saveEndScreen,
                // saveCollection and removeScreen use to find this screen.
                val newScreen =
                    PerformanceTrace(
                        id = screenId,
                        startTime = startTime,
                        name = screenName
                    )

                logger.log(
                    "💾 RealmStack::saveAppMiscToScreen -> NEW SCREEN | screen: $screenName | screenId: $screenId"
                )

                // The screen and its two records are stored before the session link is made. If
                // addScreenToSession fails, the screen stays stored but is not in the session.
                repository.addCollectionsToScreen(
                    newScreen,
                    RealmList(startScreenCollection, appMiscCollection)
                )

                SessionDaoImpl(logger).addScreenToSession(session.localSessionId, newScreen)
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY SaveAppMisc error", e)
            }
        }
    }

    /**
     * Closes a screen: it reads the stored start time, then passes the end time, the duration and
     * a SCREEN_END record with empty data to updateScreen.
     */
    suspend fun saveEndScreen(screenId: Long, screenName: String) {
        withContext(realmContext) {
            logger.log("💾 RealmRepository::saveEndScreen method called")

            try {
                val repository = ScreenDaoImpl(logger = logger)
                logger.log("💾 saveEndScreen screenId: $screenId")

                // first() suspends until the DAO flow emits. If the flow completes without
                // emitting, the exception is caught and logged below.
                val screenStartTime = repository.getScreenStartTime(screenId).first()

                logger.log("💾 saveEndScreen screenId: $screenId | screenName: $screenName")

                logger.log(
                    "💾 saveEndScreen screen startTime: ${
                        repository.getScreenStartTime(
                            screenId
                        )
                    }"
                )

                // The SCREEN_END record is built before the null check but is only stored when a
                // start time exists.
                val completeScreenCollection =
                    createRecord(
                        id = System.nanoTime(),
                        timeOffset = Date().time,
                        type = EventType.SCREEN_END.value,
                        data = ""
                    )

                // With no start time there is nothing to compute, so the screen is left unchanged.
                if (screenStartTime == null) {
                    return@withContext
                }

                val currentTime = Date().time
                // Both values are epoch milliseconds. A start time of 1_000 and a current time of
                // 4_500 give a duration of 3_500 ms.
                val duration = currentTime - screenStartTime

                repository.updateScreen(
                    screenId,
                    currentTime,
                    duration,
                    completeScreenCollection
                )
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY SaveEndScreen error", e)
            }
        }
    }

    /**
     * For the given screen ids, finds their stored recordings together with every recording that
     * shares the same screenId. It trims screenshots on those parents, then does the same for the
     * inner entries that have no parent fragment.
     */
    suspend fun checkScreenChildrenToUpdate(screenIds: List<Long>) {
        // A null result from the DAO ends the call. An empty list goes on and finds nothing to
        // trim.
        val allRecords = getAllScreenRecording() ?: return

        // Every record whose screenId is in the argument list counts as a parent, so several
        // stored rows with one id produce several parents.
        val recordingListScreens = allRecords.filter { screenIds.contains(it.screenId) }

        // Each parent is paired with itself plus all records carrying its screenId. Because the
        // parent is itself in allRecords, buildSequence yields it again and each list has at least
        // two entries. toMap keeps the last pair for a repeated screenId.
        val screenWithChildren =
            recordingListScreens
                .map { parent ->
                    parent.screenId to mutableListOf(parent) + buildSequence(parent.screenId, allRecords)
                }.toMap()
                .filter { it.value.size > 1 }

        logger.log("💾 checkScreenChildrenToUpdate: screenWithChildren size ${screenWithChildren.values.size}")

        // Keys are the distinct parent screen ids. Their screenshots are trimmed before the child
        // pass below.
        val allNestedParentScreenIds = screenWithChildren.keys.toList()

        removeAllScreenshotsExceptFirst(
            screenIds = allNestedParentScreenIds
        )

        // Without the first and last entry, keep only screens that have no parent fragment
        val allChildrenScreens =
            screenWithChildren
                .map { (_, screens) ->

                    screens
                        .toSet()
                        .drop(1)
                        .dropLast(1)
                        .filter { !it.hasParentFragment }
                }.flatten()

        // For a deduplicated list [A, B, C, D], drop(1) and dropLast(1) leave [B, C], and entries
        // with hasParentFragment are removed. Sets of two or fewer entries contribute nothing.
        val childScreenIds = allChildrenScreens.map { it.screenId }

        logger.log("💾 checkScreenChildrenToUpdate screenIds: $childScreenIds")

        // Skips the DAO call when no child screen is left.
        if (childScreenIds.isNotEmpty())
            removeAllScreenshotsExceptFirst(
                screenIds = childScreenIds
            )
    }

    /**
     * Lazily yields every record in the list whose screenId equals parentScreenId. The parent
     * itself is included when it is in the list.
     */
    private fun buildSequence(
        parentScreenId: Long,
        recordingListScreens: List<Screen>
    ): Sequence<Screen> =
        sequence {
            yieldAll(recordingListScreens.filter { it.screenId == parentScreenId })
        }

    /**
     * Delegates the trimming to ScreenRecordingDaoImpl, which decides which screenshot counts as
     * first. Failures are only logged.
     */
    suspend fun removeAllScreenshotsExceptFirst(screenIds: List<Long>) {
        withContext(realmContext) {
            logger.log("💾 RealmRepository::removeAllScreenshotsExceptFirst method called")
            try {
                val repository = ScreenRecordingDaoImpl(logger = logger)
                repository.removeAllScreenshotsExceptFirst(screenIds = screenIds)
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY removeAllScreenshotsExceptFirst error", e)
            }
        }
    }

    /**
     * Returns null when the DAO flow completes without emitting, an empty list when reading
     * throws, and otherwise the first emitted list.
     */
    suspend fun getAllScreenRecording(): List<Screen>? =
        withContext(realmContext) {
            logger.log("💾 RealmRepository::getAllScreenRecording method called")

            try {
                val repository = ScreenRecordingDaoImpl(logger = logger)
                // firstOrNull reads only the first emission, so later updates to the flow are not
                // observed.
                val data = repository.getAllScreenRecording().firstOrNull()
                return@withContext data
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY getAllScreenRecording error", e)
            }

            return@withContext Collections.emptyList()
        }

    /**
     * Returns the first Screen the DAO emits for this id, or null when none is emitted or the read
     * fails.
     */
    suspend fun getScreenRecording(screenId: Long): Screen? =
        withContext(realmContext) {
            logger.log("💾 RealmRepository::getScreenRecording method called")

            try {
                val repository = ScreenRecordingDaoImpl(logger = logger)
                val data = repository.getScreenRecording(screenId).firstOrNull()
                return@withContext data
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY getCollections error", e)
            }

            return@withContext null
        }

    /**
     * Removes the screen's recording (its Screen row and screenshots) through
     * ScreenRecordingDaoImpl.removeScreenRecording. Failures are logged, not reported.
     */
    suspend fun removeScreenRecording(screenId: Long, screenName: String) {
        withContext(realmContext) {
            logger.log("💾 RealmRepository::removeScreenRecording method called")

            try {
                val repository = ScreenRecordingDaoImpl(logger = logger)
                repository.removeScreenRecording(screenId, screenName)
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY removeScreenRecording error", e)
            }
        }
    }

    /**
     * Removes the screen's trace and its records through ScreenDaoImpl.removeScreen. Failures are
     * logged, not reported.
     */
    suspend fun removeScreen(
        screenId: Long,
        screenName: String
    ) {
        // Removes the screen through ScreenDaoImpl. Any failure is logged and not passed on to the
        // caller.
        withContext(realmContext) {
            logger.log("💾 RealmRepository::removeScreen method called")

            try {
                val repository = ScreenDaoImpl(logger = logger)
                repository.removeScreen(screenId, screenName)
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY RemoveScreen error", e)
            }
        }
    }

    /**
     * Returns the screen's serialized records as given by the DAO, or "" when the DAO emits null
     * or the read fails.
     */
    suspend fun getCollections(screenId: Long): String =
        withContext(realmContext) {
            logger.log("💾 RealmRepository::getCollections method called")

            try {
                val repository = ScreenDaoImpl(logger = logger)
                val data = repository.getCollections(screenId).first()
                return@withContext data ?: ""
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY getCollections error", e)
            }

            return@withContext ""
        }

    /**
     * Returns the DAO's serialized result for this screen, restricted to the six event types
     * listed below, or "" on failure.
     */
    suspend fun filterCollections(screenId: Long): String =
        withContext(realmContext) {
            logger.log("💾 RealmRepository::filterCollections method called")

            try {
                val repository = ScreenDaoImpl(logger = logger)
                // Only these metadata and lifecycle types are passed as the filter. Touch, form,
                // HTTP, crash and performance records are not among them.
                val types =
                    listOf(
                        EventType.APP_MISC.value,
                        EventType.DIMENSION.value,
                        EventType.GOAL.value,
                        EventType.SAMPLING_STATUS.value,
                        EventType.SCREEN_START.value,
                        EventType.SCREEN_END.value
                    )

                return@withContext repository.filterCollections(screenId, types).first()
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY filterCollections error", e)
            }

            return@withContext ""
        }

    /**
     * Returns the first list of sessions the DAO emits for this id, or an empty list on failure or
     * when the flow is empty.
     */
    suspend fun filterSessions(sessionId: String): List<Session> =
        withContext(realmContext) {
            logger.log("💾 RealmRepository::filterSessions method called")

            try {
                val repository = SessionDaoImpl(logger = logger)
                return@withContext repository.filterSessionsById(sessionId).first()
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY filterSessions error", e)
            }

            return@withContext Collections.emptyList()
        }

    /**
     * The session is looked up by screen id and read directly, not through a flow. Null is
     * returned when the DAO returns null or throws.
     */
    suspend fun getSession(screenId: Long): Session? =
        withContext(realmContext) {
            logger.log("💾 RealmRepository::getSession method called for screenId $screenId")

            try {
                val repository = SessionDaoImpl(logger = logger)

                val data =
                    repository
                        .getSession(screenId)

                return@withContext data
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY getSession error", e)
            }

            return@withContext null
        }

    /**
     * Deletes the session through SessionDaoImpl. Failures are logged and not passed on.
     */
    suspend fun removeSession(sessionId: String) {
        withContext(realmContext) {
            logger.log("💾 RealmRepository::removeSession method called")

            try {
                val repository = SessionDaoImpl(logger = logger)
                repository.removeSession(sessionId)
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY removeSession error", e)
            }
        }
    }

    /**
     * Returns "" when reading the current lead id throws.
     */
    suspend fun getLeadId(): String =
        withContext(realmContext) {
            try {
                return@withContext SessionDaoImpl(logger = logger).getCurrentLeadId()
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY getLeadId error", e)
            }

            return@withContext ""
        }

    /**
     * Reads the consent flags stored for the current session's account and maps each one back to a
     * RecordingScope and its enabled state.
     */
    suspend fun getCustomerConsent(): List<CustomerConsent> =
        withContext(realmContext) {
            logger.log("💾 RealmRepository::getCustomerConsent method called")

            // The account id comes from sessionDataSource, so consents follow whichever session is
            // current at the time of the call.
            try {
                val repository = CustomerDaoImpl(logger = logger)
                val customerConsentsData =
                    repository
                        .getConsentForCustomer(sessionDataSource.getSession().accountId)
                        .firstOrNull()

                logger.log("💾 RealmRepository::getCustomerConsent customerConsentsData $customerConsentsData")

                // valueOf throws for a stored feature name that no RecordingScope constant has.
                // That exception is caught below, so the whole result becomes an empty list.
                return@withContext customerConsentsData?.map {
                    CustomerConsent(
                        RecordingScope.valueOf(it.getFeatureValue()),
                        it.isEnabledValue()
                    )
                } ?: emptyList()
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY getCustomerConsent error", e)
            }

            return@withContext Collections.emptyList<CustomerConsent>()
        }

    /**
     * Stores each consent as a FeatureFlag under the current session's account, replacing or
     * adding flags as CustomerDaoImpl decides.
     */
    suspend fun saveCustomerConsent(customerConsent: List<CustomerConsent>) {
        withContext(realmContext) {
            logger.log("💾 RealmRepository::saveCustomerConsent method called")

            try {
                val consentList: RealmList<FeatureFlag> = RealmList()

                val data =
                    customerConsent.map {
                        // The flag id is the enum ordinal and the feature is the enum name.
                        // getCustomerConsent reads the name back with valueOf, so renaming a
                        // RecordingScope constant breaks that lookup, and reordering the constants
                        // changes the ids.
                        FeatureFlag(
                            id = it.type.ordinal,
                            feature = it.type.name,
                            enabled = it.enabled
                        )
                    }

                consentList.addAll(data)

                CustomerDaoImpl(logger = logger).addConsentForCustomer(
                    sessionDataSource.getSession().accountId,
                    consentList
                )
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY saveCustomerConsent error", e)
            }
        }
    }

    /**
     * Converts one event into a record and attaches it to the screen. Nothing is stored when the
     * record's data text is empty.
     */
    suspend fun saveCollection(screenId: Long, collection: BaseEvent) {
        logger.log("💾 REALM STACK saveCollection screenId")
        withContext(realmContext) {
            try {
                val repository = ScreenDaoImpl(logger = logger)
                val collectionRealm = toRecord(collection, screenId)

                logger.log("💾 collection ${collectionRealm.getDataText()}")
                // Records that toRecord could not build from the event are expected to fail this
                // length check and are dropped.
                if (collectionRealm.getDataText().length > 0)
                    repository.addCollectionToScreen(screenId, collectionRealm)
            } catch (e: Exception) {
                logger.log("💾 REALM STACK saveCollection", e)
            }
        }
    }

    /**
     * Converts each screen's events into records and hands the id list and the per-screen records
     * to linkCollections in a single DAO call.
     */
    suspend fun saveCollections(
        screenIds: List<Long>,
        collectionsByScreen: Map<Long, List<BaseEvent>>
    ) {
        logger.log("💾 REALM STACK saveCollections screenIds $screenIds")
        withContext(realmContext) {
            try {
                val repository = ScreenDaoImpl(logger = logger)

                // Unlike the single-screen overload, no record is dropped for empty data here, so
                // every event produces one entry.
                val collectionRealm =
                    collectionsByScreen.mapValues { (screenId, events) ->

                        events.map { event ->
                            toRecord(event, screenId)
                        }
                    }

                repository.linkCollections(screenIds, collectionRealm)
            } catch (e: Exception) {
                logger.log("💾 REALM STACK saveCollection", e)
            }
        }
    }

    /**
     * Builds records for one screen, drops those with empty data, and passes the remaining list to
     * setCollections, which decides how it merges with existing records.
     */
    suspend fun saveCollections(screenId: Long, collections: List<BaseEvent>) {
        logger.log("💾 REALM STACK saveCollections screenId $screenId")
        withContext(realmContext) {
            try {
                val repository = ScreenDaoImpl(logger = logger)
                val collectionRealmList =
                    collections
                        .mapNotNull { collection ->
                            val collectionRealm = toRecord(collection, screenId)
                            logger.log(
                                "💾 screenId $screenId collection type ${collectionRealm.getTypeValue()}  data ${collectionRealm.getDataText()} offset ${collectionRealm.getTimeOffsetValue()}"
                            )
                            if (collectionRealm.getDataText().length > 0) collectionRealm else null
                        }
                // The DAO takes a RealmList, so the filtered Kotlin list is spread into a new
                // RealmList.
                val collectionRealmListRealm = RealmList(*collectionRealmList.toTypedArray())

                collectionRealmListRealm.forEach {
                    logger.log(
                        "💾 screenId $screenId collectionRealm id ${it.getIdValue()} type ${it.getTypeValue()} data ${it.getDataText()} offset ${it.getTimeOffsetValue()}"
                    )
                }

                repository.setCollections(screenId, collectionRealmListRealm)
            } catch (e: Exception) {
                logger.log("💾 REALM STACK saveCollection", e)
            }
        }
    }

    /**
     * Inserts an AccountSettings row only when findCustomer emits nothing for this account and
     * property pair, so repeated calls for the same customer store it once.
     */
    suspend fun saveCustomer(customer: Customer) {
        withContext(realmContext) {
            logger.log("💾 RealmRepository::saveCustomer method called with customer $customer")

            try {
                val customerRepository = CustomerDaoImpl(logger = logger)

                val customerData = customerRepository
                    .findCustomer(customer.accountId, customer.propertyId)
                    .firstOrNull()

                if (customerData == null) {
                    // The id is always given as 0. Any unique key is left to CustomerDaoImpl.
                    customerRepository.saveCustomer(
                        AccountSettings(
                            id = 0,
                            accountId = customer.accountId,
                            propertyId = customer.propertyId
                        )
                    )
                }
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY SaveCustomer error", e)
            }

        }
    }

    /**
     * Creates a Session keyed by the customer's userId, with the given session id as its leadId.
     * The start date is set to now and the session is attached to the customer's account.
     */
    suspend fun saveSession(customer: Customer, currentSessionId: String) {
        withContext(realmContext) {
            logger.log("💾 RealmRepository::saveSession method called")
            try {
                logger.log("💾 RealmRepository::saveSession localSessionId: ${customer.userId} size: ${customer.userId.length}")

                val newSessionData =
                    Session(
                        id = customer.userId,
                        leadId = currentSessionId
                    )

                newSessionData.startDate = Date()
                val customerRepository = CustomerDaoImpl(logger = logger)
                customerRepository.addSessionToCustomer(customer.accountId, newSessionData)
            } catch (e: Exception) {
                logger.log("💾 REALM REPOSITORY SaveSession error", e)
            }
        }
    }

    /**
     * Stores the whole attention list as one SCROLL_ATTENTION record, serialized as a JSON array.
     */
    suspend fun saveScrollAttention(screenId: Long, scrollAttention: List<Attention>) {
        logger.log("💾 REALM STACK saveScrollAttention screenId $screenId $scrollAttention")
        withContext(realmContext) {
            try {
                val repository = ScreenDaoImpl(logger = logger)
                val timestamps = scrollAttention.map { it.timestamp }
                // The id is the sum of the attention timestamps, converted from ms to ns.
                // Timestamps 1_000 and 2_000 give 3_000 ms, which becomes 3_000_000_000. An empty
                // list gives 0, and TimeUnit caps the conversion at Long.MAX_VALUE.
                val scrollAttentionCollection = createRecord(
                    id = TimeUnit.MILLISECONDS.toNanos(timestamps.sum()),
                    timeOffset = Date().time,
                    type = EventType.SCROLL_ATTENTION.value,
                    data = Json.encodeToString(
                        ListSerializer(Attention.serializer()),
                        scrollAttention
                    )
                )

                logger.log("💾 scrollAttentionCollection ${scrollAttentionCollection.getDataText()}")

                repository.addCollectionToScreen(screenId, scrollAttentionCollection)
            } catch (e: Exception) {
                logger.log("💾 REALM STACK saveScrollAttention", e)
            }
        }
    }

    /**
     * Passes both lists unchanged to ScreenRecordingDaoImpl, which matches screenshots to screens.
     * Failures are logged.
     */
    suspend fun saveScreenshots(screenInfoList: List<ScreenInfo>, screenRecordingList: List<ScreenRecording>) {
        logger.log("💾 REALM STACK saveScreenshots")
        withContext(realmContext) {
            try {
                val repository = ScreenRecordingDaoImpl(logger = logger)
                repository.addScreenshotsToScreen(
                    screens = screenInfoList,
                    recordings = screenRecordingList
                )
            } catch (e: Exception) {
                logger.log("💾 REALM STACK saveScreenshots", e)
            }
        }
    }

    /**
     * Arguments are passed to EventRecord by position in the order id, timeOffset, type, data.
     */
    private fun createRecord(id: Long, timeOffset: Long, type: String, data: String): EventRecord =
        EventRecord(
            id,
            timeOffset,
            type,
            data
        )

    /**
     * Chooses the record type from the event's runtime class. Touch events keep their own offset
     * and action as the type. Every other handled class gets a nanoTime id, the current epoch
     * milliseconds as offset, and a fixed EventType value. Unhandled classes and touch events
     * without an action become a default EventRecord.
     */
    private fun toRecord(event: BaseEvent, screenId: Long): EventRecord =
        when (event) {
            is TouchEvent -> {
                logger.log("💾 REALM REPOSITORY getCollection() TouchEvent action ${event.action}")

                // The touch action string is used as the record type instead of an EventType
                // value.
                event.action?.let { action ->
                    val startTs = screenId + event.offset + event.eventTimeInMillis
                    createRecord(
                        id = startTs,
                        timeOffset = event.offset,
                        action,
                        Json.encodeToString(TouchEvent.serializer(), event)
                    )
                } ?: EventRecord()
            }

            is Goal -> {
                createRecord(
                    id = System.nanoTime(),
                    timeOffset = Date().time,
                    type = EventType.GOAL.value,
                    data =
                        Json.encodeToString(
                            Goal.serializer(),
                            event
                        )
                )
            }

            is Crash ->
                createRecord(
                    id = System.nanoTime(),
                    timeOffset = Date().time,
                    type = EventType.CRASH.value,
                    data =
                        Json.encodeToString(
                            Crash.serializer(),
                            event
                        )
                )

            is CustomDimension ->
                createRecord(
                    id = System.nanoTime(),
                    timeOffset = Date().time,
                    type = EventType.DIMENSION.value,
                    data =
                        Json.encodeToString(
                            CustomDimension.serializer(),
                            event
                        )
                )

            is PerformanceEvent ->
                createRecord(
                    id = System.nanoTime(),
                    timeOffset = Date().time,
                    type = EventType.PERFORMANCE.value,
                    data =
                        Json.encodeToString(
                            PerformanceEvent.serializer(),
                            event
                        )
                )

            is FormData ->
                createRecord(
                    id = System.nanoTime(),
                    timeOffset = Date().time,
                    type = EventType.FORM_META.value,
                    data =
                        Json.encodeToString(
                            FormData.serializer(),
                            event
                        )
                )

            is FormView ->
                createRecord(
                    id = System.nanoTime(),
                    timeOffset = Date().time,
                    type = EventType.FORM_VIEW.value,
                    data =
                        Json.encodeToString(
                            FormView.serializer(),
                            event
                        )
                )

            is FieldView ->
                createRecord(
                    id = System.nanoTime(),
                    timeOffset = Date().time,
                    type = EventType.FIELD_VIEW.value,
                    data =
                        Json.encodeToString(
                            FieldView.serializer(),
                            event
                        )
                )

            is FormViewError ->
                createRecord(
                    id = System.nanoTime(),
                    timeOffset = Date().time,
                    type = EventType.FORM_VIEW_ERROR.value,
                    data =
                        Json.encodeToString(
                            FormViewError.serializer(),
                            event
                        )
                )

            is FieldViewErrorEvent ->
                createRecord(
                    id = System.nanoTime(),
                    timeOffset = Date().time,
                    type = EventType.FIELD_VIEW_ERROR.value,
                    data =
                        Json.encodeToString(
                            FieldViewErrorEvent.serializer(),
                            event
                        )
                )

            is HttpError ->
                createRecord(
                    id = System.nanoTime(),
                    timeOffset = Date().time,
                    type = EventType.HTTP_ERROR.value,
                    data =
                        Json.encodeToString(
                            HttpError.serializer(),
                            event
                        )
                )

            is InternalHttpErrorEvent ->
                createRecord(
                    id = System.nanoTime(),
                    timeOffset = Date().time,
                    type = EventType.INTERNAL_HTTP_ERROR.value,
                    data =
                        Json.encodeToString(
                            InternalHttpErrorEvent.serializer(),
                            event
                        )
                )

            is SamplingStatusEvent ->
                createRecord(
                    id = System.nanoTime(),
                    timeOffset = Date().time,
                    type = EventType.SAMPLING_STATUS.value,
                    data =
                        Json.encodeToString(
                            SamplingStatusEvent.serializer(),
                            event
                        )
                )

            else -> EventRecord()
        }

    /**
     * Gives callers a Builder so that Dispatchers.IO is used unless another context is set.
     */
    companion object {
        fun builder(): Builder = Builder()
    }

    class Builder {
        private var appContext: Context? = null
        /**
         * The default context for all Realm work when setRealmContext is not called.
         */
        private var realmContext: CoroutineContext = Dispatchers.IO
        /**
         * lateinit fields: calling build() before setSessionDataSource or setLogger throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var sessionDataSource: SessionStore
        private lateinit var logger: Logger

        fun setAppContext(appContext: Context) = apply { this.appContext = appContext }


        fun setLogger(logger: Logger) = apply { this.logger = logger }

        fun setSessionDataSource(sessionDataSource: SessionStore) = apply {
            this.sessionDataSource = sessionDataSource
        }

        fun setRealmContext(realmContext: CoroutineContext) = apply {
            this.realmContext = realmContext
        }

        /**
         * Only appContext is checked explicitly. Each call creates a new repository, and its init
         * block sets the default Realm configuration again.
         */
        fun build(): RealmRepository {
            val context =
                appContext ?: throw IllegalArgumentException("`appContext` is required")
            return RealmRepository(
                appContext = context,
                realmContext = realmContext,
                sessionDataSource = sessionDataSource,
                logger = logger
            )
        }
    }
}
