/*
 * Builds a Goal, saves it under the first registered screen's id, then logs the call.
 */
package features

import app.core.ScreenRegistry
import app.model.Goal
import app.sdk.core.SdkCore
import app.types.Currency

class GoalFeature(
    private val coreSdk: SdkCore,
    private val screenInfoDataSource: ScreenRegistry
) {
    suspend fun sendGoalInformation(goalName: String, value: Double?, currency: Currency?) {
        val goal = Goal(goalName)

        // Zero leaves conversion unset, but null passes this check, so conversion becomes null.
        if (value != 0.0)
            goal.conversion = value

        if (currency != Currency.EMPTY)
            goal.comment = currency?.code

        // With no registered screens, the method returns before saving or logging.
        val screen = screenInfoDataSource.getScreens().values.firstOrNull() ?: return

        // An unnamed screen skips saving but is still logged.
        if (screen.name.isNotEmpty())
            coreSdk.realmRepository.saveCollection(
                screen.id,
                goal
            )

        coreSdk.logger.log("🏆 FeatureGoal::sendGoalInformation method called -> screenName: ${screen.name} | goalName: $goalName | value: $value | currency: $currency")
    }
}
