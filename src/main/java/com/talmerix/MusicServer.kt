/*
 * Runs a small HTTP server on the loopback address that serves bundled pages and JSON endpoints,
 * and forwards requests to music, image and chat services. ensureStarted binds NanoHTTPD to the
 * first free port from 8080 to 8090, and every request then passes through route, which dispatches
 * on the URI to helpers that return JSON text or proxied bytes. The host app supplies
 * configProvider, charactersProvider and characterName, and these are read on each request, so
 * changes apply without a restart. Music and image calls share httpClient, whose cookie jar keeps
 * cookies per host, and primeNetease fills that jar for NetEase before its songs are resolved or
 * proxied. Chat calls use a separate client with longer timeouts.
 */
package com.talmerix

import android.content.Context
import com.talmerix.data.ApiConfig
import fi.iki.elonen.NanoHTTPD
import com.talmerix.data.MusicApi
import java.io.ByteArrayInputStream
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地 Web 服务：在 127.0.0.1 上提供页面、音乐搜索/解析/音频代理、图片搜索与 AI 对话接口。
 */
object MusicServer {
    /**
     * First port tried; ensureStarted tries it and the ten ports after it.
     */
    const val PORT = 8080
    /**
     * Stays null until a start succeeds, so if all eleven ports fail, port still reports 8080.
     */
    private var server: NanoHTTPD? = null

    /** 实际监听的端口：8080 被占用时顺延到下一个 */
    val port: Int get() = server?.listeningPort ?: PORT

    /**
     * A null provider or a null result counts as unconfigured both in /api/config and in chat().
     */
    @Volatile var configProvider: (() -> ApiConfig?)? = null
    /**
     * Its string is sent as the JSON body unchanged; when there is no provider, an empty list
     * object is sent.
     */
    @Volatile var charactersProvider: (() -> String)? = null
    /**
     * Reported to the page only through /api/config.
     */
    @Volatile var characterName: String = "灵伴"

    /**
     * Where the music and image sites (Kugou, NetEase, DuckDuckGo, loremflickr) are reached: empty
     * for their own hosts, else a base URL that serves each of them under /<host>/. It comes from
     * the system property talmerix.sites.
     */
    @Volatile var sitesBase: String = System.getProperty("talmerix.sites").orEmpty()

    /** [url] on one of those sites, moved under [sitesBase] when that is set. */
    fun site(url: String): String =
        if (sitesBase.isBlank()) url else sitesBase.trimEnd('/') + "/" + url.substringAfter("://")

    /**
     * Keyed by host name alone, so cookies are returned for any path on that host.
     */
    private val cookies = ConcurrentHashMap<String, List<Cookie>>()

