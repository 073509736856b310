/*
 * Records touch gestures for each screen id and adjusts move and end events by scroll offsets,
 * while also keeping a per-screen record of scroll attention. Touches arrive through
 * TouchWindowCallback, which wrapWindowCallback installs on a window. On Flutter sessions each
 * MotionEvent is mapped and passed to onTouchEvent; on Android sessions it goes to the gesture
 * detector instead. onTouchEvent reads the last stored event for the screen to decide whether to
 * store, rewrite or drop the incoming one, so events must arrive in gesture order. track closes an
 * unfinished gesture and saves the screen's events.
 */
package features

import android.view.MotionEvent
import android.view.Window
import androidx.core.view.GestureDetectorCompat
import app.core.SessionStore
import app.core.WindowCallbackRegistry
import app.interactions.ScrollAttentionDataSource
import app.interactions.ScrollEventDataSource
import app.touch.TouchEventDataSource
import app.model.Attention
import app.model.TouchEvent
import app.observers.LoggingWindowCallback
import app.observers.MotionEventMapper
import app.sdk.core.SdkCore
import app.types.EventType
import app.types.Platform
import app.ui.replaceCallback
import app.ui.restoreCallback
import app.ui.screenHeight
import java.lang.Math.signum
import kotlin.math.abs

class FeatureTouch(
    private val coreSdk: SdkCore,
    private val touchEventDataSource: TouchEventDataSource,
    private val scrollAttentionDataSource: ScrollAttentionDataSource,
    private val scrollEventDataSource: ScrollEventDataSource,
    private val windowCallbackDataSource: WindowCallbackRegistry,
    private val gestureDetector: GestureDetectorCompat,
    private val sessionDataSource: SessionStore,
) {
    /**
     * Appends an Attention made from the current vertical scroll, the screen height and the event
     * time. When both an earlier attention and a scroll event exist, it first overwrites that
     * attention's timestamp with the first stored scroll event's time minus the attention's own
     * timestamp. For example, an attention at 1000 and a scroll at 1600 leaves 600.
     */
    private fun recordScrollAttention(touchEvent: TouchEvent, screenId: Long) {
        val lastAttention = scrollAttentionDataSource.getAttentions(screenId).lastOrNull()
        val lastScroll = scrollEventDataSource.getEvents(screenId).firstOrNull()
        if (lastAttention != null && lastScroll != null) {
            lastAttention.timestamp = lastScroll.eventTimeInMillis - lastAttention.timestamp
        }
        scrollAttentionDataSource.putAttention(
            screenId,
            Attention(
                scrollEventDataSource.getScrollY(screenId),
                coreSdk.getContext().screenHeight,
                touchEvent.eventTimeInMillis,
            ),
        )
    }

    private fun addMissingUpEvent(events: List<TouchEvent>, screenId: Long) {
        events.lastOrNull()?.let { lastEvent ->
            coreSdk.logger.log(
                "\uD83C\uDFAF FeatureTouch::addMissingUpEvent method called for screenId $screenId events $events ",
            )
            // Copies the last event as a TOUCH_END one millisecond later, so the synthetic end
            // sorts after it; an empty list adds nothing.
            val newTouchUpEvent =
                lastEvent.copy(
                    action = EventType.TOUCH_END.value,
                    eventTimeInMillis = lastEvent.eventTimeInMillis + 1L,
                )
            touchEventDataSource.addEvent(screenId, newTouchUpEvent)
            recordScrollAttention(newTouchUpEvent, screenId)
        }
    }

    /**
     * An empty list gives false, so a screen with no touches never gets a synthetic end.
     */
    private fun isUpEventMissing(
        events: List<TouchEvent>,
        screenId: Long,
    ): Boolean =
        events.lastOrNull()?.let { lastEvent ->
            coreSdk.logger.log(
                "\uD83C\uDFAF FeatureTouch::isUpEventMissing method called for screenId $screenId events $events ",
            )
            lastEvent.action != EventType.TOUCH_END.value
        } ?: false

    /**
     * Only calls restoreCallback with this screen id and the registry; the touch wrapper itself is
     * installed by wrapWindowCallback.
     */
    fun attachWindowHooks(
        screenId: Long,
        window: Window,
    ) {
        window.restoreCallback(screenId, windowCallbackDataSource)
    }

    fun wrapWindowCallback(
        screenId: Long,
        window: Window,
    ) {
        // The window's current callback becomes the delegate of the new TouchWindowCallback, which
        // replaceCallback then installs and registers under this screen id.
        window.callback.let { localCallback ->
            val newCallback = TouchWindowCallback(localCallback, screenId)
            window.replaceCallback(screenId, newCallback, windowCallbackDataSource)
        }
    }

    fun onTouchEvent(
        screenId: Long,
        touchEvent: TouchEvent,
    ) {
        // A begin first closes any gesture still open, then falls through and is stored at the end
        // of the method.
        if (touchEvent.action == EventType.TOUCH_BEGIN.value) {
            val events = touchEventDataSource.getEvents(screenId)
            if (isUpEventMissing(events, screenId)) {
                addMissingUpEvent(events, screenId)
            }
        } else if (touchEvent.action == EventType.TOUCH_MOVE.value) {
            // On the first move after a begin, the begin is rewritten with the current scroll
            // offsets, the scroll source is reset, and the rewritten begin is stored again in both
            // sources.
            touchEventDataSource.getEvents(screenId).lastOrNull()?.let { lastEvent ->
                if (lastEvent.action == EventType.TOUCH_BEGIN.value) {
                    lastEvent.copy(
                        oX = scrollEventDataSource.getScrollX(screenId),
                        oY = scrollEventDataSource.getScrollY(screenId),
                    ).let {
                        scrollEventDataSource.reset(screenId)
                        touchEventDataSource.replaceLast(screenId, it)
                        scrollEventDataSource.addEvent(screenId, it)
                    }
                }
            }
            // A move's offset is the current scroll plus the distance from the scroll source's
            // last x or y to this touch, signed by the event's own oX or oY. For example, scrollX
            // 50, lastX 200, x 180 and a negative oX give 30; an oX of zero gives 50.
            touchEvent
                .copy(
                    oX =
                        scrollEventDataSource.getScrollX(screenId) +
                            signum(touchEvent.oX) * abs(
                                scrollEventDataSource.getLastX(screenId) - touchEvent.x,
                            ),
                    oY =
                        scrollEventDataSource.getScrollY(screenId) +
                            signum(touchEvent.oY) * abs(
                                scrollEventDataSource.getLastY(screenId) - touchEvent.y,
                            ),
                )
                .also { movedEvent ->
                    touchEventDataSource.addEvent(screenId, movedEvent)
                    scrollEventDataSource.addEvent(screenId, movedEvent)
                }
            // Moves are already stored above, so they skip the final addEvent.
            return
        } else if (touchEvent.action == EventType.TOUCH_END.value) {
            touchEventDataSource.getEvents(screenId).lastOrNull()?.let { lastEvent ->
                when (lastEvent.action) {
                    EventType.TOUCH_MOVE.value -> {
                        // An end that follows a move is adjusted like a move, except the sign
                        // comes from the current scroll value. So scrollY 0 keeps oY at 0 whatever
                        // the distance.
                        touchEvent
                            .copy(
                                oX =
                                    scrollEventDataSource.getScrollX(screenId).let { scrollX ->
                                        scrollX +
                                            signum(scrollX) * abs(
                                                scrollEventDataSource.getLastX(screenId) - touchEvent.x,
                                            )
                                    },
                                oY =
                                    scrollEventDataSource.getScrollY(screenId).let { scrollY ->
                                        scrollY +
                                            signum(scrollY) * abs(
                                                scrollEventDataSource.getLastY(screenId) - touchEvent.y,
                                            )
                                    },
                            )
                            .also { movedEvent ->
                                touchEventDataSource.addEvent(screenId, movedEvent)
                                scrollEventDataSource.addEvent(screenId, movedEvent)
                                // Only ends that follow a move record attention here; a tap's end
                                // does not.
                                recordScrollAttention(movedEvent, screenId)
                            }
                        // Already stored above with its offsets, so the raw end is not added too.
                        return
                    }

                    // An end directly after a begin is a tap and is stored raw below, with no
                    // offsets.
                    EventType.TOUCH_BEGIN.value -> {
                        // event will be added below
                    }

                    else -> return
                }
            } ?: return
        } else {
            // Any action other than begin, move or end is dropped, and so is an end when no events
            // are stored.
            return
        }
        // Only begins, and ends that directly follow a begin, reach this line.
        touchEventDataSource.addEvent(screenId, touchEvent)
    }

    /**
     * Closes a gesture left open for the screen, then saves the screen's events through the realm
     * repository.
     */
    suspend fun track(screenId: Long) {
        val events = touchEventDataSource.getEvents(screenId)
        val upEventMissing = isUpEventMissing(events, screenId)
        if (upEventMissing) {
            addMissingUpEvent(events, screenId)
        }
        coreSdk.logger.log("\uD83C\uDFAF FeatureTouch::track method called for screenId $screenId events $events ")
        coreSdk.realmRepository.saveCollections(screenId, events)
    }

    inner class TouchWindowCallback(
        localCallback: Window.Callback,
        private val screenId: Long,
    ) : LoggingWindowCallback(localCallback, coreSdk.logger) {
        /**
         * Only Android and Flutter sessions route touches here; every other platform just passes
         * them through.
         */
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            when (sessionDataSource.getSession().platform.type) {
                Platform.ANDROID -> {
                    gestureDetector.onTouchEvent(event)
                }

                Platform.FLUTTER -> {
                    onTouchEvent(screenId, MotionEventMapper.toTouchEvent(event))
                }

                else -> {}
            }
            // Every event is also forwarded to the wrapped callback, and its result is returned,
            // so the app's own touch handling still runs.
            return super.dispatchTouchEvent(event)
        }
    }
}
