/*
 * Calls MusicServer over real HTTP on loopback, after launchApp has started it. The routes covered
 * are HTML pages with the API config injected, search, resolve and audio proxying for two music
 * sources, image search with a fallback, chat forwarding, port fallback and the characters page.
 * MusicServer is a singleton whose configProvider, characterName and sitesBase are shared by every
 * test. For that reason @Before resets the first two, and launchApp resets sitesBase. The helpers
 * at the bottom build GET or JSON POST calls against MusicServer.port.
 */
package com.talmerix

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import com.talmerix.data.ApiConfig
import com.talmerix.ui.screens.CharactersWebView
import com.talmerix.ui.screens.ChatBridge
import fi.iki.elonen.NanoHTTPD
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ChatStandIn

/** MusicServer's routes, as MainActivity starts it, over HTTP; the sites and the chat API are the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MusicServerTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = launchApp()
        MusicServer.configProvider = { StandIns.api }
        MusicServer.characterName = "小璃"
    }

    @Test
    fun pagesGetTheConfigInjected() {
        // Each page carries the config as a script assignment `var LQ_API = {...};</script>`; the
        // JSON between those markers is cut out and parsed.
        for (page in listOf("/", "/index.html", "/together.html")) call(page).use {
            assertEquals("text/html; charset=utf-8", it.header("Content-Type"))
            val api = JSONObject(it.body!!.string().substringAfter("var LQ_API = ").substringBefore(";</script>"))
            assertEquals(StandIns.chat.baseUrl, api.getString("url"))
            assertEquals(ChatStandIn.MODEL, api.getString("model"))
            // StandIns.api has an empty apiKey, and the injected object has no key field.
            assertFalse(api.has("key"))
        }
        call("/characters.html").use { assertTrue(it.body!!.string().contains("CharacterBridge.openChat")) }
        call("/glasskit.js").use {
            assertEquals("application/javascript; charset=utf-8", it.header("Content-Type"))
            assertTrue(it.body!!.string().contains("function getJSON"))
        }
        assertEquals(404, call("/missing").use { it.code })
        assertEquals("小璃", json("/api/config").getString("characterName"))
        assertTrue(json("/api/config").getBoolean("configured"))
        // A config with only baseUrl set reports configured=false.
        MusicServer.configProvider = { ApiConfig(baseUrl = StandIns.chat.baseUrl) }
        assertFalse(json("/api/config").getBoolean("configured"))
    }

    @Test
    fun searchResolveAndAudioOnBothSources() {
        val kugou = json("/api/search?source=kugou&q=" + enc("林夏")).getJSONArray("list")
        assertEquals(listOf("晴空", "海风"), names(kugou))
        // Kugou's second result is the VIP one, and the resolve checks below rely on this.
        assertEquals(listOf(false, true), List(2) { kugou.getJSONObject(it).optBoolean("isVip") })
        val netease = json("/api/search?source=netease&q=" + enc("周默")).getJSONArray("list")
        assertEquals(listOf("星河", "月光"), names(netease))
        // An empty q is refused with an error before any search is made.
        assertEquals("关键词为空", json("/api/search?q=").getString("error"))

        // A search result's id is passed back as the resolve token.
        val free = json("/api/resolve?source=kugou&album_id=0&token=" + kugou.getJSONObject(0).getString("id")).getString("url")
        assertEquals("无法获取播放地址（可能为 VIP/付费或需登录）", json("/api/resolve?source=kugou&token=" + kugou.getJSONObject(1).getString("id")).getString("error"))
        val outer = json("/api/resolve?source=netease&token=" + netease.getJSONObject(0).getString("id")).getString("url")
        // The audio proxy takes the target URL, a Referer and a User-Agent as query parameters;
        // the WAV header's "RIFF" shows the bytes came through.
        for (url in listOf(free, outer)) call("/api/audio?url=" + enc(url) + "&ref=" + enc("https://www.kugou.com/") + "&ua=UA").use {
            assertEquals("audio/wav", it.header("Content-Type"))
            assertEquals("RIFF", String(it.body!!.bytes(), 0, 4))
        }
        // NetEase's VIP song has no free audio: the proxy passes its 404 on
        val vip = json("/api/resolve?source=netease&token=" + netease.getJSONObject(1).getString("id")).getString("url")
        assertEquals(404, call("/api/audio?url=" + enc(vip)).use { it.code })
    }

    @Test
    fun imagesFromDuckDuckGoElseLoremflickr() {
        val ddg = json("/api/images?q=" + enc("小猫") + "&n=2").getJSONArray("list")
        assertEquals(2, ddg.length())
        assertTrue(ddg.getJSONObject(1).getString("url").startsWith(StandIns.sites.baseUrl + "/duckduckgo.com/img/"))
        MusicServer.sitesBase = StandIns.sites.baseUrl + "/down" // DuckDuckGo answers 404 there
        val lf = json("/api/images?q=cat&n=2").getJSONArray("list")
        // On the fallback each of the n URLs is a loremflickr address for the query, with lock set
        // to the result's index (0, 1).
        assertEquals(List(2) { "${StandIns.sites.baseUrl}/down/loremflickr.com/800/800/cat?lock=$it" }, List(2) { lf.getJSONObject(it).getString("url") })
    }

    @Test
    fun chatGoesToTheConfiguredApi() {
        val body = """{"messages":[{"role":"system","content":"你是「小璃」"},{"role":"user","content":"一起听歌吧"}],"maxTokens":8}"""
        // maxTokens 8 ends the reply after "一起", which shows the limit is forwarded to the API.
        assertEquals("小璃：你说「一起", json("/api/chat", body).getString("reply"))
        MusicServer.configProvider = { StandIns.api.copy(model = "gone") }
        // The API's own error message is passed back in the error field.
        assertEquals("The model `gone` does not exist", json("/api/chat", body).getString("error"))
        MusicServer.configProvider = { null }
        // A null config is answered with a local error, without any call to the API.
        assertTrue(json("/api/chat", body).getString("error").startsWith("尚未配置 AI 服务"))
    }

    @Test
    fun aBusyPortMovesToTheNext() {
        // Reaches MusicServer's private running NanoHTTPD, so the test can stop it and clear the
        // field; ensureStarted then starts a new server.
        val field = MusicServer::class.java.getDeclaredField("server").apply { isAccessible = true }
        fun stop() = (field.get(MusicServer) as NanoHTTPD).stop().also { field.set(MusicServer, null) }
        stop()
        val loopback = InetAddress.getByName("127.0.0.1")
        // Takes the first port from MusicServer.PORT upward that a loopback ServerSocket can bind,
        // and holds it for the duration of the block.
        val held = generateSequence(MusicServer.PORT) { it + 1 }.firstNotNullOf { runCatching { ServerSocket(it, 1, loopback) }.getOrNull() }
        held.use {
            MusicServer.ensureStarted(RuntimeEnvironment.getApplication())
            // With that port taken, the server bound a higher one, and requests below still reach
            // it through MusicServer.port.
            assertTrue(MusicServer.port > held.localPort)
            assertEquals("小璃", json("/api/config").getString("characterName"))
        }
        stop() // back on the first free port, for the tests after this one
        MusicServer.ensureStarted(RuntimeEnvironment.getApplication())
    }

    @Test
    fun charactersPageListsTheJsonAndOpensAChat() {
        // The caller's JSON, in the form CharactersWebView documents
        val chars = buildJsonObject { put("list", Json.encodeToJsonElement(storedState().characters)) }.toString()
        val opened = mutableListOf<String>()
        // Supplies the activity as LocalContext, so the WebView that CharactersWebView creates is
        // added to the activity's content, where webViews() finds it.
        onScene({ CompositionLocalProvider(LocalContext provides activity) { CharactersWebView(chars, { opened += it }) } }) { render ->
            render()
            val web = shadowOf(activity.webViews().single())
            assertEquals("http://127.0.0.1:${MusicServer.port}/characters.html", web.lastLoadedUrl)
            // The /api/characters route lists the same three characters as the JSON passed in.
            assertEquals(listOf("小璃", "阿澈", "Luna"), names(json("/api/characters").getJSONArray("list")))
            (web.getJavascriptInterface("CharacterBridge") as ChatBridge).openChat("chat/c2")
            assertEquals(listOf("chat/c2"), opened)
        }
    }

    private val http = OkHttpClient()
    /**
     * A body turns the request into a JSON POST; the caller must close the response, which every
     * use here does with use.
     */
    private fun call(path: String, post: String? = null) = http.newCall(
        Request.Builder().url("http://127.0.0.1:${MusicServer.port}$path")
            .apply { if (post != null) post(post.toRequestBody("application/json".toMediaType())) }.build(),
    ).execute()
    /**
     * Reads and closes the response, then parses the body as a JSON object.
     */
    private fun json(path: String, post: String? = null) = call(path, post).use { JSONObject(it.body!!.string()) }
    /**
     * Form-encodes in UTF-8, so the Chinese queries and the full URLs pass as single parameters.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun names(a: JSONArray) = List(a.length()) { a.getJSONObject(it).getString("name") }
}
