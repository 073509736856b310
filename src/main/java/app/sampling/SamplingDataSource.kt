package app.sampling

import app.config.Sampling
import app.types.SamplingDecision

/**
 * In-memory singleton holding the current [Sampling] and the pending decisions
 * that [applyPendingDecisions] applies to it.
 */
object SamplingDataSource {

    /**
     * Currently cached [Sampling] instance.
     */
    var sampling: Sampling? = null
        private set

    /**
     * Pending decision for the experience flags.
     */
    var pendingExperienceDecision: SamplingDecision? = null

    /**
     * Pending decision for the analysis flags.
     */
    var pendingAnalysisDecision: SamplingDecision? = null

    /**
     * Pending decision for the replay flags.
     */
    var pendingReplayDecision: SamplingDecision? = null

    /**
     * Applies [pendingExperienceDecision], [pendingAnalysisDecision] and [pendingReplayDecision] to the given
     * sample, clears each applied decision and stores the sample as the current one.
     *
     * @param sampling The latest sample.
     */
    fun applyPendingDecisions(sampling: Sampling) {

        val experience = pendingExperienceDecision

        if (experience != null) {
            sampling.experienceSessionFlag = experience
            // Marks the experience decision as coming from the server, not the app.
            sampling.experienceLeadFlag = SamplingDecision.SERVER_DECISION

            // A notice is flagged only when the pending decision is APP_OUT_OFF_SAMPLE; any other
            // decision clears it.
            sampling.shouldNotifyNotCollectExperience =
                experience == SamplingDecision.APP_OUT_OFF_SAMPLE

            // Cleared so each pending decision is applied to one sample only.
            pendingExperienceDecision = null
        }

        val analysis = pendingAnalysisDecision

        if (analysis != null) {
            sampling.analysisSessionFlag = analysis
            sampling.analysisLeadFlag = SamplingDecision.SERVER_DECISION
            pendingAnalysisDecision = null
        }

        val replay = pendingReplayDecision

        if (replay != null) {
            sampling.replaySessionFlag = replay
            sampling.replayLeadFlag = SamplingDecision.SERVER_DECISION

            sampling.shouldNotifyNotCollectReplay =
                replay == SamplingDecision.APP_OUT_OFF_SAMPLE

            pendingReplayDecision = null
        }

        // Stored only after all three pending decisions are applied.
        this.sampling = sampling
    }
}
