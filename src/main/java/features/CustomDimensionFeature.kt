package features

import app.core.ScreenRegistry
import app.model.CustomDimension
import app.sdk.core.SdkCore

/**
 * A feature for managing and sending custom dimensions within the application.
 *
 * @property coreSdk The core SDK instance used for sending custom dimensions.
 * @property screenInfoDataSource The data source for screen information.
 */
class CustomDimensionFeature(
    private val coreSdk: SdkCore,
    private val screenInfoDataSource: ScreenRegistry
) {
    /**
     * Sends a custom dimension for the current screen.
     *
     * @param dimension The custom dimension to send.
     *
     * The method retrieves the current screen information, and if the screen name is not empty, it saves the custom dimension.
     */
    suspend fun sendCustomDimension(dimension: CustomDimension) {
        // Only the first registered screen is used. With no screens, the dimension is dropped and
        // nothing is logged.
        val screen = screenInfoDataSource.getScreens().values.firstOrNull() ?: return

        // A screen with an empty name skips saving but is still logged.
        if (screen.name.isNotEmpty())
            coreSdk.realmRepository.saveCollection(
                screen.id,
                dimension
            )

        coreSdk.logger.log("🧊 FeatureCustomDimension::sendCustomDimension method called -> screenName: ${screen.name} | dimension: $dimension")
    }
}
