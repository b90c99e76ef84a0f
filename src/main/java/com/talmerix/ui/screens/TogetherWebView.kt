package com.talmerix.ui.screens

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.talmerix.MusicServer
import com.talmerix.data.ApiConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * Sent with matched URLs that take the else branch of the header choice.
 */
private const val UA_CHROME =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

private const val UA_IPHONE =
    "Mozilla/5.0 (iPhone; CPU iPhone OS 15_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148"

@Composable
fun TogetherWebView(
    characterName: String,
    configProvider: () -> ApiConfig?,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Track the latest values so the factory and the JS bridge read current ones.
    val currentConfig = androidx.compose.runtime.rememberUpdatedState(configProvider)
    val currentName = androidx.compose.runtime.rememberUpdatedState(characterName)
    val currentExit = androidx.compose.runtime.rememberUpdatedState(onExit)

    // There is no update block, so MusicServer gets the provider lambda and name present when the
    // view is created; later changes to either are not passed on to it.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            // Point MusicServer at the latest config/character before the page loads.
            MusicServer.configProvider = currentConfig.value
            MusicServer.characterName = currentName.value
            MusicServer.ensureStarted(ctx)

            val wv = WebView(ctx)
            wv.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Lets the page start audio without a tap.
                mediaPlaybackRequiresUserGesture = false
                allowContentAccess = true
            }
            // Bridge that lets the page stop its audio and leave the panel.
            wv.addJavascriptInterface(object {
                @android.webkit.JavascriptInterface
                fun exit() {
                    // Called on the bridge's own thread; the WebView and the exit callback belong to the UI thread.
                    wv.post {
                        // runCatching lets the exit callback run even if the script fails;
                        // blanking src drops the stream as well as pausing it.
                        runCatching { wv.evaluateJavascript("try{audio&&audio.pause();audio&&(audio.src='');}catch(e){}", null) }
                        currentExit.value()
                    }
                }
            }, "TogetherBridge")
            wv.webViewClient = object : WebViewClient() {
                // Proxies music host requests with the Referer/User-Agent they expect and adds CORS.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    // A null URL or an unmatched host returns null, so the WebView loads that
                    // request itself.
                    val url = request.url?.toString() ?: return null
                    if (!(url.contains("kugou.com") || url.contains("music.163.com")
                            || url.contains("126.net") || url.contains("kugou."))) {
                        return null
                    }
                    var resp: Response? = null
                    return try {
                        // A new client is built for each intercepted request, and the call blocks,
                        // which works because the WebView calls shouldInterceptRequest off the UI
                        // thread.
                        val client = OkHttpClient.Builder()
                            .connectTimeout(12, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .build()
                        val rb = Request.Builder().url(url)
                        // The choice goes by substring: a URL containing "kugou" gets the first
                        // Referer and the iPhone agent, while one on 126.net falls to the else
                        // branch.
                        if (url.contains("kugou")) {
                            rb.header("Referer", "http://m.kugou.com/")
                            rb.header("User-Agent", UA_IPHONE)
                        } else {
                            rb.header("Referer", "https://music.163.com/")
                            rb.header("User-Agent", UA_CHROME)
                        }
                        resp = client.newCall(rb.build()).execute()
                        // A missing Content-Type becomes application/octet-stream, and repeated
                        // headers are joined, so two values a and b become "a, b"; the WebView
                        // then reads the body stream.
                        WebResourceResponse(
                            resp.header("Content-Type") ?: "application/octet-stream",
                            resp.header("Content-Encoding"),
                            resp.code,
                            resp.message,
                            resp.headers.toMultimap().mapValues { it.value.joinToString(", ") }
                                .toMutableMap().apply {
                                    this["Access-Control-Allow-Origin"] = "*"
                                },
                            resp.body?.byteStream(),
                        )
                    } catch (e: Exception) {
                        // WebResourceResponse refuses some statuses and reason phrases (a 3xx, an empty
                        // phrase); the response is closed and the page loads the URL itself.
                        resp?.close()
                        null
                    }
                }
            }
            wv.loadUrl("http://127.0.0.1:${MusicServer.port}/index.html")
            wv
        },
        onRelease = { wv ->
            runCatching {
                // runCatching stops a failure here from leaving onRelease, but the steps after a
                // failing one are skipped.
                wv.stopLoading()
                wv.loadUrl("about:blank")
                wv.onPause()
                wv.destroy()
            }
        },
    )
}
