/*
 * Sends the screens of earlier sessions held in the local repository to the backend, deleting
 * local data only as each step succeeds. After initialize stores the dependencies,
 * checkSessionsToBeSent loads the earlier sessions on the IO dispatcher and hands each screen to
 * uploadScreen, which starts its own coroutine. Each screen goes through two requests in order:
 * uploadScreenInfo sends its event collections, and only if that succeeds does uploadScreenshots
 * send the recording description. A failed request is only logged and leaves the data stored.
 */
package app.observers

import app.core.Result
import app.core.SessionStore
import app.model2.PerformanceTrace
import app.model2.Screen
import app.model2.Session
import app.recording.ScreenRecordingDataSource
import app.recording.util.buildJsonPart
import app.recording.util.buildRecordingUpload
import app.sdk.core.SdkCore
import com.zenratro.core.data.models.api.CreateVideoResponse
import com.zenratro.core.data.models.api.UploadSessionResponse
import errors.ScreenHttpErrorStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

object PreviousSessions {

    // Dependencies
    private lateinit var coreSdk: SdkCore
    /**
     * Scope that owns every upload coroutine; cancelling it also cancels uploads already in
     * progress.
     */
    private lateinit var sdkSession: CoroutineScope
    private lateinit var sessionDataSource: SessionStore

    /**
     * Must run before any other member, because the lateinit fields are read without checks and
     * would throw UninitializedPropertyAccessException. Returns the same object so the call can be
     * chained.
     */
    fun initialize(
        coreSdk: SdkCore,
        sdkSession: CoroutineScope,
        sessionDataSource: SessionStore,
        screenRecordingDataSource: ScreenRecordingDataSource,
    ): PreviousSessions {
        PreviousSessions.coreSdk = coreSdk
        PreviousSessions.sdkSession = sdkSession
        PreviousSessions.sessionDataSource = sessionDataSource
        return this
    }

    private suspend fun uploadScreenInfo(session: Session, screen: PerformanceTrace, collections: String, screenInfo: Screen) {
        // The property id comes from the session currently in the store, not from the earlier
        // session being sent.
        val json = session.buildJsonPart(sessionDataSource.getSession().propertyId, screen.getIdValue(), collections)
        val uploadSession = coreSdk.uploadSession(json)
        when (uploadSession) {
            is Result.Expected -> {
                coreSdk.logger.log("⬅️ PreviousSessions::uploadScreen info ${json.fileName} result ${uploadSession.result.status}")

                // The screen is removed once its info is accepted and before the recording upload,
                // so a later recording failure leaves only the recording stored.
                removeScreen(screen.getIdValue(), screen.getNameValue())

                val videoInfoDataBody = session.buildRecordingUpload(screenInfo)
                coreSdk.logger.log("⬅️ PreviousSessions::uploadScreen videoInfoDataBody $videoInfoDataBody")

                uploadScreenshots(session, screen, screenInfo)

            }

            is Result.Unexpected -> {
                // Nothing is removed here, so the screen and its recording stay stored.
                coreSdk.logger.log("⬅️ PreviousSessions::uploadScreenInfo errorcode: ${uploadSession.code} | message: ${uploadSession.message}")
            }
        }
    }


    fun uploadScreen(session: Session, screen: PerformanceTrace) {
        coreSdk.logger.log("⬅️ PreviousSessions::sendPreviousSessions method called")
        coreSdk.logger.log("⬅️ PreviousSessions::uploadScreen method called")
        // Each call starts its own coroutine and returns at once, so the screens of one check
        // upload concurrently and no caller waits for them.
        sdkSession.launch(
            context = coreSdk.dispatchers.io
        ) {
            // The screen's events and its stored recording are read back from storage; a screen
            // stored without a recording is sent with no screenshots.
            val screenId = screen.getIdValue()
            uploadScreenInfo(
                session,
                screen,
                coreSdk.realmRepository.getCollections(screenId),
                coreSdk.realmRepository.getScreenRecording(screenId)
                    ?: Screen(screenId = screenId, screenName = screen.getNameValue())
            )
        }
    }



    private suspend fun uploadScreenshots(session: Session, screen: PerformanceTrace, screenInfo: Screen) {
        val videoInfoDataBody = session.buildRecordingUpload(screenInfo)
        coreSdk.logger.log("⬅️ PreviousSessions::uploadScreen videoInfoDataBody $videoInfoDataBody")

        val screensResult = coreSdk.createVideo(videoInfoDataBody)

        when (screensResult) {
            is Result.Expected -> {
                coreSdk.logger.log("⬅️ PreviousSessions::uploadVideo ${screensResult.result.message}")
                // Besides the recording, this removes the whole session record by id. As a result,
                // the first screen whose recording succeeds removes the session record for all of
                // its screens.
                removeScreenRecording(
                    screenId = screen.getIdValue(),
                    screenName = screen.getNameValue(),
                    session = session
                )

                val folder = File(screenInfo.rootFilePath)
                // Starts true so that a folder that is already gone is logged as deleted;
                // deleteRecursively returns false if any file in it could not be removed.
                var folderIsDeleted = true

                if (folder.exists()) {
                    folderIsDeleted = folder.deleteRecursively()
                }

                coreSdk.logger.log("⬅️ PreviousSessions::uploadVideo folderIsDeleted $folderIsDeleted")
            }

            is Result.Unexpected -> {
                coreSdk.logger.log("⬅️ PreviousSessions::uploadVideo errorcode: ${screensResult.code} | message: ${screensResult.message}")
            }
        }

    }

    suspend fun removeScreen(screenId: Long, screenName: String) {
        coreSdk.logger.log("⬅️ previous sessions remove screenId $screenId screenName $screenName")
        coreSdk.realmRepository.removeScreen(screenId, screenName)
    }

    suspend fun removeScreenRecording(screenId: Long, screenName: String, session: Session) {
        coreSdk.logger.log("⬅️ previous sessions remove screen recording screenId $screenId screenName $screenName")
        coreSdk.realmRepository.removeScreenRecording(screenId, screenName)
        coreSdk.realmRepository.removeSession(session.id)
    }


    fun checkSessionsToBeSent() {
        // Read before launching, so the id is fixed at call time; filterSessions uses it to pick
        // the sessions to send.
        val sessionId = sessionDataSource.getSession().localSessionId

        coreSdk.logger.log("⬅️ PreviousSessions::checkSessionsToBeSent method called -> sessionId: $sessionId")

        sdkSession.launch(
            context = coreSdk.dispatchers.io,
        ) {
            val previousSessions = coreSdk.realmRepository.filterSessions(
                sessionId = sessionId
            )

            coreSdk.logger.log("⬅️ PreviousSessions::checkSessionsToBeSent method called -> previous sessions: $previousSessions")

            // The HTTP errors still held for every screen of every previous session are dropped
            // before any upload starts. The loop below works from the list already loaded.
            val screensToDelete = previousSessions.map { it.screens }.flatten()
            screensToDelete.forEach { ScreenHttpErrorStore.removeErrorForScreen(it.getIdValue()) }

            // This loop only launches uploads, so the coroutine can finish before any of them
            // completes.
            for (session in previousSessions) {
                coreSdk.logger.log("⬅️ PreviousSessions::checkSessionsToBeSent method called -> session id: ${session.id} |startDate: ${session.startDate} | screens: ${session.screens}")

                for (screen in session.screens) {
                    uploadScreen(session, screen)
                }
            }
        }
    }
}
