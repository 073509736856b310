/*
 * Pairs one RecordingScope with whether it is enabled.
 */
package app.config

import app.types.RecordingScope

data class CustomerConsent(val type: RecordingScope, val enabled: Boolean)
