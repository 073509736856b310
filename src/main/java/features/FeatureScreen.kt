/*
 * Runs screen start, end and upload work on background coroutines, and each step first stops if
 * analytics sampling consent is not given. startScreen gives the screen an index and stores its
 * name, orientation, timestamp and platform version. endScreen tracks touches, rewrites the first
 * scroll attention's timestamp, stores any HTTP error, untracks the form and, for Flutter sessions
 * only, calls uploadScreen. uploadScreen stops the recording and then performUpload saves sampling
 * and end-screen data, uploads the screen and clears at most one pending sampling notification
 * flag. Each public method launches its own coroutine, so it returns before that work finishes.
 */
package features

import android.os.SystemClock
import app.config.ScreenInfo
import app.config.Sampling
import app.lifecycle.ApplicationListeners
import app.model.InternalHttpErrorEvent
import app.sampling.SamplingDataSource
import app.sampling.SamplingResultDataSource
import app.sdk.core.SdkCore
import app.types.GestureDirection
import app.types.Platform
import app.core.ScreenRegistry
import app.core.SessionStore
import app.recording.util.saveSampling
import customer.consent.SamplingConsentChecker
import errors.ScreenHttpErrorStore
import java.io.File
import app.interactions.ScrollAttentionDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.recording.ScreenIndexDataSource
import app.recording.ScreenRecordingDataSource
import upload.UploadTasks

