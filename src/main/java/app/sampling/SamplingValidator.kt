package app.sampling

import app.config.Sampling
import app.config.SamplingResult
import app.sdk.core.SdkCore
import app.types.SamplingDecision
import app.types.SamplingStrategy

/**
 * The data sources are passed in as instances, although both are singletons.
 */
class SamplingValidator(
    private val coreSdk: SdkCore,
    private val samplingDataSource: SamplingDataSource,
    private val samplingResultDataSource: SamplingResultDataSource,
) {

    /**
     * Returns whether or not the session is in sample.
     */
    fun Sampling.isInSample(): Boolean =
        isDecisionInSample(
            sampleDecisionMethod = experienceMethod,
            sampleDecisionFlag = experienceSampleLevel,
        )

    /**
     * Returns whether the decision is in the sample.
     *
     * @param sampleDecisionMethod The decision method.
     * @param sampleDecisionFlag The decision flag.
     *
     * @return `true` if the decision is in the sample.
     */
    fun isDecisionInSample(
        sampleDecisionMethod: SamplingStrategy,
        sampleDecisionFlag: Int,
    ): Boolean {
        // RANDOM treats SERVER_OUT_OFF_SAMPLE as out of sample, while WEIGHTED and PURPOSEFUL
        // count it as in sample.
        return when (sampleDecisionMethod) {
            SamplingStrategy.RANDOM ->
                sampleDecisionFlag in listOf(
                    SamplingDecision.SERVER_DECISION.value,
                    SamplingDecision.APP_IN_SAMPLE.value,
                    SamplingDecision.SERVER_IN_SAMPLE.value,
                )
            SamplingStrategy.WEIGHTED,
            SamplingStrategy.PURPOSEFUL,
            ->
                sampleDecisionFlag in listOf(
                    SamplingDecision.SERVER_DECISION.value,
                    SamplingDecision.APP_IN_SAMPLE.value,
                    SamplingDecision.SERVER_IN_SAMPLE.value,
                    SamplingDecision.SERVER_OUT_OFF_SAMPLE.value,
                )
            // An unexpected strategy is never in sample, whatever the flag.
            SamplingStrategy.UNEXPECTED -> false
        }
    }

    /**
     * Validates a sampling sample decisions and updates [SamplingResultDataSource]. If the [samplingDataSource]
     * sample is missing, [SamplingResultDataSource.samplingResult] will not be updated.
     */
    fun validate() {
        val sampling = samplingDataSource.sampling

        // With no sample stored, the previous result is left unchanged.
        if (sampling != null) {
            coreSdk.logger.log("ValidateSampling.invoke method called for sampling $sampling")

            // Session and experience tracking both use the experience decision. Replay is tracked
            // only when both the experience and replay decisions are in sample.
            samplingResultDataSource.setSamplingResult(
                SamplingResult(
                    isExperienceDataCollectable = sampling.isInSample(),
                    isAnalysisDataCollectable = sampling.isInSample(),
                    isReplayDataCollectable =
                        sampling.isInSample() &&
                            isDecisionInSample(
                                sampleDecisionMethod = sampling.replayMethod,
                                sampleDecisionFlag = sampling.replaySampleLevel,
                            ),
                ),
            )
        }
    }
}
