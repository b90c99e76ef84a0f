/*
 * Tests the listen-together feature. The panel's WebView is checked for the page it loads, its
 * interception of music-host requests and its exit bridge. TogetherController is checked for user
 * and AI picks under the VIP rules, the fallback to NetEase, progress reports, user chat and
 * song-suggestion parsing, and PlayerController for its queue controls. webViews and onScene let a
 * test render Compose offscreen on the main thread and find the WebViews that AndroidView adds to
 * the activity. The private `sites` server serves the special cases and redirects everything else
 * to StandIns.sites. Work is posted to Robolectric's main looper, so `until` polls a condition
 * while idling that looper.
 */
package com.talmerix

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import com.talmerix.data.ApiConfig
import com.talmerix.data.MusicApi
import com.talmerix.data.MusicTrack
import com.talmerix.data.PlayerController
import com.talmerix.data.QueueTrack
import com.talmerix.data.TogetherController
import fi.iki.elonen.NanoHTTPD
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The WebViews the AndroidView stand-in added to this activity's content. */
internal fun Activity.webViews() =
    findViewById<ViewGroup>(android.R.id.content)!!.let { g -> List(g.childCount) { g.getChildAt(it) } }.filterIsInstance<WebView>()

/**
 * Shows [content] in Compose's offscreen scene on this, the main, thread (Compose's test host composes
 * on the AWT thread, where Android views cannot be made); [block] renders with a step a second on.
 */
internal fun onScene(content: @Composable () -> Unit, block: (render: () -> Unit) -> Unit) = onScene(content) { render, _ -> block(render) }

/** As above, with a tap at a point (dp) of the 412×915 scene. */
internal fun onScene(content: @Composable () -> Unit, block: (render: () -> Unit, tap: (Float, Float) -> Unit) -> Unit) {
    // Created on the calling thread; that is why the views made by AndroidView can be built here.
    val scene = ImageComposeScene(412, 915, content = content)
    // The scene clock starts at 0, and every render draws at the current time, then moves it
    // forward one second so animations advance.
    var nanos = 0L
    // Only the side effects of a render matter, so each image is closed at once.
    val render = { scene.render(nanos).close(); nanos += 1_000_000_000 }
    try {
        // A tap is a press and a release at the same point, followed by a render so the click's
        // effects are composed.
        block(render) { x, y ->
            scene.sendPointerEvent(PointerEventType.Press, Offset(x, y))
            scene.sendPointerEvent(PointerEventType.Release, Offset(x, y))
            render()
        }
    } finally {
        // The scene is closed even when an assertion in the block fails.
        scene.close()
    }
}

/** Counted down once the server has finished with /moved's body: it was read or its connection closed. */
private val movedClosed = CountDownLatch(1)

/** Kugou's search down, a 60 s WAV (its header) at /long.wav, the rest redirected to the sites stand-in. */
private val sites by lazy {
    // Port 0 lets the system pick a free port; tests read it from listeningPort.
    object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response = when {
            // A 44-byte header with no samples: byte rate 8000 at offset 28 and data size 8000 ×
            // 60 at offset 40 give 480000 / 8000 = 60 s, and the rest stays zero.
            session.uri == "/long.wav" -> ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36)
                .put("WAVE".toByteArray()).putInt(28, 8000).putInt(40, 8000 * 60).array()
                .let { newFixedLengthResponse(Response.Status.OK, "audio/wav", it.inputStream(), 44) }
            // Kugou search fails with a server error, so a pick must turn to NetEase.
            session.uri.startsWith("/songsearch.kugou.com/") -> newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "down")
            // a 3xx without Location, which WebResourceResponse refuses, with a body larger than the sockets hold
            session.uri.endsWith("/moved") -> newFixedLengthResponse(Response.Status.REDIRECT, "audio/mpeg", object : InputStream() {
                override fun read() = 0
                override fun close() = movedClosed.countDown()
            }, 1L shl 30)
            // Echoes the Referer and User-Agent the request arrived with; NanoHTTPD stores header
            // names in lower case.
            session.uri.endsWith("/headers") -> newFixedLengthResponse(Response.Status.OK, "text/plain", session.headers["referer"] + "|" + session.headers["user-agent"])
            else -> newFixedLengthResponse(Response.Status.REDIRECT, "text/plain", "").apply {
                addHeader("Location", StandIns.sites.baseUrl + session.uri + session.queryParameterString?.let { "?$it" }.orEmpty())
            }
        }
    }.apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
}

@RunWith(RobolectricTestRunner::class)
class TogetherTest {
    /**
     * One PlayerController per test instance, created on first use.
     */
    private val player by lazy { PlayerController(RuntimeEnvironment.getApplication()) }
    /**
     * Reads the current state on each access, so the assertions see updates made after earlier
     * calls.
     */
    private val state get() = player.state.value
    /**
     * The API and the character name are given as lambdas; passing ApiConfig() gives a controller
     * with no configured API.
     */
    private fun controller(api: ApiConfig = StandIns.api) = TogetherController(RuntimeEnvironment.getApplication(), player, { api }, { "小璃" })

