/*
 * Converts stored Long codes into sampling enums, falling back to UNEXPECTED for out-of-range
 * codes.
 */
package app.config

import app.types.SamplingDecision
import app.types.SamplingStrategy

/**
 * Accepts only codes from SERVER_DECISION's value to SERVER_OUT_OFF_SAMPLE's value; toInt keeps
 * the low 32 bits, so 4294967297L becomes 1.
 */
fun Long.toSamplingFlag(): SamplingDecision =
    toInt().takeIf {
        it in 0..SamplingDecision.values().size - 1 &&
            it in SamplingDecision.SERVER_DECISION.value..SamplingDecision.SERVER_OUT_OFF_SAMPLE.value
    }
        ?.let { code ->
            SamplingDecision.values()[code]
        }
        ?: SamplingDecision.UNEXPECTED

fun Long.toSamplingMethod(): SamplingStrategy =
    toInt().takeIf {
        it in 0..SamplingStrategy.values().size - 1 &&
            it in SamplingStrategy.RANDOM.value..SamplingStrategy.PURPOSEFUL.value
    }
        ?.let { code ->
            SamplingStrategy.values()[code]
        }
        ?: SamplingStrategy.UNEXPECTED
