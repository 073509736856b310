/*
 * Holds the latest SamplingResult for the whole process, starting from a default SamplingResult.
 */
package app.sampling

import app.config.SamplingResult

object SamplingResultDataSource {
    var samplingResult: SamplingResult = SamplingResult()
        private set

    fun setSamplingResult(samplingResult: SamplingResult) {
        this.samplingResult = samplingResult
    }
}
