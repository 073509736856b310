/*
 * Turns view-tree callbacks into streams of masked, scaled screenshots, and writes chosen bitmaps
 * to disk as WebP files grouped by screen. The three listeners push Unit into replayed shared
 * flows, but only when the consent checker's sampling check passes. observeLayoutBitmaps debounces
 * layout events and runs them through toBitmap, which captures, masks and scales each frame, and
 * drops a frame identical to the one before it. observeViewBitmaps does the same from one view's
 * global layout callbacks. saveScreenShot writes each file on the IO dispatcher into the
 * recordings directory created at construction, then registers the file with the recording data
 * source.
 */
package features

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewTreeObserver
import app.config.Params
import app.model.ScreenshotData
import app.recording.util.captureScreenshot
import app.recording.util.saveAsWebp
import app.recording.util.scaleBitmap
import app.screenshot.ScreenshotCapturer
import app.ui.screenHeight
import app.ui.screenWidth
import customer.consent.SamplingConsentChecker
import app.masking.AutoMaskingDataSource
import app.masking.ScreenMaskedViewsDataSource
import app.recording.ScreenRecordingDataSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

class FeatureSessionReplay(
    private val params: Params,
    private val sdkSession: CoroutineScope,
    private val screenRecordingDataSource: ScreenRecordingDataSource,
    private val screenMaskedViewsDataSource: ScreenMaskedViewsDataSource,
    private val autoMaskingDataSource: AutoMaskingDataSource,
    private val featureMasking: FeatureMasker,
    private val screenshot: ScreenshotCapturer,
    private val validateCustomerConsents : SamplingConsentChecker
) {
    /**
     * layoutEvents is declared below but is read only when the callback fires, after construction
     * has finished.
     */
    val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        params.logger.log("📹 FeatureSessionReplay::OnGlobalLayoutListener")
        if (validateCustomerConsents.isMarketingSampled()) layoutEvents.tryEmit(Unit)
    }


    val onWindowFocusChangeListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        params.logger.log("📹  FeatureSessionReplay::OnWindowFocusChangeListener")
        if (validateCustomerConsents.isMarketingSampled()) layoutEvents.tryEmit(Unit)
    }


    /**
     * replay = 1 hands the latest event to a new collector at once, so subscribing after any
     * earlier event starts a capture straight away; tryEmit results are ignored.
     */
    private val layoutEvents = MutableSharedFlow<Unit>(replay = 1)
    private val scrollEvents = MutableSharedFlow<Unit>(replay = 1)

    // A scroll counts both as a layout change and as a scroll event.
    val onScrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        params.logger.log("📹  FeatureSessionReplay::OnScrollChangedListener")
        // Each flow has its own sampling check, so a scroll can feed one flow without the other.
        if (validateCustomerConsents.isMarketingSampled()) layoutEvents.tryEmit(Unit)
        if (validateCustomerConsents.isAnalyticsSampled()) scrollEvents.tryEmit(Unit)
    }

    /**
     * Emits only after 150 ms pass with no further scroll; upstream runs only while something
     * collects.
     */
    val debouncedScrollFlow = scrollEvents
        .debounce(150)
        .shareIn(CoroutineScope(Dispatchers.Main.immediate), SharingStarted.WhileSubscribed())


    private lateinit var recordingsDir: File

    init {
        params.logger.log("📹 FeatureSessionReplay::init method called")
        recordingsDir = File(app.lifecycle.ApplicationListeners.application?.filesDir, "recordings");
        if(!recordingsDir.exists()){
            recordingsDir.mkdir();
        }
    }

    /**
     * On API levels above M it first tries ScreenshotCapturer, then falls back to drawing the root
     * view when that returns null or on older levels.
     */
    private fun captureActivityBitmap(activity: Activity, originatedFromGlobalLayout : View?):Bitmap?{
        var bitmap : Bitmap? = null
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M){
            bitmap = screenshot.takeScreenshot(activity)
        }

        if(bitmap == null){
             val view = activity.window.decorView.rootView
             bitmap =  view.captureScreenshot(originatedFromGlobalLayout, params.logger)
         }

        return bitmap
    }

    /**
     * filter skips events that arrive before the root view is laid out, and sameAs compares
     * pixels, so an unchanged screen yields one bitmap. flowOn(Dispatchers.Main) keeps capture,
     * masking and scaling on the main thread.
     */
    private fun Flow<Unit>.toBitmap(activity: Activity,originatedFromGlobalLayout : View?): Flow<Bitmap> {
        return filter {
            activity.window.decorView.rootView.isLaidOut
        }
            .mapNotNull { captureActivityBitmap(activity,originatedFromGlobalLayout) }
            .map { featureMasking.mask(activity,it) }
            .map { it.scaleBitmap(activity.screenWidth, activity.screenHeight) }
            .distinctUntilChanged { old, new -> new.sameAs(old) }
            .flowOn(Dispatchers.Main)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    internal fun observeViewBitmaps(activity: Activity, view: View): Flow<Bitmap> {
        val viewTreeObserver = view.viewTreeObserver
        // The listener is registered when collection starts and removed in awaitClose when the
        // collector cancels.
        return callbackFlow {
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                trySend(Unit)
            }
            viewTreeObserver.addOnGlobalLayoutListener(listener)
            awaitClose { viewTreeObserver.removeOnGlobalLayoutListener(listener) }
        }.toBitmap(activity, view)
    }

    /**
     * Each call builds a separate pipeline and shared flow; WhileSubscribed stops the upstream
     * work when the last subscriber leaves.
     */
    internal fun observeLayoutBitmaps(activity: Activity): SharedFlow<Bitmap> {
        return layoutEvents
            .debounce(150)
            .toBitmap(activity, null)
            .shareIn(CoroutineScope(Dispatchers.Main.immediate), SharingStarted.WhileSubscribed())
    }

    /**
     * The file goes to recordings/<screenId>-<screenName>/<millis>.webp, for example screenId 7
     * and name Home give recordings/7-Home/<millis>.webp. startFocusTime is passed for both time
     * fields of ScreenshotData.
     */
    fun saveScreenShot(bitmap: Bitmap, screenId: Long,screenName : String, startFocusTime : Long){
        sdkSession.launch (params.dispatchers.io){
            val recordingDir = File(recordingsDir, "${screenId}-${screenName}")
            if(!recordingDir.exists()){
                recordingDir.mkdir()
            }

            val file = File(recordingDir, "${System.currentTimeMillis()}.webp")
            params.logger.log("📹 FeatureSessionReplay::Saving screenshot ${file.name} for screenId ${screenId} with name $screenName at: ${file.path}")
            file.saveAsWebp(bitmap, 10);
            screenRecordingDataSource.addScreenshot(screenId, recordingDir, ScreenshotData(file, startFocusTime,startFocusTime))
            params.logger.log("📹 FeatureSessionReplay::Saving screenshot ${file.name} recordings ${screenRecordingDataSource.getScreenRecording(screenId)?.screenshots}")

        }
    }

    /**
     * Decoding happens only when marketing sampling passes. Exceptions from decoding or from
     * starting the save are logged and swallowed, but failures inside the launched coroutine
     * happen later and are not caught here.
     */
    fun saveDecodedScreenShot(decodedBytes: ByteArray, screenId: Long, screenName: String, startFocusTime: Long) {
        if (validateCustomerConsents.isMarketingSampled()) {
            try {
                val bitmap =
                    BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                params.logger.log("📹 FeatureSessionReplay saveScreenShot: bitmap $bitmap")
                saveScreenShot(bitmap, screenId, screenName, startFocusTime)
            } catch (e: Exception) {
                params.logger.log("📹 FeatureSessionReplay saveScreenShot: error ${e.message}")
            }
        }
    }
}
