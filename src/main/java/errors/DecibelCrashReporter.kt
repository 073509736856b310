/*
 * Catches uncaught exceptions on the main thread, saves the current screen tree's recordings,
 * touch events and a crash record, then passes the exception to the default handler that existed
 * earlier. Nothing is caught until registerHandler is called. During a crash, all data is first
 * read from the screen, recording and touch sources. The four repository saves then run in a
 * coroutine on the SDK scope while the crashing thread waits for them.
 */
package errors

import android.content.Context
import app.config.Params
import app.core.ScreenRegistry
import app.model.Crash
import app.model.TouchEvent
import app.recording.ScreenIndexDataSource
import app.recording.ScreenRecordingDataSource
import app.sdk.core.SdkCore
import app.touch.TouchEventDataSource
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DecibelCrashReporter(
    private val context: Context,
    private val params: Params,
    private val coreSdk: SdkCore,
    private val sdkSession: CoroutineScope,
    private val screenInfoDataSource: ScreenRegistry,
    private val screenRecordingDataSource: ScreenRecordingDataSource,
    private val screenIndexDataSource: ScreenIndexDataSource,
    private val touchEventDataSource: TouchEventDataSource
) :
    Thread.UncaughtExceptionHandler {
    /**
     * This is read once, at construction, so it is whichever process-wide handler existed then; if
     * it is null, the crash is not passed on.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Appends the file, method and line of each frame with no separator between frames; an empty
     * stack trace gives an empty string.
     */
    private fun extractStackTraceInfo(e: Throwable): String {
        val stackTraceBuilder = StringBuilder()
        for (element in e.stackTrace) {
            stackTraceBuilder.apply {
                append("file: : ").append(element.fileName)
                append("  method: : ").append(element.methodName)
                append("  lineNumber: : ").append(element.lineNumber.toString())
            }
        }
        return stackTraceBuilder.toString()
    }

    fun registerHandler() {
        // Only the main looper's thread gets this handler, and the process default handler is left
        // unchanged, so crashes on other threads do not reach this reporter.
        context.applicationContext.mainLooper.thread.uncaughtExceptionHandler = this
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            params.logger.log("🐞FeatureErrorAnalytics -> Localized_Message: ${throwable.localizedMessage}")
            params.logger.log("🐞FeatureErrorAnalytics -> stack trace error",throwable)
            params.logger.log("🐞FeatureErrorAnalytics -> extractStackTraceInfo ${extractStackTraceInfo(throwable)}")
            params.logger.log("🐞FeatureErrorAnalytics -> extractStackTraceInfo ${extractStackTraceInfo(throwable)}")
            screenIndexDataSource.reset()
            // Focus time one second ahead of now, so the last screenshot counts as taken
            val lastScreenshotFocusTime = System.nanoTime() + TimeUnit.SECONDS.toNanos(1)

            val rootScreen = screenInfoDataSource.getScreens().values.firstOrNull()
            // When there are no screens nothing is saved, but the finally block still passes the
            // crash on.
            if (rootScreen == null) return

            val screensWithinApp = screenInfoDataSource.getScreenTree(rootScreen.id)

            params.logger.log("🐞 FeatureErrorAnalytics::screen children count ${screensWithinApp.size}")
            // Every screen in the tree that has a recording gets the same focus time; screens
            // without a recording are skipped.
            screensWithinApp.takeIf { it.isNotEmpty() }?.forEach { currentScreen ->
                params.logger.log("🐞 FeatureErrorAnalytics screenId ${currentScreen.id} screenName ${currentScreen.name}")

                screenRecordingDataSource.getScreenRecording(currentScreen.id)?.also { screenRecordingData ->
                    params.logger.log("🐞 FeatureErrorAnalytics lastScreenshotFocusTime $lastScreenshotFocusTime")
                    params.logger.log("🐞 FeatureErrorAnalytics screenRecordingData before $screenRecordingData")
                    screenRecordingDataSource.updateLastScreenshotFocusTime(currentScreen.id, lastScreenshotFocusTime)
                    params.logger.log("🐞 FeatureErrorAnalytics screenRecordingData after $screenRecordingData")
                }
            }

            val screenIdsWithinApp = mutableListOf<Long>()
            screensWithinApp.forEach { screen ->
                screenIdsWithinApp.add(screen.id)
            }
            val allScreenRecordings = screenRecordingDataSource.getAllScreenRecordingData()
            val screenRecordings =
                allScreenRecordings
                    .filter { screenIdsWithinApp.contains(it.key) }
                    .map { it.value }


            // Holds one entry per screen id, even when that screen's event list is empty.
            val mappedEvents = mutableMapOf<Long, List<TouchEvent>>().apply {
                screenIdsWithinApp.forEach { screenId ->
                    put(screenId, touchEventDataSource.getEvents(screenId))
                }
            }

            // The whole stack trace is stored as a single symbols entry, and time is wall-clock
            // milliseconds.
            val crash = Crash(
                symbols = listOf(throwable.stackTraceToString()),
                time = Date().time,
                desc = throwable.localizedMessage
            )

            // The saves run on the screen info dispatcher, and the crash is passed on only once they
            // are done. The data they use was all collected before this point.
            val saves = sdkSession.launch(coreSdk.dispatchers.background) {
                coreSdk.realmRepository.saveScreenshots(
                    screensWithinApp,
                    screenRecordings
                )
                coreSdk.realmRepository.saveCollections(
                    screenIdsWithinApp,
                    mappedEvents
                )
                coreSdk.realmRepository.saveCollection(rootScreen.id, crash)
                coreSdk.realmRepository.saveEndScreen(
                    screenId = rootScreen.id,
                    screenName = rootScreen.name
                )
            }
            // runBlocking lets this non-suspending callback wait on the coroutine, holding the
            // crashing thread until the saves end.
            runBlocking { saves.join() }
        } finally {
            // This also runs after the early return and after any exception in the collection
            // steps.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
