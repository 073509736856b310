package com.zenratro.core.data.models.api

import ja.e_2

/**
 * Property names can change freely, but each annotation name must match the server key. The flag
 * and sample-method fields are Long; only daIpHandling is Int.
 */
internal data class SessionInfoResponse(
    @e_2(name = "da_sessionId_e") val daSessionIdE: String,
    @e_2(name = "da_leadId_e") val daLeadIdE: String,
    @e_2(name = "da_dnsRecord") val daDnsRecord: String,
    @e_2(name = "da_sessCookieFlags") val daSessCookieFlags: Long,
    @e_2(name = "da_leadCookieFlags") val daLeadCookieFlags: Long,
    @e_2(name = "analysisSessFlags") val analysisSessFlags: Long,
    @e_2(name = "analysisLeadFlags") val analysisLeadFlags: Long,
    @e_2(name = "replaySessFlags") val replaySessFlags: Long,
    @e_2(name = "replayLeadFlags") val replayLeadFlags: Long,
    @e_2(name = "da_experienceDataSampleMethod") val daExperienceDataSampleMethod: Long,
    @e_2(name = "da_analysisDataSampleMethod") val daAnalysisDataSampleMethod: Long,
    @e_2(name = "da_replayDataSampleMethod") val daReplayDataSampleMethod: Long,
    @e_2(name = "da_ipHandling") val daIpHandling: Int
)