    /** 音乐/图片站点请求；保存 Cookie（网易云需先取得 Cookie） */
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                // Merges cookies by name: stored [a=1, b=2] plus a response setting [b=3] gives
                // [a=1, b=3].
                MusicServer.cookies[url.host] = MusicServer.cookies[url.host].orEmpty().filter { old -> cookies.none { it.name == old.name } } + cookies
            }
            override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies[url.host].orEmpty()
        })
        .build()

    /** AI 对话代理，模型回复可能较慢 */
    internal val chatClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Set only after a successful home-page fetch, so a failed attempt is retried on the next
     * call.
     */
    @Volatile private var neteasePrimed = false

    /**
     * Synchronized so that two concurrent first calls cannot both bind a server.
     */
    @Synchronized
    fun ensureStarted(ctx: Context) {
        if (server != null) return
        // The server closure captures the application context, not the passed ctx.
        val app = ctx.applicationContext
        // 8080..8090 inclusive: eleven attempts.
        for (port in PORT..(PORT + 10)) {
            try {
                val s = object : NanoHTTPD("127.0.0.1", port) {
                    // Any exception from route becomes a 200 response with an error field, so the
                    // page always receives JSON, never an HTTP error status.
                    override fun serve(session: IHTTPSession): Response = try {
                        route(session)
                    } catch (e: Exception) {
                        serveJson(JSONObject().put("error", e.message ?: "服务器异常").toString())
                    }

                    // Exact page paths are checked first, then /api prefixes; a path that matches
                    // nothing gets a plain-text 404.
                    private fun route(session: IHTTPSession): Response = when {
                        session.uri == "/" || session.uri == "/index.html" || session.uri == "/together.html" -> {
                            val cfg = configProvider?.invoke()
                            // 把 API 配置注入页面
                            val page = app.assets.open("together.html").bufferedReader().use { it.readText() }
                            // Only url and model are injected into the page; the API key stays on
                            // this side and is used only by chat().
                            val injected = page.replace("__LQ_API_JSON__", JSONObject()
                                .put("url", cfg?.baseUrl ?: "")
                                .put("model", cfg?.model ?: "")
                                .toString())
                            NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8", injected)
                        }
                        session.uri == "/characters.html" -> serveAsset(app, "characters.html", "text/html; charset=utf-8")
                        session.uri == "/api/characters" -> serveJson(charactersProvider?.invoke() ?: "{\"list\":[]}")
                        session.uri == "/glasskit.js" -> serveAsset(app, "glasskit.js", "application/javascript; charset=utf-8")
                        session.uri == "/api/config" -> {
                            val cfg = configProvider?.invoke()
                            // configured uses the same test that chat() applies before calling the
                            // model.
                            serveJson(JSONObject()
                                .put("characterName", characterName)
                                .put("model", cfg?.model ?: "")
                                .put("configured", cfg != null && cfg.baseUrl.isNotBlank() && cfg.model.isNotBlank())
                                .toString())
                        }
                        session.uri.startsWith("/api/search") -> {
                            val q = session.parms?.get("q") ?: ""
                            val source = session.parms?.get("source") ?: "kugou"
                            // A missing or non-numeric limit falls back to 30 and is passed
                            // unchanged to MusicApi.
                            val limit = (session.parms?.get("limit")?.toIntOrNull() ?: 30)
                            // A blank query is answered with an error field instead of a search.
                            if (q.isBlank()) serveJson(JSONObject().put("error", "关键词为空").toString())
                            else serveJson(JSONObject().put("list", if (source == "netease") searchNetease(q, limit) else searchKugou(q, limit)).toString())
                        }
                        session.uri.startsWith("/api/resolve") -> {
                            val token = session.parms?.get("token") ?: ""
                            val source = session.parms?.get("source") ?: "kugou"
                            // Kugou needs an album id; "0" is sent when none is given.
                            val albumId = session.parms?.get("album_id") ?: "0"
                            val obj = JSONObject()
                            try {
                                if (source == "netease") {
                                    primeNetease()
                                    // No lookup is made for NetEase: token 123 becomes
                                    // .../outer/url?id=123.mp3, which is then moved under
                                    // sitesBase if that is set.
                                    obj.put("url", site("https://music.163.com/song/media/outer/url?id=" + java.net.URLEncoder.encode(token, "UTF-8") + ".mp3"))
                                } else {
                                    // For Kugou, the token is the song hash; a null or blank link
                                    // means no playable URL was returned.
                                    val url = kugouUrl(token, albumId)
                                    if (url.isNullOrBlank()) obj.put("error", "无法获取播放地址（可能为 VIP/付费或需登录）")
                                    else obj.put("url", url)
                                }
                            } catch (e: Exception) { obj.put("error", e.message ?: "解析播放地址失败") }
                            serveJson(obj.toString())
                        }
                        session.uri.startsWith("/api/audio") -> {
                            val url = session.parms?.get("url") ?: ""
                            val ref = session.parms?.get("ref") ?: ""
                            val ua = session.parms?.get("ua") ?: "Mozilla/5.0"
                            if (url.isBlank()) serveJson(JSONObject().put("error", "缺少 url").toString())
                            else {
                                // A resolved NetEase URL still contains music.163.com even under
                                // sitesBase, so its cookie is primed here before streaming.
                                if (url.contains("music.163.com")) primeNetease()
                                audioProxy(url, ref, ua)
                            }
                        }
                        session.uri.startsWith("/api/images") -> {
                            val q = session.parms?.get("q") ?: ""
                            // Defaults to 4 images when n is missing or not a number.
                            val n = (session.parms?.get("n")?.toIntOrNull() ?: 4)
                            if (q.isBlank()) serveJson(JSONObject().put("error", "关键词为空").toString())
                            else serveJson(JSONObject().put("list", imageSearch(q, n)).toString())
                        }
                        session.uri.startsWith("/api/chat") -> {
                            val files = HashMap<String, String>()
                            // Parse failures are ignored; NanoHTTPD puts a raw POST body under
                            // postData, and if it is absent, chat("") fails to parse and answers
                            // with an error field.
                            runCatching { session.parseBody(files) }
                            val body = files["postData"] ?: ""
                            serveJson(chat(body))
                        }
                        else -> NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain; charset=utf-8", "404")
                    }

                    // Reads the whole asset into memory so the response can carry its exact
                    // length.
                    private fun serveAsset(app: Context, name: String, mime: String): Response {
                        val bytes = app.assets.open(name).use { it.readBytes() }
                        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mime, ByteArrayInputStream(bytes), bytes.size.toLong())
                    }

                    private fun serveJson(s: String): Response =
                        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", s)
                }
                // start throws when the port is taken; the catch below swallows that and the loop
                // moves to the next port.
                s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
                // Assigned only after start succeeds, which is what the null check at the top and
                // the port getter rely on.
                server = s
                return
            } catch (e: Exception) { /* 端口被占用则换下一个 */ }
        }
    }

    /** 酷狗搜索，结果为 MusicTrack 的 JSON 数组 */
    internal fun searchKugou(q: String, limit: Int): JSONArray =
        JSONArray(Json.encodeToString(MusicApi.searchKugou(q, limit).getOrThrow()))

    /** 网易云搜索，结果为 MusicTrack 的 JSON 数组 */
    internal fun searchNetease(q: String, limit: Int): JSONArray =
        JSONArray(Json.encodeToString(MusicApi.searchNetease(q, limit).getOrThrow()))

    /** 网易云接口要先访问一次首页取得 Cookie；成功一次后不再重复 */
    internal fun primeNetease() {
        if (neteasePrimed) return
        // Network errors are swallowed, leaving neteasePrimed false.
        runCatching {
            httpClient.newCall(Request.Builder().url(site("https://music.163.com/")).build()).execute().use { resp ->
                if (resp.isSuccessful) neteasePrimed = true
            }
        }
    }

    /** 酷狗播放直链；付费或需登录的歌曲没有直链，返回 null */
    internal fun kugouUrl(hash: String, albumId: String): String? {
        // Hash and album id are URL-encoded, so the caller's token cannot add query parameters.
        val url = site("https://wwwapi.kugou.com/yy/index.php?r=play/getdata&hash=" +
            URLEncoder.encode(hash, "UTF-8") + "&album_id=" + URLEncoder.encode(albumId, "UTF-8"))
        // The Kugou Referer is always sent with this request.
        httpClient.newCall(Request.Builder().url(url).header("Referer", "https://www.kugou.com/").build()).execute().use { resp ->
            val data = JSONObject(resp.body?.string() ?: "{}").optJSONObject("data") ?: return null
            // A missing data object or a blank play_url gives null; a non-JSON body throws, and
            // /api/resolve turns that into its error field.
            return data.optString("play_url", "").ifBlank { null }
        }
    }

    /** 以音乐站要求的 Referer / User-Agent 取音频，按原类型原样转发给页面 */
    internal fun audioProxy(url: String, referer: String, userAgent: String): NanoHTTPD.Response {
        // User-Agent is always set, and defaults to Mozilla/5.0 from the route; Referer is added
        // only when given.
        val req = Request.Builder().url(url).header("User-Agent", userAgent)
        if (referer.isNotBlank()) req.header("Referer", referer)
        val resp = httpClient.newCall(req.build()).execute()
        val body = resp.body ?: return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain", "empty")
        // The upstream code is mapped to the matching NanoHTTPD status, for example 404 to
        // NOT_FOUND; codes NanoHTTPD lacks become INTERNAL_ERROR.
        val status = NanoHTTPD.Response.Status.lookup(resp.code) ?: NanoHTTPD.Response.Status.INTERNAL_ERROR
        // The upstream byte stream is handed to NanoHTTPD for sending, with audio/mpeg assumed
        // when no Content-Type is returned.
        return NanoHTTPD.newFixedLengthResponse(status, resp.header("Content-Type") ?: "audio/mpeg", body.byteStream(), body.contentLength())
    }

    /** 搜索图片：优先 DuckDuckGo 图片，失败退回 loremflickr */
    internal fun imageSearch(q: String, n: Int): JSONArray {
        // Results are objects with url and title fields, shaped the same for both sources.
        val out = JSONArray()
        val kw = URLEncoder.encode(q, "UTF-8")

        // 1) DuckDuckGo 图片（vqd → i.js）
        try {
            httpClient.newCall(
                Request.Builder().url(site("https://duckduckgo.com/?q=$kw&iax=images&ia=images"))
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                    .build()
            ).execute().use { resp ->
                val html = resp.body?.string() ?: ""
                // The image JSON endpoint needs the vqd token from the search page; without it,
                // the second request is skipped and the fallback below runs.
                val vqd = Regex("vqd=['\"]([^'\"]+)['\"]").find(html)?.groupValues?.get(1)
                if (!vqd.isNullOrBlank()) {
                    httpClient.newCall(
                        Request.Builder().url(site("https://duckduckgo.com/i.js?l=us-en&o=json&q=$kw&vqd=$vqd"))
                            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                            .build()
                    ).execute().use { r2 ->
                        val results = JSONObject(r2.body?.string() ?: "").optJSONArray("results") ?: JSONArray()
                        for (i in 0 until results.length()) {
                            // Stops once n results are collected, even if more were returned.
                            if (out.length() >= n) break
                            val item = results.getJSONObject(i)
                            val src = item.optString("image", "")
                            // Only absolute http or https links are kept; a missing title falls
                            // back to the query.
                            if (src.isNotBlank() && (src.startsWith("http://") || src.startsWith("https://")))
                                out.put(JSONObject().put("url", src).put("title", item.optString("title", q)))
                        }
                    }
                }
            }
        } catch (e: Exception) { /* DDG 失败回退 */ }

        // 2) DDG 没拿到 → 用 loremflickr 按关键词出图
        if (out.length() == 0) {
            // The fallback yields exactly n entries, each with a different lock value so the URLs
            // differ; with n of zero or less, the array stays empty.
            for (i in 0 until n) {
                out.put(JSONObject()
                    .put("url", site("https://loremflickr.com/800/800/$kw?lock=$i"))
                    .put("title", q))
            }
        }
        return out
    }

    /** AI 对话：代理到用户配置的 OpenAI 兼容 API */
    internal fun chat(bodyStr: String): String = runCatching {
        // Invalid JSON throws here and is turned into an error field by getOrElse at the end.
        val req = JSONObject(bodyStr)
        val cfg = configProvider?.invoke()
        // Returns from chat itself, since runCatching is inline; the request body is parsed first,
        // so bad JSON is reported even when no config exists.
        if (cfg == null || cfg.baseUrl.isBlank() || cfg.model.isBlank()) {
            return JSONObject().put("error", "尚未配置 AI 服务：请在「设置 → AI 服务」填写 API URL 与模型名").toString()
        }
        val base = cfg.baseUrl.trim().trimEnd('/').ifEmpty { "https://api.openai.com/v1" }
            .let { if (it.endsWith("/v1")) it else "$it/v1" }
        val url = "$base/chat/completions"
        val payload = JSONObject().apply {
            put("model", cfg.model)
            // The page's messages array is forwarded unchanged; an empty array is sent when it is
            // missing.
            put("messages", req.optJSONArray("messages") ?: JSONArray())
            put("stream", false)
            // The page passes maxTokens in camelCase, defaulting to 120, and it is sent as
            // max_tokens.
            put("max_tokens", req.optInt("maxTokens", 120))
        }
        // A bearer token is added only for a non-blank key, so keyless local endpoints still work.
        val request = Request.Builder().url(url)
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .apply { if (cfg.apiKey.isNotBlank()) header("Authorization", "Bearer ${cfg.apiKey}") }
            .build()
        chatClient.newCall(request).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // For a non-2xx status, the error.message of an OpenAI-style body is used when
            // present, otherwise "HTTP 500" or whatever the code is.
            if (resp.code !in 200..299) {
                val msg = runCatching { JSONObject(text).optJSONObject("error")?.optString("message") }.getOrNull()
                return JSONObject().put("error", msg ?: "HTTP ${resp.code}").toString()
            }
            val json = JSONObject(text)
            val choices = json.optJSONArray("choices")
            // Only the first choice is read; a message without content gives an empty reply rather
            // than an error.
            val message = if (choices != null && choices.length() > 0) choices.getJSONObject(0).optJSONObject("message") else null
            if (message != null) JSONObject().put("reply", message.optString("content", "")).toString()
            else JSONObject().put("error", "模型未返回内容").toString()
        }
    }.getOrElse { JSONObject().put("error", it.message ?: "请求失败").toString() }
}
