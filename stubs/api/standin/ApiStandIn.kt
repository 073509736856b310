/*
 * Stand-in for the collection API and the video API servers, which these machines cannot reach:
 * a small local HTTP server (JDK com.sun.net.httpserver on 127.0.0.1, a free port) answering the
 * routes app.network.VideoApiService declares, for runs and tests. Its answers are computed from
 * the requests and from settings a test may choose; everything it received is kept so a run can
 * show it.
 *
 * Use ApiStandIn.shared (started on first use; one per class loader, so one per process, or per
 * Robolectric sandbox) and ApiStandIn.pointSdkAtShared() to set the system properties that
 * Sdk.LazySdk reads for its base URLs before Decibel.sdk is first built.
 */
package api.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiStandIn private constructor() {

    /**
     * The sampling answer of session-info: flag and method codes as the API sends them
     * (e.g. flag 3 = in sample, 4 = out of sample decided by the server; method 0 = random).
     */
    data class SessionInfoSettings(
        val sessionCookieFlags: Long = 3,
        val leadCookieFlags: Long = 3,
        val analysisSessionFlags: Long = 3,
        val analysisLeadFlags: Long = 3,
        val replaySessionFlags: Long = 3,
        val replayLeadFlags: Long = 3,
        val experienceSampleMethod: Long = 0,
        val analysisSampleMethod: Long = 0,
        val replaySampleMethod: Long = 0,
        val ipHandling: Int = 0,
        /** null answers with the host the request was sent to. */
        val dnsRecord: String? = null,
    )

    data class SessionInfoRequest(val accountId: Long, val propertyId: Long, val sessionId: String, val leadId: String)

    /** One screen's events as received on session-upload. */
    data class SessionUpload(
        val propertyId: Long,
        val sid: String,
        val lid: String,
        val isEnded: Int,
        val fileName: String,
        val ipHandling: Int?,
        val json: String,
    )

    data class Image(val fileName: String, val contentType: String?, val size: Int)

    /** One screen's video as received on videos. */
    data class Video(
        val accountId: Long,
        val propertyId: Long,
        val videoName: String,
        val sid: String,
        val lid: String,
        val imdur: String,
        val images: List<Image>,
    )

    /** Every request, with the status it was answered with and the session id it carried. */
    data class Exchange(val method: String, val path: String, val status: Int, val sid: String? = null)

    private class Answer(val status: Int, val body: JsonElement, val sid: String? = null)

    enum class Route(val path: String) {
        SESSION_INFO("/collection/session-info"),
        SESSION_UPLOAD("/collection/session-upload"),
        VIDEOS("/video/videos"),
    }

    private val server: HttpServer
    val port: Int

    /** What Sdk.LazySdk should use as its collection API base URL. */
    val collectionApiBaseUrl: String get() = "http://127.0.0.1:$port/collection/"

    /** What Sdk.LazySdk should use as its video API base URL. */
    val videoApiBaseUrl: String get() = "http://127.0.0.1:$port/video/"

    @Volatile
    var sessionInfoSettings = SessionInfoSettings()

    val sessionInfoRequests = CopyOnWriteArrayList<SessionInfoRequest>()
    val sessionUploads = CopyOnWriteArrayList<SessionUpload>()
    val videos = CopyOnWriteArrayList<Video>()
    val exchanges = CopyOnWriteArrayList<Exchange>()

    private val forcedStatuses = Route.values().associateWith { LinkedBlockingQueue<Int>() }
    private val refusedSessions = ConcurrentHashMap<String, Int>()
    private val sessionCounts = mutableMapOf<Pair<Long, Long>, Int>()

    init {
        // Created and started from a daemon thread, so the server's own threads are daemons too
        // and never keep a finished run alive.
        var created: HttpServer? = null
        val starter = Thread {
            created = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                executor = Executors.newFixedThreadPool(2) { r -> Thread(r, "api-stand-in").apply { isDaemon = true } }
                createContext("/") { exchange -> answer(exchange) }
                start()
            }
        }
        starter.isDaemon = true
        starter.start()
        starter.join()
        server = created ?: throw IllegalStateException("the API stand-in did not start")
        port = server.address.port
    }

    /**
     * The next requests on route are answered with these status codes, one each, in order,
     * whatever they carry (and are not kept as received); later ones are answered normally.
     */
    fun answerNext(route: Route, vararg statusCodes: Int) {
        statusCodes.forEach { forcedStatuses.getValue(route).add(it) }
    }

    /**
     * Uploads (session-upload and videos) of session sid are answered with statusCode, and not kept,
     * until reset.
     */
    fun refuseSession(sid: String, statusCode: Int) {
        refusedSessions[sid] = statusCode
    }

    /** Forgets what was received and the forced statuses, and goes back to the default settings. */
    fun reset() {
        sessionInfoRequests.clear()
        sessionUploads.clear()
        videos.clear()
        exchanges.clear()
        forcedStatuses.values.forEach { it.clear() }
        refusedSessions.clear()
        sessionInfoSettings = SessionInfoSettings()
        synchronized(sessionCounts) { sessionCounts.clear() }
    }

    /** A readable account of what was received. */
    fun summary(): String = buildString {
        exchanges.forEach { appendLine("${it.method} ${it.path} -> ${it.status}") }
        sessionInfoRequests.forEach { appendLine("session info: $it") }
        sessionUploads.forEach { appendLine("session upload: $it") }
        videos.forEach { appendLine("video: $it") }
    }

    private fun answer(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val route = Route.values().firstOrNull { it.path == path }
        val answer = try {
            val forced = route?.let { forcedStatuses.getValue(it).poll() }
            when {
                route == null -> Answer(404, error("no route $method $path"))
                forced != null -> Answer(forced, error("answered $forced as asked"))
                route == Route.SESSION_INFO && method == "GET" -> sessionInfo(exchange)
                route == Route.SESSION_UPLOAD && method == "POST" -> sessionUpload(exchange)
                route == Route.VIDEOS && method == "POST" -> video(exchange)
                else -> Answer(405, error("$method not allowed on $path"))
            }
        } catch (e: BadRequest) {
            Answer(400, error(e.message ?: "bad request"))
        }
        exchanges += Exchange(method, path, answer.status, answer.sid)
        val bytes = answer.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sessionInfo(exchange: HttpExchange): Answer {
        val query = exchange.query()
        val accountId = query.long("accountId")
        val propertyId = query.long("propertyId")
        // Each request for the same account and property opens the next session of its lead.
        val count = synchronized(sessionCounts) {
            val key = accountId to propertyId
            (sessionCounts[key] ?: 0).plus(1).also { sessionCounts[key] = it }
        }
        val leadId = "lead-$accountId-$propertyId"
        val sessionId = "session-$accountId-$propertyId-$count"
        sessionInfoRequests += SessionInfoRequest(accountId, propertyId, sessionId, leadId)
        val settings = sessionInfoSettings
        return Answer(200, buildJsonObject {
            put("da_sessionId_e", sessionId)
            put("da_leadId_e", leadId)
            put("da_dnsRecord", settings.dnsRecord ?: exchange.requestHeaders.getFirst("Host").orEmpty())
            put("da_sessCookieFlags", settings.sessionCookieFlags)
            put("da_leadCookieFlags", settings.leadCookieFlags)
            put("analysisSessFlags", settings.analysisSessionFlags)
            put("analysisLeadFlags", settings.analysisLeadFlags)
            put("replaySessFlags", settings.replaySessionFlags)
            put("replayLeadFlags", settings.replayLeadFlags)
            put("da_experienceDataSampleMethod", settings.experienceSampleMethod)
            put("da_analysisDataSampleMethod", settings.analysisSampleMethod)
            put("da_replayDataSampleMethod", settings.replaySampleMethod)
            put("da_ipHandling", settings.ipHandling)
        }, sessionId)
    }

    private fun sessionUpload(exchange: HttpExchange): Answer {
        val query = exchange.query()
        val json = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        val upload = SessionUpload(
            propertyId = query.long("propertyId"),
            sid = query.text("sid"),
            lid = query.text("lid"),
            isEnded = query.long("isEnded").toInt(),
            fileName = query.text("fileName"),
            ipHandling = query["ipHandling"]?.toIntOrNull(),
            json = json,
        )
        refusedSessions[upload.sid]?.let { return Answer(it, error("session ${upload.sid} refused"), upload.sid) }
        try {
            Json.parseToJsonElement(json)
        } catch (e: SerializationException) {
            throw BadRequest("${upload.fileName} is not JSON: ${e.message}")
        }
        sessionUploads += upload
        return Answer(200, buildJsonObject {
            put("status", "stored ${upload.fileName} (${json.length} characters) for session ${upload.sid}")
        }, upload.sid)
    }

    private fun video(exchange: HttpExchange): Answer {
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (!contentType.startsWith("multipart/") || boundary.isEmpty()) throw BadRequest("not a multipart form")
        val parts = multipartParts(exchange.requestBody.use { it.readBytes() }, boundary)
        val fields = parts.filter { it.fileName == null }.associate { it.name to it.text() }
        fun field(name: String) = fields[name] ?: throw BadRequest("missing part $name")
        val images = parts.filter { it.name == "images" && it.fileName != null }
            .map { Image(it.fileName!!, it.contentType, it.bytes.size) }
        val video = Video(
            accountId = field("accountId").toLongOrNull() ?: throw BadRequest("accountId is not a number"),
            propertyId = field("propertyId").toLongOrNull() ?: throw BadRequest("propertyId is not a number"),
            videoName = field("videoName"),
            sid = field("sid"),
            lid = field("lid"),
            imdur = field("imdur"),
            images = images,
        )
        refusedSessions[video.sid]?.let { return Answer(it, error("session ${video.sid} refused"), video.sid) }
        videos += video
        return Answer(200, buildJsonObject {
            put("success", true)
            put("message", "video ${video.videoName} created from ${images.size} images")
            put("data", buildJsonObject {
                put("videoName", video.videoName)
                put("images", JsonArray(images.map { JsonPrimitive(it.fileName) }))
            })
        }, video.sid)
    }

    private class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
        fun text() = bytes.toString(Charsets.UTF_8)
    }

    /**
     * Splits a multipart/form-data body at its boundary lines; each part's headers end at the first
     * empty line.
     */
    private fun multipartParts(body: ByteArray, boundary: String): List<Part> {
        // ISO-8859-1 maps every byte to one char, so offsets in the text are offsets in the bytes.
        val text = String(body, Charsets.ISO_8859_1)
        val delimiter = "--$boundary"
        return text.split(delimiter)
            .drop(1)
            .takeWhile { !it.startsWith("--") }
            .map { section ->
                val content = section.removePrefix("\r\n").removeSuffix("\r\n")
                val headerEnd = content.indexOf("\r\n\r\n")
                if (headerEnd < 0) throw BadRequest("a part has no headers")
                val headers = content.substring(0, headerEnd).split("\r\n").associate {
                    it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim()
                }
                val disposition = headers["content-disposition"] ?: throw BadRequest("a part has no name")
                Part(
                    name = disposition.parameter("name") ?: throw BadRequest("a part has no name"),
                    fileName = disposition.parameter("filename"),
                    contentType = headers["content-type"],
                    bytes = content.substring(headerEnd + 4).toByteArray(Charsets.ISO_8859_1),
                )
            }
    }

    private fun String.parameter(name: String): String? =
        split(';').map { it.trim() }.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')?.trim('"')

    private fun HttpExchange.query(): Map<String, String> =
        requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun Map<String, String>.text(name: String) = this[name] ?: throw BadRequest("missing $name")

    private fun Map<String, String>.long(name: String) =
        text(name).toLongOrNull() ?: throw BadRequest("$name is not a number")

    private fun error(message: String): JsonElement = buildJsonObject {
        put("success", false)
        put("status", "error")
        put("message", message)
    }

    private class BadRequest(message: String) : Exception(message)

    companion object {
        const val COLLECTION_URL_PROPERTY = "decibel.collectionApiBaseUrl"
        const val VIDEO_URL_PROPERTY = "decibel.videoApiBaseUrl"

        /** The one server of this class loader, started on first use. */
        val shared: ApiStandIn by lazy { ApiStandIn() }

        /**
         * Points the SDK's base URLs (the system properties Sdk.LazySdk reads) at the shared server.
         */
        fun pointSdkAtShared(): ApiStandIn = shared.also {
            System.setProperty(COLLECTION_URL_PROPERTY, it.collectionApiBaseUrl)
            System.setProperty(VIDEO_URL_PROPERTY, it.videoApiBaseUrl)
        }
    }
}
