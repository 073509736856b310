package app.observers

import app.core.UniqueIdGenerator
import app.sdk.core.SdkCore

/**
 * Gives the lead ID of this device: the one stored with the saved sessions, or a new one when
 * none is stored yet.
 */
class LocalLeadId(private val coreSdk: SdkCore) {
    suspend fun fetch(): String {
        val stored = coreSdk.realmRepository.getLeadId()
        coreSdk.logger.log("LocalLeadId.fetch stored lead id: $stored")
        return stored.ifEmpty { UniqueIdGenerator.generate() }
    }
}
