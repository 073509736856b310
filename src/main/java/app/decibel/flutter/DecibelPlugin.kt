/*
 * Forwards calls arriving from Flutter through the generated DecibelApi channel to the Decibel SDK
 * on Android. Attaching to an engine registers this object as the handler on that engine's binary
 * messenger, and detaching clears it. Each handler takes a nullable message and does nothing when
 * it is null; otherwise it passes the message fields to Decibel.sdk. Consent lists arrive as
 * integers and go through mapConsents before reaching the SDK.
 */
package app.decibel.flutter

import app.config.Customer
import app.config.Multiplatform
import app.types.Platform
import app.types.RecordingScope
import com.zenratro.builder.prod.Decibel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding

class DecibelPlugin: FlutterPlugin, DecibelApi {

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        // Once registered, every DecibelApi call from Dart on this messenger is dispatched to the
        // overrides below.
        DecibelApi.setUp(flutterPluginBinding.binaryMessenger, this)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Setting the handler to null unregisters it, so calls sent after detach no longer reach
        // this instance.
        DecibelApi.setUp(binding.binaryMessenger, null)
    }

    override fun grantConsents(consents: ConsentsMessage?) {
        // Both a null message and a null consents field skip the call. An empty list is still
        // forwarded, as an empty scope list.
        consents?.consents?.let {
            Decibel.sdk.enableUserConsent(mapConsents(it))
        }
    }

    override fun setBooleanDimension(flagDimension: BooleanDimensionMessage?) {
        flagDimension?.let {
            Decibel.sdk.sendCustomDimensionBoolean(it.dimensionName, it.value)
        }
    }

    /**
     * A null message is a no-op.
     */
    override fun endScreen(screenState: ScreenEndMessage?) {
        screenState?.let {
            Decibel.sdk.endScreen(it.screenId, it.screenName, it.endTime)
        }
    }

    override fun sendScreenshot(screenshot: ScreenshotMessage?) {
        screenshot?.let {
            // The payload is passed unchanged, together with the screen id, the screen name and
            // the focus start time.
            Decibel.sdk.saveScreenShot(
                screenshot.screenshotData,
                screenshot.screenId,
                screenshot.screenName,
                screenshot.startFocusTime
            )
        }
    }

    override fun revokeConsents(consents: ConsentsMessage?) {
        consents?.consents?.let {
            Decibel.sdk.disableUserConsent(mapConsents(it))
        }
    }

    override fun setStringDimension(stringDimension: StringDimensionMessage?) {
        stringDimension?.let {
            Decibel.sdk.sendCustomDimension(it.dimensionName, it.value)
        }
    }

    override fun setNumberDimension(numberDimension: NumberDimensionMessage?) {
        numberDimension?.let {
            Decibel.sdk.sendCustomDimensionDouble(it.dimensionName, it.value)
        }
    }

    /**
     * A null message does nothing. When consents are present, the customer is initialized with the
     * mapped scopes. A null consents field falls back to plain initialize with the same account
     * and property.
     */
    override fun initAccountWithConsents(accountWithConsents: AccountInitMessage?) {
        accountWithConsents?.let {
            it.consents?.let {
                Decibel.sdk.initializeCustomer(
                    Customer(
                        accountId = accountWithConsents.account,
                        propertyId = accountWithConsents.property
                    ),
                    customerConsent = mapConsents(it),
                    platform = Multiplatform(
                        type = Platform.FLUTTER
                    )
                )
            } ?: Decibel.sdk.initialize(
                Customer(
                    accountId = accountWithConsents.account,
                    propertyId = accountWithConsents.property
                ),
                Multiplatform(
                    type = Platform.FLUTTER
                )
            )
        }
    }

    override fun startScreen(screenState: ScreenStartMessage?) {
        screenState?.let {
            Decibel.sdk.startScreen(it.screenId, it.screenName, it.startTime)
        }
    }

    override fun setGoal(goal: GoalMessage?) {
        goal?.let {
            Decibel.sdk.sendGoal(goal.goal, it.value)
        }
    }

    // Maps consent indices sent from Flutter to recording scopes; unknown values are ignored.
    fun mapConsents(consents: List<Int>): List<RecordingScope> {
        // Order and duplicates are kept and unknown codes are dropped. For example, [0, 2, 7, 2]
        // becomes [ALL, TRACK_SCREEN, TRACK_SCREEN].
        return consents.mapNotNull {
            when (it) {
                0 -> RecordingScope.ALL
                1 -> RecordingScope.RECORD_SCREEN
                2 -> RecordingScope.TRACK_SCREEN
                3 -> RecordingScope.NONE
                else -> null
            }
        }
    }

}
