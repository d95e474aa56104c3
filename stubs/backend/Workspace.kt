/*
 * Stand-in replacement for the app's backend server, not the real one.
 *
 * Loads the Slack workspace (team, bot, users, channels with their messages) that the stand-in
 * server serves from a JSON file, validates it, and reloads it when the file changes on disk.
 *
 * File shape (Slack-export-like):
 * {
 *   "team":  {"id": "T…", "name": "…", "domain": "…"},
 *   "bot":   {"id": "B…", "name": "…"},
 *   "users": [{"id": "U…", "name": "…"}],
 *   "channels": [{"id": "C…", "name": "…", "is_private": false, "is_archived": false,
 *                 "num_members": 12, "topic": "…",
 *                 "messages": [{"ts": "1716444980.003100", "user": "U…", "text": "…",
 *                               "bot_id": "B…", "username": "…", "subtype": "…",
 *                               "reply_count": 0}]}]
 * }
 */
package backend

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal class SlackChannel(
    val id: String,
    val name: String,
    val isPrivate: Boolean,
    val isArchived: Boolean,
    val numMembers: Int,
    val topic: String,
    val messages: List<SlackMessage>,
)

internal class SlackMessage(
    val channelId: String,
    val ts: String,
    val userId: String?,
    val userName: String?,
    val text: String,
    val botId: String?,
    val subtype: String?,
    val replyCount: Int,
) {
    val isBot: Boolean get() = botId != null || subtype == "bot_message"
    val tsSeconds: Double get() = ts.toDouble()
}

internal class SlackWorkspace(
    val teamId: String,
    val teamName: String,
    val teamDomain: String,
    val botName: String,
    val channels: List<SlackChannel>,
) {
    /** Channels the bot can read: archived channels are left out of listings and syncs. */
    val activeChannels: List<SlackChannel> get() = channels.filter { !it.isArchived }

    /** True when [orgId] names this workspace, by team id or domain. */
    fun matchesOrg(orgId: String): Boolean =
        orgId == teamId || (teamDomain.isNotBlank() && orgId.equals(teamDomain, ignoreCase = true))

    companion object {
        fun parse(text: String): SlackWorkspace {
            val root = JSONTokener(text).nextValue() as? JSONObject
                ?: throw IllegalArgumentException("workspace file must hold a JSON object")
            val team = root.optJSONObject("team")
                ?: throw IllegalArgumentException("workspace file needs a \"team\" object")
            val teamId = team.optString("id").trim()
            require(teamId.isNotEmpty()) { "team.id is required" }
            val teamName = team.optString("name").trim().ifEmpty { teamId }
            val bot = root.optJSONObject("bot")
            val botName = bot?.optString("name")?.trim().orEmpty()

            val users = HashMap<String, String>()
            root.optJSONArray("users")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val u = arr.optJSONObject(i) ?: continue
                    val id = u.optString("id").trim()
                    val name = u.optString("name").trim()
                    if (id.isNotEmpty() && name.isNotEmpty()) users[id] = name
                }
            }

            val channelsJson = root.optJSONArray("channels")
                ?: throw IllegalArgumentException("workspace file needs a \"channels\" array")
            val channels = ArrayList<SlackChannel>()
            val seenIds = HashSet<String>()
            for (i in 0 until channelsJson.length()) {
                val c = channelsJson.optJSONObject(i)
                    ?: throw IllegalArgumentException("channels[$i] must be an object")
                val id = c.optString("id").trim()
                val name = c.optString("name").trim().removePrefix("#")
                require(id.isNotEmpty() && name.isNotEmpty()) { "channels[$i] needs id and name" }
                require(seenIds.add(id)) { "duplicate channel id $id" }
                channels.add(
                    SlackChannel(
                        id = id,
                        name = name,
                        isPrivate = c.optBoolean("is_private", false),
                        isArchived = c.optBoolean("is_archived", false),
                        numMembers = c.optInt("num_members", 0).coerceAtLeast(0),
                        topic = c.optJSONObject("topic")?.optString("value") ?: c.optString("topic"),
                        messages = parseMessages(id, c.optJSONArray("messages") ?: JSONArray(), users, bot),
                    )
                )
            }
            return SlackWorkspace(teamId, teamName, team.optString("domain").trim(), botName, channels)
        }

        private fun parseMessages(
            channelId: String,
            arr: JSONArray,
            users: Map<String, String>,
            bot: JSONObject?,
        ): List<SlackMessage> {
            val out = ArrayList<SlackMessage>()
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i)
                    ?: throw IllegalArgumentException("channel $channelId messages[$i] must be an object")
                val ts = m.optString("ts").trim()
                require(ts.toDoubleOrNull()?.let { it > 0 } == true) {
                    "channel $channelId messages[$i] needs a numeric Slack ts like \"1716444980.003100\""
                }
                val text = m.optString("text")
                require(text.isNotBlank()) { "channel $channelId messages[$i] needs text" }
                val userId = m.optString("user").trim().ifEmpty { null }
                val botId = m.optString("bot_id").trim().ifEmpty { null }
                val userName = m.optString("username").trim().ifEmpty { null }
                    ?: userId?.let { users[it] ?: it }
                    ?: botId?.let { if (bot != null && bot.optString("id") == it) bot.optString("name") else it }
                out.add(
                    SlackMessage(
                        channelId = channelId,
                        ts = ts,
                        userId = userId,
                        userName = userName,
                        text = text,
                        botId = botId,
                        subtype = m.optString("subtype").trim().ifEmpty { null },
                        replyCount = m.optInt("reply_count", 0).coerceAtLeast(0),
                    )
                )
            }
            return out
        }
    }
}

/** Holds the parsed workspace and re-parses the file whenever its size or mtime changes. */
internal class WorkspaceStore(private val file: File) {
    private var stamp: Pair<Long, Long>? = null
    private var cached: SlackWorkspace? = null

    init {
        get() // fail fast on a missing or malformed file
    }

    @Synchronized
    fun get(): SlackWorkspace {
        require(file.isFile) { "workspace file not found: ${file.path}" }
        val current = file.lastModified() to file.length()
        val existing = cached
        if (existing != null && current == stamp) return existing
        val parsed = SlackWorkspace.parse(file.readText(Charsets.UTF_8))
        cached = parsed
        stamp = current
        return parsed
    }
}
