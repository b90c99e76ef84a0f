/*
 * Routes each loopback request by its path, whose first segment names the imitated host, to canned
 * JSON, HTML, a redirect or generated bytes; the song routes look songs up in the shared
 * catalogue, and every link they hand out is built from the request's Host header, so a client
 * following it comes back to this server.
 */
package standin

import fi.iki.elonen.NanoHTTPD
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Stand-in for the music and image sites the app calls (Kugou, NetEase, DuckDuckGo, loremflickr),
 * each served under /<host>/ on loopback, as MusicServer.site() addresses them when its sites
 * setting points here. Songs come from [catalogue]; audio is a short generated WAV tone, images
 * are generated one-colour PNGs. NetEase's search wants the cookie its home page sets; a VIP
 * song has no free play URL.
 */
class SitesStandIn(port: Int = 0) : NanoHTTPD("127.0.0.1", port) {
    val baseUrl get() = "http://127.0.0.1:$listeningPort"

    override fun serve(session: IHTTPSession): Response {
        val base = "http://" + (session.headers["host"] ?: "127.0.0.1:$listeningPort")
        val q = session.parameters.mapValues { it.value.firstOrNull().orEmpty() }
        val path = session.uri
        return when {
            path == "/songsearch.kugou.com/song_search_v2" -> json(buildJsonObject {
                put("status", 1)
                putJsonObject("data") {
                    putJsonArray("lists") {
                        search(q["keyword"], q["pagesize"]).forEach { s ->
                            addJsonObject {
                                put("FileHash", s.hash); put("SongName", s.name); put("SingerName", s.artist)
                                put("AlbumName", s.album); put("Duration", s.durationMs); put("PayType", if (s.vip) 3 else 0)
                            }
                        }
                    }
                }
            })
            path == "/wwwapi.kugou.com/yy/index.php" -> {
                val song = catalogue.firstOrNull { it.hash == q["hash"] }
                if (song == null) json(buildJsonObject { put("status", 0); put("err_code", 20010); putJsonArray("data") {} })
                else json(buildJsonObject {
                    put("status", 1)
                    putJsonObject("data") { put("hash", song.hash); put("play_url", if (song.vip) "" else "$base/audio/${song.hash}.wav") }
                })
            }
            path == "/music.163.com/" -> newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", "<html>music</html>")
                .apply { addHeader("Set-Cookie", "NMTID=${System.nanoTime()}; Path=/") }
            path == "/music.163.com/api/cloudsearch/pc" ->
                if (session.headers["cookie"]?.contains("NMTID=") != true) json(buildJsonObject { put("code", -460); put("message", "Cheating") })
                else json(buildJsonObject {
                    put("code", 200)
                    putJsonObject("result") {
                        putJsonArray("songs") {
                            search(q["s"], q["limit"]).forEach { s ->
                                addJsonObject {
                                    put("id", s.id); put("name", s.name); put("dt", s.durationMs); put("fee", if (s.vip) 1 else 0)
                                    putJsonArray("ar") { addJsonObject { put("name", s.artist) } }
                                    putJsonObject("al") { put("name", s.album); put("picUrl", "$base/img/${s.id}.png") }
                                    putJsonObject("privilege") { put("fee", if (s.vip) 1 else 0); put("pl", 0) }
                                }
                            }
                        }
                    }
                })
            path == "/music.163.com/song/media/outer/url" -> {
                val song = catalogue.firstOrNull { "${it.id}.mp3" == q["id"] }
                if (song == null || song.vip) newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404")
                else newFixedLengthResponse(Response.Status.REDIRECT, "text/plain", "")
                    .apply { addHeader("Location", "$base/m701.music.126.net/${song.id}.wav") }
            }
            path.endsWith(".wav") -> {
                val key = path.substringAfterLast('/').removeSuffix(".wav")
                val song = catalogue.firstOrNull { it.hash == key || it.id.toString() == key }
                if (song == null) newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404")
                else bytes("audio/wav", tone(song))
            }
            path == "/duckduckgo.com/" -> newFixedLengthResponse(
                Response.Status.OK, "text/html; charset=utf-8", "<html><script>vqd=\"${vqd(q["q"].orEmpty())}\"</script></html>",
            )
            path == "/duckduckgo.com/i.js" ->
                if (q["vqd"] != vqd(q["q"].orEmpty())) newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "bad vqd")
                else json(buildJsonObject {
                    putJsonArray("results") {
                        for (i in 0 until 4) addJsonObject {
                            put("image", "$base/duckduckgo.com/img/${java.net.URLEncoder.encode(q["q"], "UTF-8")}/$i.png")
                            put("title", "${q["q"]} $i")
                        }
                    }
                })
            path.startsWith("/duckduckgo.com/img/") || path.startsWith("/loremflickr.com/") || path.startsWith("/img/") ->
                bytes("image/png", png(path + q["lock"].orEmpty()))
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404")
        }
    }

    /** Songs whose name or artist holds one of the words of [keyword], at most [limit]. */
    private fun search(keyword: String?, limit: String?): List<Song> {
        val words = keyword.orEmpty().split(Regex("\\s+")).filter { it.isNotBlank() }
        return catalogue.filter { s -> words.any { it in s.name || it in s.artist } }.take(limit?.toIntOrNull() ?: 10)
    }

    private fun vqd(q: String) = "4-" + abs(q.hashCode())

    private fun json(body: JsonObject) = newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", body.toString())

    private fun bytes(mime: String, data: ByteArray) =
        newFixedLengthResponse(Response.Status.OK, mime, ByteArrayInputStream(data), data.size.toLong())

    /** 8 kHz 8-bit mono WAV: a sine tone as long as the song, its pitch from the song's id. */
    private fun tone(song: Song): ByteArray {
        val rate = 8000
        val samples = (rate * song.durationMs / 1000).toInt()
        val freq = 220.0 + (song.id % 12) * 40
        val out = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVE".toByteArray())
        out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
        out.put("data".toByteArray()).putInt(samples)
        for (i in 0 until samples) out.put((128 + 100 * sin(2 * PI * freq * i / rate)).toInt().toByte())
        return out.array()
    }

    /** A 64×64 PNG in one colour taken from [key]. */
    private fun png(key: String): ByteArray {
        val rgb = key.hashCode()
        val row = ByteArray(1 + 64 * 3).also { r -> for (x in 0 until 64) { r[1 + x * 3] = (rgb shr 16).toByte(); r[2 + x * 3] = (rgb shr 8).toByte(); r[3 + x * 3] = rgb.toByte() } }
        val raw = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { d -> repeat(64) { d.write(row) } } }.toByteArray()
        val out = ByteArrayOutputStream()
        fun chunk(type: String, data: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }
            out.write(ByteBuffer.allocate(4).putInt(data.size).array()); out.write(type.toByteArray()); out.write(data)
            out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", raw)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
