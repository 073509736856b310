/*
 * Decides whether analytics or marketing data may be collected, using the current in-memory
 * consent list and sampling state. Each check needs the matching consent test on the list. After
 * that, either the sampling result must allow that kind of data or the sampling configuration's
 * notify flag must be set.
 */
package customer.consent

import app.sampling.SamplingDataSource
import app.sampling.SamplingResultDataSource
import app.ui.hasRecordScreen
import app.ui.hasTrackScreen

class SamplingConsentChecker(
    private val customerConsentDataSource: MemoryConsentDataSource,
    private val samplingDataSource: SamplingDataSource,
    private val samplingResultDataSource: SamplingResultDataSource
) {
    fun isAnalyticsSampled(): Boolean {
        // The elvis binds to the safe call, so a null sampling configuration counts as false and
        // the result then depends only on the sampling result.
        return customerConsentDataSource.consents.hasTrackScreen() && (samplingResultDataSource.samplingResult
            .isAnalysisDataCollectable || samplingDataSource.sampling?.shouldNotifyNotCollectExperience ?: false)
    }

    fun isMarketingSampled(): Boolean {
        return customerConsentDataSource.consents.hasRecordScreen() && (samplingResultDataSource.samplingResult
            .isReplayDataCollectable || samplingDataSource.sampling?.shouldNotifyNotCollectReplay ?: false)
    }
}