class FeatureScreen(
    private val coreSdk: SdkCore,
    private val sdkSession: CoroutineScope,
    private val sessionDataSource: SessionStore,
    private val screenInfoDataSource: ScreenRegistry,
    private val screenRecordingDataSource: ScreenRecordingDataSource,
    private val screenIndexDataSource: ScreenIndexDataSource,
    private val uploadTasksImpl: UploadTasks,
    private val samplingDataSource: SamplingDataSource,
    private val samplingResultDataSource: SamplingResultDataSource,
    private val featureTouch: FeatureTouch,
    private val scrollAttentionDataSource: ScrollAttentionDataSource,
    private val validateCustomerConsents: SamplingConsentChecker,
) {
    /**
     * Marks a screen as no longer active.
     */
    fun endScreen(screenId: Long, screenName: String, timestamp: Long) {

        sdkSession.launch(coreSdk.dispatchers.background) {
            if (!validateCustomerConsents.isAnalyticsSampled()) {
                return@launch
            }

            coreSdk.logger.log("🖥 FeatureScreen::endScreen method called for screenId $screenId screenName $screenName with fT $timestamp")

            /*
            Call FeatureTouch.track() for this screen before registering the attentions collections.
             */
            featureTouch.track(screenId)

            /*
            Verifies if there are any attentions collected for this screen, if so, calculate the
            attention timestamp and store it.
             */
            val attentions = scrollAttentionDataSource.getAttentions(screenId)
            // Only the first attention is adjusted, but the whole list is saved, with that element
            // changed in place.
            attentions.firstOrNull()?.let { scrollAttention ->
                val newTimestamp = SystemClock.uptimeMillis() - scrollAttention.timestamp
                // Turns the stored value into elapsed uptime, for example a stored 10000 with
                // uptime 25000 becomes 15000.
                scrollAttention.timestamp = newTimestamp
                coreSdk.realmRepository.saveScrollAttention(screenId, attentions)
            }


            /*
            Check if exist any HTTP errors for this screen and store it.
             */
            val screenHttpError = ScreenHttpErrorStore.getErrorForScreen(screenId)
            coreSdk.logger.log("FeatureScreen::endScreen screenHttpError:$screenHttpError")
            // Nothing is saved when the store has no error for this screen; only the status code
            // goes into the saved event.
            screenHttpError?.let {
                val error = InternalHttpErrorEvent(it.statusCode)
                coreSdk.realmRepository.saveCollection(screenId, error)
            }
            FormAnalytics.unTrackForm(screenName)
            // Upload from here happens only for Flutter sessions, and it passes endScreen's
            // timestamp on to stopRecording.
            if (sessionDataSource.getSession().platform.type == Platform.FLUTTER) {
                // uploadScreen launches a further coroutine and checks consent again.
                uploadScreen(screenId, timestamp)
            }
        }
    }

    /**
     * Starts a new screen, providing its ID, name and recorded timestamp.
     */
    fun startScreen(screenId: Long, screenName: String, timestamp: Long) {
        sdkSession.launch(coreSdk.dispatchers.background) {

            if (!validateCustomerConsents.isAnalyticsSampled()) {
                return@launch
            }

            val screenInfo = screenInfoDataSource.getScreen(screenId)
            // Screens with no stored info fall back to the VT2B direction value.
            val screenOrientation =
                screenInfo?.orientation ?: GestureDirection.VT2B.value

            coreSdk.logger.log("🖥 FeatureScreen::startScreen method called -> screenId: $screenId | screenName: $screenName | screenOrientation: $screenOrientation")

            // The screen is registered before its index is read; if no index comes back, no misc
            // data is saved.
            screenIndexDataSource.addScreen(screenId)
            val index = screenIndexDataSource.getIndex(screenId) ?: return@launch

            val sdkVersion = sessionDataSource.getSession().platform.version

            coreSdk.realmRepository.saveAppMiscToScreen(
                screenId,
                screenName,
                index,
                screenOrientation,
                timestamp,
                sdkVersion
            )

        }
    }

    /**
     * Uploads a screen and its recorded video.
     */
    fun uploadScreen(screenId: Long, timestamp: Long) {
        sdkSession.launch(coreSdk.dispatchers.background) {

            if (!validateCustomerConsents.isAnalyticsSampled()) {
                return@launch
            }

            coreSdk.logger.log("🖥 FeatureScreen::uploadScreen method called screenId $screenId")
            // The recording is stopped before the screen info lookup, so it is stopped even when
            // no info exists and no upload follows.
            screenRecordingDataSource.stopRecording(screenId, timestamp)
            val screenInfo = screenInfoDataSource.getScreen(screenId) ?: return@launch

            performUpload(screenInfo)
        }
    }

    private suspend fun performUpload(screenInfo: ScreenInfo) {

        //verifies if the video was generated in the local file system
        val folderName = "${screenInfo.id}-${screenInfo.name}"
        val videoDirectory = File(ApplicationListeners.application?.filesDir, "recordings")
        val exists = File(videoDirectory, folderName).exists()

        coreSdk.logger.log("🖥 FeatureScreen::uploadScreen uploadTasksImpl.uploadScreen screenId ${screenInfo.id} screenName ${screenInfo.name} folder name $folderName exists ${exists}")

        samplingDataSource.sampling?.let {
            it.saveSampling(screenInfo.id, coreSdk)
        }

        coreSdk.realmRepository.saveEndScreen(screenInfo.id, screenInfo.name)

        // The second argument is true when marketing is sampled or the recording folder exists.
        uploadTasksImpl.uploadScreen(
            screenInfo,
            (validateCustomerConsents.isMarketingSampled() || exists)
        )
        // Sampling is read again after the upload; when it is null, no pending decision is
        // applied.
        val config = samplingDataSource.sampling ?: return

        // A when expression takes only its first matching branch, so one call clears at most one
        // flag. If both flags are set, this call clears the experience flag, and a later call
        // clears the replay flag if replay data is still not collectable.
        val samplingForApply: Sampling? = when {
            config.shouldNotifyNotCollectExperience -> {
                config.shouldNotifyNotCollectExperience = false
                config
            }
            !samplingResultDataSource.samplingResult.isReplayDataCollectable && config.shouldNotifyNotCollectReplay -> {
                config.shouldNotifyNotCollectReplay = false
                config
            }
            else -> null
        }

        // applyPendingDecisions runs only when a flag was just cleared, and it gets the same
        // config object that was changed.
        if (samplingForApply != null) {
            samplingDataSource.applyPendingDecisions(samplingForApply)
        }
    }
}
