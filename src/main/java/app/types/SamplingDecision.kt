/*
 * Sampling decisions with integer codes 0 to 4, plus 1000 for UNEXPECTED.
 */
package app.types

enum class SamplingDecision(val value: Int) {
    SERVER_DECISION(0),
    APP_IN_SAMPLE(1),
    APP_OUT_OFF_SAMPLE(2),
    SERVER_IN_SAMPLE(3),
    SERVER_OUT_OFF_SAMPLE(4),
    UNEXPECTED(1000)
}