    @Before
    fun pointAtSites() {
        // Reset before each test, because aiPickSearchesNeteaseWhenKugouFails points sitesBase at
        // the private server.
        MusicServer.sitesBase = StandIns.sites.baseUrl
    }

    @Test
    fun panelLoadsTheServersPageGivesMusicHostsTheirHeadersAndExitClosesIt() {
        val activity = launchApp { it.copy(api = StandIns.api) }
        onScene({ activity.composeContent!!() }) { render, tap ->
            render()
            assertTrue(activity.webViews().isEmpty())
            tap(368f, 36f) // ChatScreen's 一起听歌 button, at the right end of its top bar
            render()
            val web = activity.webViews().single()
            val url = shadowOf(web).lastLoadedUrl
            assertEquals("http://127.0.0.1:${MusicServer.port}/index.html", url)
            // The page is fetched over HTTP to read the config injected into it.
            val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
            val api = JSONObject(page.substringAfter("var LQ_API = ").substringBefore(";</script>"))
            assertEquals(StandIns.chat.baseUrl, api.getString("url"))
            // Opening the panel set the server's character name to the current chat's character.
            assertEquals("小璃", MusicServer.characterName)

            // music hosts get the Referer and User-Agent they expect, and CORS for the page; others load as they are
            fun intercept(u: String) = shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
                override fun getUrl() = Uri.parse(u)
                override fun isForMainFrame() = false
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            })
            val kugou = intercept("http://127.0.0.1:${sites.listeningPort}/m.kugou.com/headers")!!
            // A Kugou-host path is fetched with Kugou's Referer and an iPhone User-Agent, and the
            // response gets a CORS header for the page.
            assertTrue(kugou.data.reader().readText().startsWith("http://m.kugou.com/|Mozilla/5.0 (iPhone"))
            assertEquals("*", kugou.responseHeaders["Access-Control-Allow-Origin"])
            val netease = intercept("http://127.0.0.1:${sites.listeningPort}/music.163.com/headers")!!
            // A NetEase-host path gets NetEase's Referer and a Windows User-Agent.
            assertTrue(netease.data.reader().readText().startsWith("https://music.163.com/|Mozilla/5.0 (Windows"))
            // null lets the WebView load other hosts itself.
            assertNull(intercept("http://127.0.0.1:${sites.listeningPort}/example.com/headers"))
            // The redirect without Location cannot become a response and yields null, so the
            // WebView makes the request itself.
            assertNull(intercept("http://127.0.0.1:${sites.listeningPort}/m.kugou.com/moved"))
            // The interceptor did not leave the 1 GiB body open: it was finished within 10 s.
            assertTrue(movedClosed.await(10, TimeUnit.SECONDS))

