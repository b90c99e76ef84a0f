/*
 * Runs a turn-taking "listen together" session in which the user and an AI model take turns
 * picking songs, which are then played, while the model also comments on playback progress and
 * answers free chat. All shared state lives on PlayerController: the state snapshot, notice, turn,
 * chat log and the aiPicking/aiBusy flags. The flags work as locks. aiPick and maybeReportProgress
 * do nothing while either flag is set, and userChat checks only aiBusy. A user pick ends by
 * calling aiPick, and aiPick sets turn back to "user" on success and on its search or playback
 * failures.
 */
package com.talmerix.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 一起听业务编排：轮流点歌、播放进度汇报与 AI 聊天。
 */
class TogetherController(
    private val context: Context,
    private val player: PlayerController,
    private val configProvider: () -> ApiConfig,
    private val characterNameProvider: () -> String,
) {
    /**
     * SupervisorJob keeps one failed request coroutine from cancelling the scope or its siblings.
     * Main dispatching keeps every player mutation on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 上次汇报时的播放进度（毫秒），用于按 20 秒分段去重 */
    private var lastReportedMs = -1L

    fun enter() {
        aiPick()
    }

    /** 用户点歌：解析播放直链 → 追加播放 → 轮到 AI 选歌（VIP 拦截） */
    fun userPick(track: MusicTrack, onDone: () -> Unit = {}) {
        val st = player.state.value
        // onDone is still called on rejection so the caller can reset its UI.
        if (st.excludeVipUser && track.isVip) {
            player.notice = "已开启「排除 VIP」，请选择免费歌曲"
            onDone()
            return
        }
        player.notice = null
        scope.launch {
            player.appendChat("user", "${track.name} - ${track.artist}")
            val urlR = MusicApi.resolvePlayUrl(track)
            val url = urlR.getOrNull()
            if (url == null) {
                player.notice = urlR.exceptionOrNull()?.message ?: ""
                onDone()
                return@launch
            }
            val playable = track.copy(playUrl = url)
            // The queue is read again after the URL lookup so the new track is appended to the
            // current queue, not the snapshot. For example, a queue of 3 becomes 4 and playback
            // starts at index 3.
            val q = player.state.value.queue + QueueTrack(playable, "user", "playing")
            player.playQueue(q, q.lastIndex)
            player.appendChat("", "已开始播放《${track.name}${track.artist} ${if (track.isVip) "" else ""}，轮到 AI 点歌了。")
            player.turn = ""
            onDone()
            // If a report or chat is still running, aiPick returns at its guard and no AI pick
            // happens for this turn.
            aiPick()
        }
    }

    /** AI 选歌：让模型按「歌名-歌手」点歌，再搜索并解析播放 */
    fun aiPick() {
        val st = player.state.value
        if (st.aiPicking || st.aiBusy) return
        val cfg = configProvider()
        if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) {
            player.notice = ""
            return
        }
        // The flag is set before launching, so a second call made before the coroutine runs is
        // rejected by the guard.
        player.aiPicking = true
        player.appendChat("", "")
        scope.launch {
            // This uses the snapshot taken before the flag was set, so "last" is the tail of the
            // queue at call time.
            val last = st.queue.lastOrNull()?.track
            val excludeVip = st.excludeVipAi
            val sys = buildString {
                append("${characterNameProvider()}」的 AI 一起听点歌员，正在和用户玩「轮流点歌」：用户点一首，你点一首。\n")
                append("规则：轮到你时，只回复一首歌，格式严格为：歌名-歌手（例如：晴天-周杰伦），不要任何多余文字。\n")
                if (excludeVip) append("你被要求排除 VIP 歌曲：只选免费可播的歌曲。\n")
            }
            val user = buildString {
                append("轮到你点歌了。")
                if (last != null) append("上一首播放的是《${last.name}${last.artist}${if (last.isVip) "" else ""}")
                append("请点一首歌（格式：歌名-歌手）")
            }
            val res = ChatApi.chatOnce(
                cfg, listOf(ChatMessage("system", sys), ChatMessage("user", user)),
            )
            // A failed request and an empty reply are handled the same way: the flag is cleared
            // and any error message becomes the notice.
            val reply = res.getOrNull()?.trim() ?: ""
            if (reply.isBlank()) {
                player.aiPicking = false
                player.notice = res.exceptionOrNull()?.message ?: ""
                return@launch
            }
            val parsed = parseSongSuggestion(reply)
            if (parsed == null) {
                player.aiPicking = false
                player.appendChat("", reply)
                player.notice = "AI 回复格式不对，请手动点歌"
                return@launch
            }
            val (songName, artist) = parsed

            // 搜索（IO）：先酷狗，失败再网易云
            val tracks = withContext(Dispatchers.IO) {
                val kw = "$songName $artist"
                MusicApi.searchKugou(kw, 10).getOrNull()
                    ?: MusicApi.searchNetease(kw, 10).getOrNull()
                    ?: emptyList()
            }
            // The artist is not used for matching. If no title contains the song name, the first
            // result is played anyway.
            val match = tracks.firstOrNull { it.name.contains(songName, ignoreCase = true) }
                ?: tracks.firstOrNull()
            if (match == null) {
                player.aiPicking = false
                player.appendChat("", "${songName}${artist}，换一首吧～")
                player.notice = "搜索无结果：$songName $artist"
                player.turn = "user"
                return@launch
            }
            val chosen = if (excludeVip) {
                // The fallback can be a different song, namely the first free track anywhere in
                // the results.
                val nonVip = match.takeIf { !it.isVip } ?: tracks.firstOrNull { !it.isVip }
                if (nonVip == null) {
                    player.aiPicking = false
                    player.appendChat("", "搜索结果都是 VIP，我先放不了，你点一首免费的吧～")
                    player.notice = "AI 开启排除 VIP，但结果都是 VIP，请手动点歌"
                    player.turn = "user"
                    return@launch
                }
                nonVip
            } else match

            // 解析播放
            val urlR = MusicApi.resolvePlayUrl(chosen)
            val url = urlR.getOrNull()
            if (url == null) {
                player.aiPicking = false
                player.appendChat("", "${chosen.name}${if (chosen.isVip) "" else ""}，换一首吧～")
                player.notice = "${chosen.name}${urlR.exceptionOrNull()?.message ?: ""}"
                player.turn = "user"
                return@launch
            }

            val playable = chosen.copy(playUrl = url)
            val q = player.state.value.queue + QueueTrack(playable, "", "playing")
            player.playQueue(q, q.lastIndex)
            player.aiPicking = false
            player.appendChat(
                "",
                "${playable.name} - ${playable.artist} ${if (playable.isVip) "" else ""}，轮到你了～",
            )
            player.turn = "user"
        }
    }

    /** 进度汇报：播放中每跨过一个 20 秒分段向模型汇报一次 */
    fun maybeReportProgress() {
        val st = player.state.value
        if (st.aiPicking || st.aiBusy) return
        val cur = st.queue.getOrNull(st.currentIndex) ?: return
        if (!st.isPlaying) return
        val posMs = st.positionMs
        if (posMs < 0) return
        // For example, 65000 ms falls in bucket 3, so one report goes out on first entering 60–80
        // s. Seeking backward into an earlier bucket also counts as a change.
        val bucket20s = posMs / 20_000
        val lastBucket = lastReportedMs / 20_000
        if (bucket20s == lastBucket) return          // 未跨到新的 20s 桶
        // The bucket is recorded before the config check, so a missing endpoint still uses up that
        // 20-second window.
        lastReportedMs = posMs

        val cfg = configProvider()
        if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) return
        player.aiBusy = true
        scope.launch {
            val sys = "${characterNameProvider()}」的 AI 一起听伴侣。用户会每 20 秒向你汇报播放进度，你可以简短回应一两句话，或推荐换歌（若想说歌名，格式：歌名-歌手）。"
            // The position is sent in whole seconds, so 65432 ms becomes 65.
            val user = "${cur.track.name}${cur.track.artist} ${if (cur.track.isVip) "" else ""}${posMs / 1000}"
            val res = ChatApi.chatOnce(cfg, listOf(ChatMessage("system", sys), ChatMessage("user", user)), timeoutSec = 60)
            // The flag is cleared whatever the result. A failed report adds nothing to the chat
            // and sets no notice.
            player.aiBusy = false
            res.getOrNull()?.trim()?.let { if (it.isNotEmpty()) player.appendChat("", it) }
        }
    }

    /** 用户和 AI 聊天 */
    fun userChat(text: String) {
        if (text.isBlank()) return
        val cfg = configProvider()
        if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) {
            player.notice = ""
            return
        }
        // 与 aiBusy 守卫一致，避免连点并发聊天
        if (player.state.value.aiBusy) return
        // The user's line is logged before the request, so it stays in the chat even if the
        // request fails.
        player.appendChat("user", text)
        player.aiBusy = true
        scope.launch {
            val sys = "${characterNameProvider()}」的 AI 一起听伴侣，正在陪用户听歌。可以聊音乐、氛围、心情，可以简短点。若想点歌，格式：歌名-歌手。"
            // Each request sends only the system prompt and this message, with no earlier chat
            // history.
            val res = ChatApi.chatOnce(cfg, listOf(ChatMessage("system", sys), ChatMessage("user", text)), timeoutSec = 120)
            player.aiBusy = false
            val reply = res.getOrNull()?.trim()
            if (!reply.isNullOrEmpty()) player.appendChat("", reply)
            else player.notice = res.exceptionOrNull()?.message ?: ""
        }
    }

    fun toggleExcludeVipUser(v: Boolean) {
        // Takes effect on the next userPick check. An aiPick already running keeps the value it
        // read when it started.
        player.excludeVipUser = v
        player.notice = if (v) "" else "已关闭「排除 VIP」"
    }

    fun toggleExcludeVipAi(v: Boolean) {
        player.excludeVipAi = v
        player.notice = if (v) "" else "已关闭「AI 排除 VIP」"
    }

    /** 解析「歌名-歌手」格式的点歌回复 */
    internal fun parseSongSuggestion(text: String): Pair<String, String>? {
        val t = text.trim().trim(*charArrayOf())
        // Splits on every hyphen and rejoins everything after the first part as the artist, so
        // "A-B-C" gives ("A", "B-C"). It returns null when there are fewer than two parts or the
        // name or artist is blank.
        val parts = t.split(Regex("-"))
        if (parts.size >= 2 && parts[0].isNotBlank()) {
            val name = parts[0].trim()
            val artist = parts.drop(1).joinToString("-").trim().trim(*charArrayOf())
            if (artist.isNotBlank()) return name to artist
        }
        return null
    }
}
