/*
 * Checks path, bearer key, JSON body, model and messages in that order, answering the first
 * failure with an error body; a request that passes gets either a read_file tool call or the text
 * from reply(), whole or as SSE.
 */
package standin

import fi.iki.elonen.NanoHTTPD
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlin.math.abs

/**
 * Stand-in for an OpenAI-compatible chat API: POST …/v1/chat/completions on loopback. Its replies
 * are computed from the messages it gets (the persona named in the system message, what the user
 * wrote, an attached image, a file read through the read_file tool), cut to max_tokens characters,
 * streamed as SSE when asked. Only [MODEL] exists; with an [apiKey] the Authorization header must
 * carry it. Errors come as {"error":{"message":…}}.
 */
class ChatStandIn(port: Int = 0, private val apiKey: String = "") : NanoHTTPD("127.0.0.1", port) {
    companion object {
        const val MODEL = "standin-chat"
    }

    val baseUrl get() = "http://127.0.0.1:$listeningPort/v1"
    private var toolCalls = 0

    override fun serve(session: IHTTPSession): Response {
        if (session.method != Method.POST || !session.uri.endsWith("/chat/completions")) return error(Response.Status.NOT_FOUND, "Unknown path ${session.uri}")
        if (apiKey.isNotEmpty() && session.headers["authorization"] != "Bearer $apiKey") return error(Response.Status.UNAUTHORIZED, "Incorrect API key provided")
        // JSON is UTF-8 whatever the Content-Type says.
        val body = String(session.inputStream.readNBytes(session.headers["content-length"]?.toIntOrNull() ?: 0), Charsets.UTF_8)
        val req = runCatching { Json.parseToJsonElement(body).jsonObject }
            .getOrElse { return error(Response.Status.BAD_REQUEST, "Request body is not JSON") }
        val model = req["model"]?.jsonPrimitive?.contentOrNull
        if (model != MODEL) return error(Response.Status.NOT_FOUND, "The model `$model` does not exist")
        val messages = (req["messages"] as? JsonArray)?.map { it.jsonObject }
        if (messages.isNullOrEmpty()) return error(Response.Status.BAD_REQUEST, "messages must be a non-empty array")
        val offersReadFile = (req["tools"] as? JsonArray).orEmpty().any {
            it.jsonObject["function"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull == "read_file"
        }
        val path = Regex("/[^\\s，。）)]+").find(text(messages.last { it.role == "user" }))?.value
        // Unlike a real model, which chooses for itself, this always asks for read_file when that
        // tool is offered, the last message is the user's, it holds a /path and it lacks 无需调用工具.
        if (offersReadFile && messages.last().role == "user" && path != null && "无需调用工具" !in text(messages.last())) return readFileCall(path)

        val maxTokens = req["max_tokens"]?.jsonPrimitive?.intOrNull ?: Int.MAX_VALUE
        // max_tokens caps characters here, not tokens as in the OpenAI API.
        val reply = reply(messages).take(maxTokens)
        return if (req["stream"]?.jsonPrimitive?.contentOrNull == "true") stream(reply) else json(buildJsonObject {
            putJsonArray("choices") { add(buildJsonObject { putJsonObject("message") { put("role", "assistant"); put("content", reply) } }) }
        })
    }

    /** The reply to the last message, from what the messages say. */
    private fun reply(messages: List<JsonObject>): String {
        val system = messages.filter { it.role == "system" }.joinToString("\n") { text(it) }
        val last = messages.last()
        val user = messages.last { it.role == "user" }
        val said = text(user)
        val persona = Regex("「([^」]+)」").find(system)?.groupValues?.get(1) ?: "助手"
        return when {
            last.role == "tool" -> "我读完了文件，开头写着：「${text(last).take(40)}」"
            "歌名-歌手" in system && "点歌" in said -> {
                val songs = catalogue.filter { !it.vip || "排除 VIP" !in system }
                songs[abs(said.hashCode()) % songs.size].let { "${it.name}-${it.artist}" }
            }
            "为会话起" in system -> said.substringAfter("：").take(8)
            "关键词" in system -> "${persona}的日常, ${persona}的风景"
            image(user) != null -> "我看到了你发的图片（${image(user)}），$said"
            else -> "${persona}：你说「${said.take(30)}」，我在听。"
        }
    }

    private fun readFileCall(path: String) = json(buildJsonObject {
        putJsonArray("choices") {
            add(buildJsonObject {
                putJsonObject("message") {
                    put("role", "assistant")
                    put("content", "")
                    putJsonArray("tool_calls") {
                        add(buildJsonObject {
                            put("id", "call_${++toolCalls}")
                            put("type", "function")
                            putJsonObject("function") {
                                put("name", "read_file")
                                put("arguments", buildJsonObject { put("path", path) }.toString())
                            }
                        })
                    }
                }
            })
        }
    })

    private fun stream(reply: String): Response {
        val body = StringBuilder()
        // Unlike the OpenAI stream, these events carry only content deltas, with no id, role or
        // finish_reason.
        reply.chunked(4).forEach { piece ->
            val chunk = buildJsonObject { putJsonArray("choices") { add(buildJsonObject { putJsonObject("delta") { put("content", piece) } }) } }
            body.append("data: ").append(chunk).append("\n\n")
        }
        body.append("data: [DONE]\n\n")
        return newFixedLengthResponse(Response.Status.OK, "text/event-stream; charset=utf-8", body.toString())
    }

    private val JsonObject.role get() = this["role"]?.jsonPrimitive?.contentOrNull

    /** The text of a message, whether its content is a string or the vision form's parts. */
    private fun text(m: JsonObject): String = when (val c = m["content"]) {
        is JsonPrimitive -> c.contentOrNull.orEmpty()
        is JsonArray -> c.mapNotNull { part -> part.jsonObject["text"]?.jsonPrimitive?.contentOrNull }.joinToString(" ")
        else -> ""
    }

    /** "<mime>, <n> 字节" of the image a vision message carries as a data URL, or null. */
    private fun image(m: JsonObject): String? {
        val url = (m["content"] as? JsonArray)?.firstNotNullOfOrNull { part ->
            part.jsonObject["image_url"]?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull
        } ?: return null
        val mime = url.substringAfter("data:").substringBefore(";")
        val bytes = runCatching { java.util.Base64.getDecoder().decode(url.substringAfter("base64,")).size }.getOrDefault(0)
        return "$mime，$bytes 字节"
    }

    private fun json(body: JsonElement) = newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", body.toString())

    private fun error(status: Response.Status, message: String) = newFixedLengthResponse(
        status, "application/json; charset=utf-8",
        buildJsonObject { putJsonObject("error") { put("message", message) } }.toString(),
    )
}
