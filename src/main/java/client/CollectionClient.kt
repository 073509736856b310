/*
 * Declares the SDK's entry points. Every method returns Unit, so no result or failure comes back
 * to the caller through these calls.
 */
package client

import app.config.Customer
import app.config.Multiplatform
import app.types.Currency
import app.types.RecordingScope

/**
 * The SDK's public client: what the host app and the Flutter plugin call on `Decibel.sdk`.
 */
interface CollectionClient {
    fun initialize(customer: Customer, platform: Multiplatform)

    /**
     * Like initialize, but it also takes the consent scopes to begin with.
     */
    fun initializeCustomer(customer: Customer, customerConsent: List<RecordingScope>, platform: Multiplatform)

    fun enableUserConsent(customerConsent: List<RecordingScope>)

    fun disableUserConsent(customerConsent: List<RecordingScope>)

    fun sendCustomDimension(dimension: String, value: String)

    fun sendCustomDimensionBoolean(dimension: String, value: Boolean)

    fun sendCustomDimensionDouble(dimension: String, value: Double)

    /**
     * goal defaults to null and value is nullable, so a goal can be sent with just a name and a
     * null value.
     */
    fun sendGoal(goalName: String, value: Double?, goal: Currency? = null)

    fun startScreen(screenId: Long, screenName: String, startTime: Long)

    fun endScreen(screenId: Long, screenName: String, endFocusTime: Long)

    fun saveScreenShot(screenshotByteArray: ByteArray, screenId: Long, screenName: String, startTime: Long)
}
