package com.talmerix.data

import com.talmerix.MusicServer
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.Request

/** 音乐搜索与播放地址解析（酷狗 / 网易云），经 MusicServer 的站点设置与 HTTP 客户端。 */
object MusicApi {
    private val json = Json { ignoreUnknownKeys = true }

    /** 酷狗搜索 */
    fun searchKugou(keyword: String, limit: Int): Result<List<MusicTrack>> = runCatching {
        val url = MusicServer.site("https://songsearch.kugou.com/song_search_v2?keyword=" +
            URLEncoder.encode(keyword, "UTF-8") + "&page=1&pagesize=$limit")
        val root = json.parseToJsonElement(get(url, "https://www.kugou.com/")).jsonObject
        val lists = root["data"]?.jsonObject?.get("lists")?.jsonArray ?: JsonArray(emptyList())
        lists.map { MusicTrack.fromKugou(it.jsonObject) }
    }

    /** 网易云搜索 */
    fun searchNetease(keyword: String, limit: Int): Result<List<MusicTrack>> = runCatching {
        MusicServer.primeNetease()
        val url = MusicServer.site("https://music.163.com/api/cloudsearch/pc?s=" +
            URLEncoder.encode(keyword, "UTF-8") + "&type=1&offset=0&limit=$limit")
        val root = json.parseToJsonElement(get(url, "https://music.163.com/")).jsonObject
        val songs = root["result"]?.jsonObject?.get("songs")?.jsonArray ?: JsonArray(emptyList())
        songs.map { MusicTrack.fromNetease(it.jsonObject) }
    }

    /** 播放直链：酷狗经 play/getdata，网易云为外链地址（网络请求在 IO 线程） */
    suspend fun resolvePlayUrl(track: MusicTrack): Result<String> = withContext(Dispatchers.IO) { runCatching {
        if (track.source == "netease") {
            MusicServer.site("https://music.163.com/song/media/outer/url?id=" + URLEncoder.encode(track.id, "UTF-8") + ".mp3")
        } else {
            MusicServer.kugouUrl(track.id, "0") ?: throw IllegalStateException("无法获取播放地址（可能为 VIP/付费或需登录）")
        }
    } }

    private fun get(url: String, referer: String): String =
        MusicServer.httpClient.newCall(Request.Builder().url(url).header("Referer", referer).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            resp.body?.string().orEmpty()
        }
}
