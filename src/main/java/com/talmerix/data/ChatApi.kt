/*
 * Sends chat-completion requests to an OpenAI-style HTTP endpoint and returns results wrapped in
 * Result, so network, HTTP and parse errors become failures instead of exceptions. Every public
 * call builds a JSON body, posts it through one shared OkHttp client with the URL from endpoint()
 * and headers from buildRequest(), and reads errors the same way: it prefers the server's
 * error.message and falls back to "HTTP <code>". streamChat passes text pieces to a callback as
 * they arrive, while chatOnce and testConnection read a single reply. chatWithTools loops with the
 * server, running read_file calls against a folder.
 */
package com.talmerix.data

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object ChatApi {
    /**
     * ignoreUnknownKeys lets ChatResponse decode full server replies while declaring only choices
     * and error; without it, any extra field would make decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * One client is shared by every call. The 120-second read timeout limits the wait between
     * reads, so a slow stream survives as long as chunks keep arriving.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    private fun endpoint(baseUrl: String): String {
        var b = baseUrl.trim().trimEnd('/')
        if (b.isBlank()) b = "https://api.openai.com/v1"
        if (!b.endsWith("/v1")) b += "/v1"
        return "$b/chat/completions"
    }

    private fun buildRequest(config: ApiConfig, bodyJson: String): Request {
        val b = Request.Builder()
            .url(endpoint(config.baseUrl))
            .addHeader("Content-Type", "application/json")
        // A blank key sends no Authorization header at all, instead of an empty bearer token.
        if (config.apiKey.isNotBlank()) b.addHeader("Authorization", "Bearer ${config.apiKey}")
        return b.post(bodyJson.toRequestBody("application/json".toMediaType())).build()
    }

    /** 构造 messages 数组（含视觉消息的多模态 content）。 */
    private fun messagesJson(messages: List<ChatMessage>) = buildJsonArray {
        messages.forEach { m ->
            addJsonObject {
                put("role", m.role)
                // A message whose imageDataUrl is null or blank keeps plain string content.
                // Otherwise content becomes an array with the text part first and the image_url
                // part second.
                if (m.imageDataUrl.isNullOrBlank()) {
                    put("content", m.content)
                } else {
                    putJsonArray("content") {
                        addJsonObject { put("type", "text"); put("text", m.content) }
                        addJsonObject {
                            put("type", "image_url")
                            putJsonObject("image_url") { put("url", m.imageDataUrl) }
                        }
                    }
                }
            }
        }
    }

    private fun buildBody(config: ApiConfig, messages: List<ChatMessage>, stream: Boolean, maxTokens: Int? = null): String =
        buildJsonObject {
            put("model", config.model)
            put("messages", messagesJson(messages))
            put("stream", stream)
            // max_tokens is written only when given. streamChat passes none, so its requests carry
            // no limit.
            if (maxTokens != null) put("max_tokens", maxTokens)
        }.toString()

    /**
     * 流式对话（SSE）。逐段回调 [onDelta]，完成后正常返回，失败返回 failure。
     */
    suspend fun streamChat(
        config: ApiConfig,
        messages: List<ChatMessage>,
        onDelta: (String) -> Unit
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = buildBody(config, messages, stream = true)
            // execute() blocks, which is why every public method switches to Dispatchers.IO first.
            // use closes the response on every path.
            client.newCall(buildRequest(config, body)).execute().use { resp ->
                if (!resp.isSuccessful) {
                    val err = resp.body?.string().orEmpty()
                    // If the error body is not JSON or has no error.message, the exception text
                    // falls back to the status, such as "HTTP 401".
                    val msg = runCatching { json.decodeFromString<ChatResponse>(err).error?.message }.getOrNull()
                    throw IllegalStateException(msg ?: "HTTP ${resp.code}")
                }
                (resp.body?.source() ?: throw IllegalStateException("响应为空")).use { source ->
                    while (true) {
                        // A null line means the stream ended, so the loop also stops cleanly when
                        // the server closes without sending [DONE].
                        val line = source.readUtf8Line() ?: break
                        // Lines without a "data:" prefix are still tried as JSON. SSE event or
                        // comment lines fail to decode and are dropped by the runCatching below.
                        val payload = if (line.startsWith("data:")) line.removePrefix("data:").trim() else line.trim()
                        if (payload.isEmpty()) continue
                        if (payload == "[DONE]") break
                        // A malformed chunk yields null and is skipped, so one bad line does not
                        // fail the whole stream.
                        val delta = runCatching {
                            json.decodeFromString<ChatResponse>(payload).choices?.firstOrNull()?.delta?.content
                        }.getOrNull()
                        // onDelta runs on the IO dispatcher thread, so callers that touch UI state
                        // must switch threads themselves.
                        if (!delta.isNullOrEmpty()) onDelta(delta)
                    }
                }
            }
        }
    }

    /** 非流式一次性请求。 */
    suspend fun chatOnce(
        config: ApiConfig,
        messages: List<ChatMessage>,
        maxTokens: Int = 120,
        timeoutSec: Long = 120,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = buildBody(config, messages, stream = false, maxTokens = maxTokens)
            // The call timeout covers the whole request, from connect to the last byte, and is
            // added on top of the client's connect and read timeouts.
            client.newCall(buildRequest(config, body)).apply { timeout().timeout(timeoutSec, TimeUnit.SECONDS) }.execute().use { resp ->
                if (!resp.isSuccessful) {
                    val err = resp.body?.string().orEmpty()
                    val msg = runCatching { json.decodeFromString<ChatResponse>(err).error?.message }.getOrNull()
                    throw IllegalStateException(msg ?: "HTTP ${resp.code}")
                }
                // Unlike testConnection, a reply that cannot be decoded throws here and becomes a
                // failure.
                val parsed = json.decodeFromString<ChatResponse>(resp.body?.string().orEmpty())
                parsed.choices?.firstOrNull()?.message?.content
                    ?: throw IllegalStateException("模型未返回内容")
            }
        }
    }

    /**
     * 带本地文件读取工具的对话。模型可通过 function calling 调用 read_file 读取用户发过来的
     * 本地文件（txt/md/json 等文本直接读；pdf/二进制返回文件信息）。最多 5 轮工具调用，
     * 返回最终文字回复。messages 用 JSONArray 维护，以便追加 assistant(tool_calls) / tool 消息。
     */
    suspend fun chatWithTools(
        config: ApiConfig,
        messages: List<ChatMessage>,
        folder: File?,
        maxTokens: Int = 300
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // The kotlinx array is round-tripped through a string into an org.json array, so later
            // rounds can append assistant and tool messages to it in place.
            val jMessages = JSONArray(messagesJson(messages).toString())
            val tools = JSONArray().put(
                JSONObject().put("type", "function").put(
                    "function",
                    JSONObject()
                        .put("name", "read_file")
                        .put("description", "读取用户发送的本地文件内容，路径由用户消息给出。支持 txt/md/json/csv/log/代码等文本文件；若为 pdf 或二进制则返回文件信息。")
                        .put("parameters", JSONObject().put("type", "object").put(
                            "properties",
                            JSONObject().put("path", JSONObject().put("type", "string").put("description", "文件的绝对路径"))
                        ).put("required", JSONArray().put("path")))
                )
            )
            // Each round resends the whole growing conversation. A reply without tool_calls
            // returns early from runCatching, and only five rounds of tool calls in a row reach
            // the throw below.
            repeat(5) {
                val bodyJson = JSONObject()
                    .put("model", config.model)
                    .put("messages", jMessages)
                    .put("stream", false)
                    .put("max_tokens", maxTokens)
                    .put("tools", tools)
                    .toString()
                val resp = client.newCall(buildRequest(config, bodyJson)).execute().use { r ->
                    if (!r.isSuccessful) {
                        val err = r.body?.string().orEmpty()
                        throw IllegalStateException(runCatching { json.decodeFromString<ChatResponse>(err).error?.message }.getOrNull() ?: "HTTP ${r.code}")
                    }
                    r.body?.string().orEmpty()
                }
                // A reply missing choices or message makes these getters throw, which turns the
                // call into a failure.
                val msg = JSONObject(resp).getJSONArray("choices").getJSONObject(0).getJSONObject("message")
                val content = msg.optString("content", "")
                val toolCalls = msg.optJSONArray("tool_calls")
                if (toolCalls == null || toolCalls.length() == 0) return@runCatching content
                // 回写 assistant(tool_calls)
                jMessages.put(
                    JSONObject().put("role", "assistant").put("content", content).put(
                        "tool_calls",
                        JSONArray().apply {
                            // Each tool call is echoed back with only its id, type, name and
                            // arguments. The tool messages added next refer to these same ids
                            // through tool_call_id.
                            for (i in 0 until toolCalls.length()) {
                                val tc = toolCalls.getJSONObject(i)
                                put(
                                    JSONObject().put("id", tc.getString("id")).put("type", "function").put(
                                        "function",
                                        JSONObject().put("name", tc.getJSONObject("function").getString("name"))
                                            .put("arguments", tc.getJSONObject("function").getString("arguments"))
                                    )
                                )
                            }
                        }
                    )
                )
                // 执行工具并追加 tool 消息
                for (i in 0 until toolCalls.length()) {
                    val tc = toolCalls.getJSONObject(i)
                    val callId = tc.getString("id")
                    val fn = tc.getJSONObject("function")
                    val resultText = if (fn.has("arguments")) {
                        // Arguments that are not valid JSON give a null args and so an empty path,
                        // which is reported back to the model as a missing path.
                        val args = runCatching { JSONObject(fn.getString("arguments")) }.getOrNull()
                        val path = args?.optString("path", "") ?: ""
                        // Only files inside [folder], where the app keeps what the user sent, are read.
                        val inFolder = folder != null && runCatching { File(path).canonicalFile.startsWith(folder.canonicalFile) }.getOrDefault(false)
                        // Checks run in order: blank path, then outside the folder, then read.
                        // Read errors become text sent to the model rather than a failure of the
                        // whole call.
                        if (path.isBlank()) "缺少 path 参数" else if (!inFolder) "只能读取用户发送的文件：$path" else runCatching { readLocalFile(path) }.getOrElse { "读取失败：${it.message}" }
                    } else "（无参数）"
                    jMessages.put(
                        JSONObject().put("role", "tool").put("tool_call_id", callId).put("content", resultText)
                    )
                }
            }
            throw IllegalStateException("工具调用轮次过多（超过 5 轮）")
        }
    }

    /** 读取本地文件文本内容（截断防爆）。 */
    private fun readLocalFile(path: String): String {
        val f = File(path)
        if (!f.exists()) return "文件不存在：$path"
        // The extension is lowercased, so "REPORT.PDF" matches the binary list just like
        // "report.pdf".
        val ext = f.extension.lowercase()
        // 二进制/复杂格式：返回文件信息
        if (ext in setOf("pdf", "doc", "docx", "xls", "xlsx", "zip", "apk", "mp3", "mp4")) {
            return "文件：${f.name}，${f.length()} 字节。这是二进制/富格式文件，无法直接读取文本，请基于文件名与用户说明回应。"
        }
        // The limits count characters after decoding, not bytes. A 1,000,000-byte text file is
        // read in full and then cut to its first 30,000 characters. A 500,000-byte file is cut to
        // 200,000 characters.
        if (f.length() > 800_000) {
            return "文件较大（${f.length()} 字节），仅显示开头：\n" + f.readText(Charsets.UTF_8).take(30_000)
        }
        return f.readText(Charsets.UTF_8).take(200_000)
    }

    /** 测试 API 连通性（发一条极短消息）。 */
    suspend fun testConnection(config: ApiConfig): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // The one-word prompt and 8-token limit keep the test request small.
            val body = buildBody(
                config,
                listOf(ChatMessage(role = "user", content = "ping")),
                stream = false,
                maxTokens = 8
            )
            client.newCall(buildRequest(config, body)).execute().use { resp ->
                if (!resp.isSuccessful) {
                    val err = resp.body?.string().orEmpty()
                    val msg = runCatching { json.decodeFromString<ChatResponse>(err).error?.message }.getOrNull()
                    throw IllegalStateException(msg ?: "HTTP ${resp.code}")
                }
                val text = resp.body?.string().orEmpty()
                // If the reply cannot be parsed, the test still counts as success. Only the
                // model's reply, trimmed and limited to 60 characters, is left out of the message.
                val reply = runCatching {
                    json.decodeFromString<ChatResponse>(text).choices?.firstOrNull()?.message?.content
                }.getOrNull()
                "连接成功" + (reply?.let { "，模型回复：${it.trim().take(60)}" } ?: "")
            }
        }
    }
}

/**
 * Both fields default to null, so a body missing either still decodes.
 */
@Serializable
private data class ChatResponse(
    val choices: List<Choice>? = null,
    val error: ApiError? = null,
)

/**
 * Visible only in this file; message is null when absent.
 */
@Serializable
private data class ApiError(
    val message: String? = null
)
