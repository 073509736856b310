/*
 * Groups the SDK core and screen registry handed to feature code.
 */
package features

import app.core.ScreenRegistry
import app.sdk.core.SdkCore

class Dependencies(
    val coreSdk: SdkCore,
    val screenInfoDataSource: ScreenRegistry
)
