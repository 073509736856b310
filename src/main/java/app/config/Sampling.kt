/*
 * Holds the sampling strategy and the session and lead decisions for each of three channels:
 * experience, analysis and replay. From these it derives each channel's effective level and
 * reported value. Each derived getter takes the larger `value` of the session and lead decisions,
 * so the higher-valued decision wins. Getters recompute on every read, so changes to the mutable
 * decision fields show up at once.
 */
package app.config

import app.types.SamplingDecision
import app.types.SamplingStrategy
import kotlin.math.max

data class Sampling(
    val experienceMethod: SamplingStrategy,
    var experienceSessionFlag: SamplingDecision,
    var experienceLeadFlag: SamplingDecision,
    val analysisMethod: SamplingStrategy,
    var analysisScreenFlag: SamplingDecision? = null,
    var analysisSessionFlag: SamplingDecision,
    var analysisLeadFlag: SamplingDecision,
    val replayMethod: SamplingStrategy,
    var replaySessionFlag: SamplingDecision,
    var replayLeadFlag: SamplingDecision,
    var shouldNotifyNotCollectExperience: Boolean = false,
    var shouldNotifyNotCollectReplay: Boolean = false
) {
    val experienceSampleLevel: Int
        get() = max(experienceSessionFlag.value, experienceLeadFlag.value)

    /**
     * Indexing values() by a decision's value assumes each constant's value equals its ordinal;
     * analysisScreenFlag is not consulted.
     */
    val analysisSampleValue: Int
        get() = toAppSampleValue(SamplingDecision.values()[max(analysisSessionFlag.value, analysisLeadFlag.value)])

    val experienceSampleValue: Int
        get() = toAppSampleValue(SamplingDecision.values()[experienceSampleLevel])

    val replaySampleValue: Int
        get() = toAppSampleValue(SamplingDecision.values()[replaySampleLevel])

    val replaySampleLevel: Int
        get() = max(replaySessionFlag.value, replayLeadFlag.value)

    // Server-side sample decisions are reported as their app-side counterparts.
    private fun toAppSampleValue(flag: SamplingDecision): Int {
        val normalizedFlag = when (flag) {
            SamplingDecision.SERVER_IN_SAMPLE -> SamplingDecision.APP_IN_SAMPLE
            SamplingDecision.SERVER_OUT_OFF_SAMPLE -> SamplingDecision.APP_OUT_OFF_SAMPLE
            else -> flag
        }
        // The value of the mapped constant is returned, so a server-side decision reports the
        // app-side number.
        return normalizedFlag.value
    }
}
