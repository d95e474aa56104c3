/*
 * Stand-in replacement for the app's backend server, not the real one.
 *
 * A small HTTP server on the JDK's com.sun.net.httpserver that speaks the wire format the app's
 * CloudRunInvestigatorClient uses:
 *   GET  /api/slack/status[?orgId=]    workspace connection status from the workspace file
 *   GET  /api/slack/channels[?orgId=]  non-archived channels of the workspace
 *   POST /api/slack/sync {orgId?}      all messages, newest first, each scored by DecisionScorer
 *   POST /api/briefing                 briefing text computed from the threads sent
 *   POST /api/investigate              diagnosis, actions, reply and per-tool results from the incident
 * Bad requests get 4xx JSON bodies {"error": code, "message": text, "status": n}.
 *
 * Start in-process with BackendServer.start(0, file) and stop with server.stop(0); or run main with
 * "<port> <workspace.json>".
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/** A client error that becomes a 4xx JSON response. */
internal class BadRequest(message: String, val status: Int = 400, val code: String = "bad_request") : RuntimeException(message)

/** The string at [key], null when absent or JSON null; a non-string value is a bad request. */
internal fun JSONObject.optStringStrict(key: String): String? {
    if (!has(key) || isNull(key)) return null
    return opt(key) as? String ?: throw BadRequest("$key must be a string")
}

/** The integer at [key], null when absent or JSON null; anything but a whole number is a bad request. */
internal fun JSONObject.optIntStrict(key: String): Int? {
    if (!has(key) || isNull(key)) return null
    val v = opt(key) as? Number ?: throw BadRequest("$key must be an integer")
    val d = v.toDouble()
    if (d != Math.floor(d) || d > Int.MAX_VALUE || d < Int.MIN_VALUE) throw BadRequest("$key must be an integer")
    return v.toInt()
}

/** The array at [key], null when absent or JSON null; a non-array value is a bad request. */
internal fun JSONObject.optArrayStrict(key: String): JSONArray? {
    if (!has(key) || isNull(key)) return null
    return opt(key) as? JSONArray ?: throw BadRequest("$key must be a JSON array")
}

object BackendServer {
    private const val MAX_BODY_BYTES = 1 shl 20

    /** When true, one line per request is printed to stderr (main turns it on). */
    @Volatile
    var logRequests: Boolean = false

    /**
     * Starts the server on [port] (0 picks a free port; read it from server.address.port), serving
     * the Slack workspace in [workspaceFile]. Throws IllegalArgumentException when the file is
     * missing or malformed. Stop it with server.stop(0).
     */
    fun start(port: Int, workspaceFile: File): HttpServer {
        val store = WorkspaceStore(workspaceFile)
        val server = HttpServer.create(InetSocketAddress(port), 0)
        val counter = AtomicInteger()
        server.executor = Executors.newCachedThreadPool(ThreadFactory { r ->
            Thread(r, "backend-stub-${counter.incrementAndGet()}").apply { isDaemon = true }
        })
        server.createContext("/") { exchange -> handle(exchange, store) }
        server.start()
        return server
    }

    private fun handle(exchange: HttpExchange, store: WorkspaceStore) {
        var status = 500
        try {
            val path = requestPath(exchange)
            val method = exchange.requestMethod.uppercase()
            checkAuth(exchange)
            val (code, body) = when (path) {
                "/api/slack/status" -> { allow(method, "GET"); 200 to slackStatus(store.get(), query(exchange)) }
                "/api/slack/channels" -> { allow(method, "GET"); 200 to slackChannels(store.get(), query(exchange)) }
                "/api/slack/sync" -> { allow(method, "POST"); 200 to slackSync(store.get(), jsonBody(exchange)) }
                "/api/briefing" -> { allow(method, "POST"); 200 to BriefingComposer.compose(jsonBody(exchange)) }
                "/api/investigate" -> { allow(method, "POST"); 200 to Investigator.investigate(jsonBody(exchange)) }
                else -> throw BadRequest("no route for $method $path", 404, "not_found")
            }
            status = code
            send(exchange, code, body)
        } catch (e: BadRequest) {
            status = e.status
            if (e.status == 405) exchange.responseHeaders.set("Allow", e.code.removePrefix("method_not_allowed:"))
            if (e.status == 401) exchange.responseHeaders.set("WWW-Authenticate", "Bearer")
            val code = if (e.status == 405) "method_not_allowed" else e.code
            send(exchange, e.status, errorBody(e.status, code, e.message ?: code))
        } catch (e: Exception) {
            status = 500
            send(exchange, 500, errorBody(500, "internal_error", e.message ?: e.javaClass.simpleName))
        } finally {
            if (logRequests) System.err.println("${exchange.requestMethod} ${exchange.requestURI} -> $status")
            exchange.close()
        }
    }

