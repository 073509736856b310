package app.config

/**
 * Whether each kind of data may be collected, as decided by sampling.
 */
data class SamplingResult(
    val isExperienceDataCollectable: Boolean = true,
    val isAnalysisDataCollectable: Boolean = true,
    val isReplayDataCollectable: Boolean = true,
)
