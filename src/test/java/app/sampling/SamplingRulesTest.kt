/*
 * Checks the sampling rules: code-to-enum conversions, which decisions each strategy counts as in
 * sample, and how SamplingValidator turns a Sampling into a SamplingResult. It also covers how
 * pending decisions override incoming flags, and how SamplingConsentChecker combines consent with
 * sampling. The validator and the checker read and write the shared SamplingDataSource and
 * SamplingResultDataSource objects. Each test therefore first applies a Sampling, then reads back
 * what the code under test produced.
 */
package app.sampling

import app.config.CustomerConsent
import app.config.Params
import app.config.Sampling
import app.config.SamplingResult
import app.config.toSamplingFlag
import app.config.toSamplingMethod
import app.core.AppDispatchers
import app.core.NoOpLogger
import app.core.ScreenRegistry
import app.core.SessionStore
import app.sdk.core.SdkCore
import app.types.RecordingScope
import app.types.SamplingDecision
import app.types.SamplingDecision.APP_IN_SAMPLE
import app.types.SamplingDecision.APP_OUT_OFF_SAMPLE
import app.types.SamplingDecision.SERVER_DECISION
import app.types.SamplingDecision.SERVER_IN_SAMPLE
import app.types.SamplingDecision.SERVER_OUT_OFF_SAMPLE
import app.types.SamplingStrategy
import customer.consent.MemoryConsentDataSource
import customer.consent.SamplingConsentChecker
import errors.ScreenHttpErrorStore
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SamplingRulesTest {
    private val core = SdkCore.SdkCoreImpl(
        Params("http://127.0.0.1/", "http://127.0.0.1/", OkHttpClient.Builder(), AppDispatchers(), NoOpLogger()),
        SessionStore, ScreenRegistry, ScreenHttpErrorStore
    )
    /**
     * Both data sources are objects, so what one test applies remains until another applies its
     * own.
     */
    private val validator = SamplingValidator(core, SamplingDataSource, SamplingResultDataSource)

    /**
     * All three kinds share one strategy, and analysis takes the experience flag. Every lead flag
     * is SERVER_DECISION, so only the session flags vary between calls.
     */
    private fun sampling(method: SamplingStrategy, experience: SamplingDecision, replay: SamplingDecision) = Sampling(
        experienceMethod = method, experienceSessionFlag = experience, experienceLeadFlag = SERVER_DECISION,
        analysisMethod = method, analysisSessionFlag = experience, analysisLeadFlag = SERVER_DECISION,
        replayMethod = method, replaySessionFlag = replay, replayLeadFlag = SERVER_DECISION
    )

    @Test
    fun flagAndMethodCodesConvertOnlyInsideTheirRanges() {
        // Codes 0 to 4 map in order onto the first five decisions.
        assertEquals(SamplingDecision.values().take(5), (0L..4L).map { it.toSamplingFlag() })
        // 4294967296L + 7 keeps 7 in its low 32 bits, still out of range, so it is UNEXPECTED like
        // -1, 5 and 1000.
        assertEquals(List(4) { SamplingDecision.UNEXPECTED }, listOf(-1L, 5L, 1000L, 4294967296L + 7).map { it.toSamplingFlag() })
        // Only the low 32 bits count.
        assertEquals(APP_IN_SAMPLE, 4294967297L.toSamplingFlag())
        // Methods map 0 to 2 onto the first three strategies; any other code is UNEXPECTED.
        assertEquals(SamplingStrategy.values().take(3), (0L..2L).map { it.toSamplingMethod() })
        assertEquals(List(3) { SamplingStrategy.UNEXPECTED }, listOf(-1L, 3L, 1000L).map { it.toSamplingMethod() })
    }

    @Test
    fun eachStrategyHasItsInSampleFlags() {
        fun inSample(method: SamplingStrategy) =
            SamplingDecision.values().filter { validator.isDecisionInSample(method, it.value) }
        // RANDOM accepts the server decision and both in-sample flags. WEIGHTED and PURPOSEFUL
        // also accept SERVER_OUT_OFF_SAMPLE, and UNEXPECTED accepts none.
        assertEquals(listOf(SERVER_DECISION, APP_IN_SAMPLE, SERVER_IN_SAMPLE), inSample(SamplingStrategy.RANDOM))
        val weighted = listOf(SERVER_DECISION, APP_IN_SAMPLE, SERVER_IN_SAMPLE, SERVER_OUT_OFF_SAMPLE)
        assertEquals(weighted, inSample(SamplingStrategy.WEIGHTED))
        assertEquals(weighted, inSample(SamplingStrategy.PURPOSEFUL))
        assertEquals(emptyList<SamplingDecision>(), inSample(SamplingStrategy.UNEXPECTED))
    }

    @Test
    fun validateDecidesFromTheHigherOfSessionAndLeadFlags() {
        SamplingDataSource.applyPendingDecisions(sampling(SamplingStrategy.RANDOM, SERVER_IN_SAMPLE, SERVER_OUT_OFF_SAMPLE))
        validator.validate()
        // Under RANDOM, SERVER_OUT_OFF_SAMPLE is not accepted, so replay is false while experience
        // and analysis, with SERVER_IN_SAMPLE, are true.
        assertEquals(SamplingResult(true, true, false), SamplingResultDataSource.samplingResult)

        SamplingDataSource.applyPendingDecisions(sampling(SamplingStrategy.WEIGHTED, SERVER_OUT_OFF_SAMPLE, SERVER_OUT_OFF_SAMPLE))
        validator.validate()
        // Under WEIGHTED, SERVER_OUT_OFF_SAMPLE counts as in sample, so all three results come out
        // true.
        assertEquals(SamplingResult(true, true, true), SamplingResultDataSource.samplingResult)

        // Replay needs the experience decision in sample too.
        SamplingDataSource.applyPendingDecisions(sampling(SamplingStrategy.RANDOM, APP_OUT_OFF_SAMPLE, APP_IN_SAMPLE))
        validator.validate()
        // APP_OUT_OFF_SAMPLE is outside RANDOM's accepted flags, so experience and analysis are
        // false, and replay is false with them despite APP_IN_SAMPLE.
        assertEquals(SamplingResult(false, false, false), SamplingResultDataSource.samplingResult)
    }

    @Test
    fun pendingDecisionsOverrideTheNextSampling() {
        SamplingDataSource.pendingExperienceDecision = APP_OUT_OFF_SAMPLE
        SamplingDataSource.pendingReplayDecision = APP_IN_SAMPLE
        SamplingDataSource.applyPendingDecisions(sampling(SamplingStrategy.RANDOM, SERVER_IN_SAMPLE, SERVER_IN_SAMPLE))
        // The pending experience and replay decisions replace the incoming session flags, while
        // the lead flag stays as given.
        val applied = SamplingDataSource.sampling!!
        assertEquals(listOf(APP_OUT_OFF_SAMPLE, SERVER_DECISION, APP_IN_SAMPLE), listOf(applied.experienceSessionFlag, applied.experienceLeadFlag, applied.replaySessionFlag))
        // The out-of-sample experience override is marked for a not-collecting notice, but the
        // in-sample replay override is not.
        assertTrue(applied.shouldNotifyNotCollectExperience)
        assertFalse(applied.shouldNotifyNotCollectReplay)
        assertEquals(null, SamplingDataSource.pendingExperienceDecision)
    }

    @Test
    fun captureNeedsConsentAndSamplingOrAPendingNotice() {
        val checker = SamplingConsentChecker(MemoryConsentDataSource, SamplingDataSource, SamplingResultDataSource)
        SamplingDataSource.applyPendingDecisions(sampling(SamplingStrategy.RANDOM, SERVER_IN_SAMPLE, SERVER_IN_SAMPLE))
        MemoryConsentDataSource.replaceConsents(listOf(CustomerConsent(RecordingScope.TRACK_SCREEN, true)))
        SamplingResultDataSource.setSamplingResult(SamplingResult(true, true, true))
        // TRACK_SCREEN consent with every result true makes analytics sampled, but not marketing.
        assertTrue(checker.isAnalyticsSampled())
        assertFalse(checker.isMarketingSampled())

        MemoryConsentDataSource.replaceConsents(listOf(CustomerConsent(RecordingScope.RECORD_SCREEN, true)))
        SamplingResultDataSource.setSamplingResult(SamplingResult(false, false, false))
        // With only RECORD_SCREEN consent and every result false, neither is sampled.
        assertFalse(checker.isAnalyticsSampled())
        assertFalse(checker.isMarketingSampled())

        // Out of sample, but the notice of not collecting still has to be sent.
        SamplingDataSource.sampling!!.shouldNotifyNotCollectExperience = true
        SamplingDataSource.sampling!!.shouldNotifyNotCollectReplay = true
        // The notice flags set on the applied sampling make both true despite the false results.
        assertTrue(checker.isAnalyticsSampled())
        assertTrue(checker.isMarketingSampled())

        MemoryConsentDataSource.replaceConsents(listOf(CustomerConsent(RecordingScope.RECORD_SCREEN, false)))
        // With RECORD_SCREEN consent refused, both are false again even though the notice flags
        // are still set.
        assertFalse(checker.isAnalyticsSampled())
        assertFalse(checker.isMarketingSampled())
    }
}