            val bridge = shadowOf(web).getJavascriptInterface("TogetherBridge")
            // the page calls the bridge on its own thread, which touches no WebView
            Thread { bridge.javaClass.getMethod("exit").apply { isAccessible = true }.invoke(bridge) }.apply { start(); join() }
            // Nothing has been evaluated yet, because exit only posts its WebView work to the main
            // looper.
            assertNull(shadowOf(web).lastEvaluatedJavascript)
            shadowOf(Looper.getMainLooper()).idle()
            // Once the looper runs, the page is told to pause its audio.
            assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("try{audio&&audio.pause()"))
            repeat(3) { render() } // the panel slides out
            assertTrue(activity.webViews().isEmpty())
            // After the panel has gone the WebView is destroyed as well as removed.
            assertTrue(shadowOf(web).wasDestroyCalled())
        }
    }

    @Test
    fun userPickThenAiPickWithTheVipRules() {
        // Kugou returns 晴空 (free) and 海风 (VIP) in that order.
        val (qingkong, haifeng) = MusicApi.searchKugou("林夏", 10).getOrThrow()
        val c = controller()
        var done = 0
        c.toggleExcludeVipUser(true)
        // The callback runs even when the pick is refused, which is why done is 1.
        c.userPick(haifeng) { done++ }
        assertEquals("已开启「排除 VIP」，请选择免费歌曲", state.notice)
        assertEquals(1, done)
        c.toggleExcludeVipUser(false)
        assertEquals("已关闭「排除 VIP」", state.notice)

        c.userPick(qingkong) { done++ }
        // The model answers 月光-周默: a VIP song, which Kugou does not resolve
        until { state.notice?.startsWith("月光") == true }
        // The AI's unresolvable suggestion was not queued, so only the user's song is in the queue
        // and playing.
        assertEquals(listOf("晴空" to "playing"), state.queue.map { it.track.name to it.state })
        assertEquals("user" to "晴空 - 林夏", state.chatLog.first())
        assertEquals(2, done)
        // After the AI's failed answer the turn returns to the user.
        assertEquals("user", state.turn)

        // With VIP excluded the model picks a free song, which plays next
        c.toggleExcludeVipAi(true)
        c.aiPick()
        until { state.queue.size == 2 && !state.aiPicking }
        // The AI's free pick is appended and starts playing, while the previous track is marked
        // "ok".
        assertEquals(listOf("晴空" to "ok", "雨巷" to "playing"), state.queue.map { it.track.name to it.state })
        assertTrue(state.isPlaying)
        c.toggleExcludeVipAi(false)
        assertEquals("已关闭「AI 排除 VIP」", state.notice)
    }

    @Test
    fun aiPickSearchesNeteaseWhenKugouFails() {
        // Points the controller at the private server, where Kugou search returns an error.
        MusicServer.sitesBase = "http://127.0.0.1:${sites.listeningPort}"
        player.excludeVipAi = true
        // Entering with an empty queue starts an AI pick, which found its song on NetEase.
        controller().enter()
        until { state.queue.isNotEmpty() && !state.aiPicking }
        assertEquals("星河" to "netease", state.queue[0].track.let { it.name to it.source })
        assertTrue(state.isPlaying)
    }

    @Test
    fun playerControlsAndAFailingTrackIsSkipped() {
        // A NetEase search for both artists, keyed by song name.
        val found = MusicApi.searchNetease("林夏 周默", 10).getOrThrow().associateBy { it.name }
        // NetEase resolves its VIP song too, but serves no audio for it
        val queue = listOf("海风", "晴空", "星河").map { n ->
            QueueTrack(found.getValue(n).let { it.copy(playUrl = runBlocking { MusicApi.resolvePlayUrl(it) }.getOrThrow()) }, "user")
        }
        player.playQueue(queue)
        // 海风 comes first and has no audio, so the player marks it failed and moves on to index 1.
        until { state.currentIndex == 1 && state.isPlaying }
        assertEquals("failed", state.queue[0].state)
        assertEquals("「海风」播放失败，已自动跳过（可能为 VIP/付费或链接失效）", state.notice)

        player.playPause()
        assertFalse(state.isPlaying)
        player.playPause()
        player.next()
        assertEquals(2, state.currentIndex)
        player.previous()
        // next then previous brings the player back to index 1 and leaves index 2 as "ok".
        assertEquals(listOf("failed", "playing", "ok"), state.queue.map { it.state })
        player.seekTo(1500)
        assertEquals(1500, state.positionMs)
        player.seekTo(60_000) // held at the end (2 s), so the next track follows
        // A seek past the end is clamped to the track's 2000 ms.
        assertEquals(2000, state.positionMs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // Idling the looper lets the finished track advance the queue to index 2, which then
        // plays.
        assertEquals(2, state.currentIndex)
        assertTrue(state.isPlaying)
    }

    @Test
    fun progressIsReportedOncePer20sAndTheUserChats() {
        val c = controller()
        // A 60 s track served by the private server's header-only WAV, long enough for the seeks
        // below.
        val long = MusicTrack("long", "长歌", "林夏", "", 60_000, null, "kugou", playUrl = "http://127.0.0.1:${sites.listeningPort}/long.wav")
        player.playQueue(listOf(QueueTrack(long, "user")))
        // A report is expected at 21 s, none at 39 s (18 s after the first) and a second at 41 s,
        // which is 20 s after the first.
        for ((pos, reports) in listOf(21_000L to 1, 39_000L to 1, 41_000L to 2)) {
            player.seekTo(pos)
            c.maybeReportProgress()
            until { !state.aiBusy }
            assertEquals(reports, state.chatLog.size)
        }
        // The last report's text includes the track name, the artist and 41.
        assertTrue(state.chatLog.last().second.contains("长歌林夏 41"))

        c.userChat("这首歌真好听")
        // A user message adds two entries, the message and the AI's reply.
        until { state.chatLog.size == 4 && !state.aiBusy }
        assertEquals("user" to "这首歌真好听", state.chatLog[2])
        assertTrue(state.chatLog[3].second.contains("你说「这首歌真好听」"))
        // With an unconfigured API the message is dropped, so the log stays at 4 entries.
        controller(ApiConfig()).userChat("还在吗") // not configured: nothing is sent
        assertEquals(4, state.chatLog.size)
    }

    @Test
    fun parseSongSuggestionCases() {
        val c = controller()
        // Surrounding spaces are trimmed on both sides of the dash.
        assertEquals("晴空" to "林夏", c.parseSongSuggestion(" 晴空 - 林夏 "))
        // Splits at the first dash only, so the artist keeps its own dashes.
        assertEquals("A" to "B-C", c.parseSongSuggestion("A-B-C"))
        // A missing dash, an empty title or an empty artist gives null.
        for (bad in listOf("晴空", "-林夏", "晴空-", "")) assertNull(c.parseSongSuggestion(bad))
    }

    /**
     * Fails after 10 s. Each round runs posted main-looper work, then sleeps so background threads
     * can move on.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
