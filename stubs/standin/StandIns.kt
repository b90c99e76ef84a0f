package standin

import fi.iki.elonen.NanoHTTPD

/**
 * Starts both stand-ins on loopback, the chat API on the first argument's port (default 8701) and
 * the music and image sites on the second's (default 8702), prints their URLs and serves until
 * stopped (Ctrl+C).
 */
fun main(args: Array<String>) {
    val chat = ChatStandIn(args.getOrNull(0)?.toInt() ?: 8701)
    val sites = SitesStandIn(args.getOrNull(1)?.toInt() ?: 8702)
    chat.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
    sites.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
    println("Chat API (Settings → AI 服务): URL ${chat.baseUrl}  model ${ChatStandIn.MODEL}  key empty")
    println("Music and image sites: ${sites.baseUrl}  (-Dtalmerix.sites=${sites.baseUrl})")
    Thread.currentThread().join()
}
