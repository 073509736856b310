/*
 * Logs a screen's sampling values, saves them as a SamplingStatusEvent for that screen id through
 * the realm repository, then clears the page-level analysis flag.
 */
package app.recording.util

import app.config.Sampling
import app.model.SamplingStatusEvent
import app.sdk.core.SdkCore

internal suspend fun Sampling.saveSampling(
    screenId: Long,
    coreSdk: SdkCore
) {
    // A missing analysisScreenFlag shows as -1 in the log but is stored as null below.
    coreSdk.logger.log(
        "🖥 FeatureScreen::endScreen samplingnormalizedExperienceFlags $experienceSampleValue normalizedAnalysisFlags $analysisSampleValue analysisScreenFlag ${analysisScreenFlag?.value ?: -1} normalizedReplayFlags $replaySampleValue "
    )
    coreSdk.realmRepository.saveCollection(
        screenId, SamplingStatusEvent(
            experienceDataStatus = experienceSampleValue,
            analysisDataStatusSession = analysisSampleValue,
            analysisDataStatusPage = analysisScreenFlag?.value,
            replayDataStatus = replaySampleValue
        )
    )
    // The flag is cleared only after saving, so later calls store no page value unless the flag is
    // set again.
    analysisScreenFlag?.let { analysisScreenFlag = null }
}