    /**
     * The request path with repeated slashes collapsed. A baseUrl ending in "/" makes the app send
     * "//api/...", which java.net.URI reads as an authority "api" plus a path, so that is rejoined.
     */
    private fun requestPath(exchange: HttpExchange): String {
        val uri = exchange.requestURI
        val raw = if (uri.scheme == null && uri.rawAuthority != null) "//" + uri.rawAuthority + uri.rawPath.orEmpty()
                  else uri.rawPath.orEmpty()
        return raw.replace(Regex("/{2,}"), "/").trimEnd('/')
    }

    private fun allow(method: String, expected: String) {
        if (method != expected) throw BadRequest("use $expected for this path", 405, "method_not_allowed:$expected")
    }

    /** The Authorization header is optional, as the app omits it when signed out, but must be well formed. */
    private fun checkAuth(exchange: HttpExchange) {
        val auth = exchange.requestHeaders.getFirst("Authorization") ?: return
        if (!Regex("""^Bearer [A-Za-z0-9\-_.~+/=]+$""").matches(auth.trim())) {
            throw BadRequest("Authorization must be \"Bearer <Firebase ID token>\"", 401, "unauthorized")
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> {
        val raw = exchange.requestURI.rawQuery ?: return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (part in raw.split('&')) {
            if (part.isEmpty()) continue
            val eq = part.indexOf('=')
            val k = URLDecoder.decode(if (eq < 0) part else part.substring(0, eq), Charsets.UTF_8)
            val v = if (eq < 0) "" else URLDecoder.decode(part.substring(eq + 1), Charsets.UTF_8)
            if (out.containsKey(k) && out[k] != v) throw BadRequest("query parameter $k given twice with different values")
            out[k] = v
        }
        return out
    }

    private fun jsonBody(exchange: HttpExchange): JSONObject {
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        if (!type.lowercase().contains("json")) {
            throw BadRequest("Content-Type must be application/json", 415, "unsupported_media_type")
        }
        val bytes = exchange.requestBody.use { it.readNBytes(MAX_BODY_BYTES + 1) }
        if (bytes.size > MAX_BODY_BYTES) throw BadRequest("request body exceeds $MAX_BODY_BYTES bytes", 413, "payload_too_large")
        val text = String(bytes, Charsets.UTF_8)
        if (text.isBlank()) throw BadRequest("request body must be a JSON object")
        val value = try {
            JSONTokener(text).nextValue()
        } catch (e: JSONException) {
            throw BadRequest("malformed JSON: ${e.message}")
        }
        return value as? JSONObject ?: throw BadRequest("request body must be a JSON object")
    }

    /** A blank orgId means "whichever workspace is installed"; any other value must name it. */
    private fun requestedOrg(orgId: String?): String? = orgId?.trim()?.ifEmpty { null }

    private fun slackStatus(ws: SlackWorkspace, q: Map<String, String>): JSONObject {
        val orgId = requestedOrg(q["orgId"])
        if (orgId != null && !ws.matchesOrg(orgId)) {
            return JSONObject().apply {
                put("connected", false)
                put("orgId", orgId)
                put("reason", "No Slack workspace is connected for orgId $orgId")
            }
        }
        val channels = ws.activeChannels
        return JSONObject().apply {
            put("connected", true)
            put("orgId", ws.teamId)
            put("team", ws.teamName)
            if (ws.teamDomain.isNotEmpty()) put("teamDomain", ws.teamDomain)
            put("botName", ws.botName)
            put("channelCount", channels.size)
            put("messageCount", channels.sumOf { it.messages.size })
        }
    }

    private fun requireOrg(ws: SlackWorkspace, orgId: String?) {
        if (orgId != null && !ws.matchesOrg(orgId)) {
            throw BadRequest("No Slack workspace is connected for orgId $orgId", 404, "workspace_not_found")
        }
    }

    private fun slackChannels(ws: SlackWorkspace, q: Map<String, String>): JSONObject {
        requireOrg(ws, requestedOrg(q["orgId"]))
        return JSONObject().apply {
            put("orgId", ws.teamId)
            put("channels", JSONArray().apply {
                ws.activeChannels.forEach { c ->
                    put(JSONObject().apply {
                        put("id", c.id)
                        put("name", c.name)
                        put("num_members", c.numMembers)
                        put("is_private", c.isPrivate)
                        if (c.topic.isNotBlank()) put("topic", c.topic)
                    })
                }
            })
        }
    }

    private fun slackSync(ws: SlackWorkspace, body: JSONObject): JSONObject {
        val orgId = requestedOrg(body.optStringStrict("orgId"))
        requireOrg(ws, orgId)
        val channelsById = ws.activeChannels.associateBy { it.id }
        val messages = ws.activeChannels.flatMap { it.messages }
            .sortedWith(compareByDescending<SlackMessage> { it.tsSeconds }.thenBy { it.channelId })
        var actionable = 0
        val items = JSONArray()
        for (m in messages) {
            val channel = channelsById.getValue(m.channelId)
            val score = DecisionScorer.score(m.text, m.subtype, m.isBot)
            if (score.bucket == "needs_action") actionable++
            items.put(JSONObject().apply {
                put("id", "${m.channelId}-${m.ts}")
                put("channelId", m.channelId)
                put("channelName", "#${channel.name}")
                put("text", m.text)
                m.userName?.let { put("userName", it) }
                m.userId?.let { put("userId", it) }
                put("ts", m.ts)
                put("isBot", m.isBot)
                put("replyCount", m.replyCount)
                m.subtype?.let { put("subtype", it) }
                DecisionScorer.diagnosis(score)?.let { put("diagnosis", it) }
                put("decisionScores", score.toJson())
                put("priorityScore", score.priorityScore)
                put("bucket", score.bucket)
            })
        }
        return JSONObject().apply {
            put("orgId", ws.teamId)
            put("team", ws.teamName)
            put("syncedAt", java.time.Instant.now().toString())
            put("count", items.length())
            put("needsActionCount", actionable)
            put("messages", items)
        }
    }

    private fun errorBody(status: Int, code: String, message: String) = JSONObject().apply {
        put("error", code)
        put("message", message)
        put("status", status)
    }

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Usage: <port> <workspace.json>. Starts the server, prints its base URL and blocks until killed. */
fun main(args: Array<String>) {
    if (args.size != 2 || args[0].toIntOrNull()?.takeIf { it in 0..65535 } == null) {
        System.err.println("usage: BackendServerKt <port> <workspace.json>")
        System.exit(2)
    }
    val server = try {
        BackendServer.start(args[0].toInt(), File(args[1]))
    } catch (e: IllegalArgumentException) {
        System.err.println("cannot load workspace: ${e.message}")
        System.exit(1)
        return
    }
    BackendServer.logRequests = true
    Runtime.getRuntime().addShutdownHook(Thread { server.stop(0) })
    println("Stand-in EdgeOps backend listening on http://127.0.0.1:${server.address.port}")
    System.out.flush()
    Thread.currentThread().join()
}
