package com.talmerix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talmerix.data.AlbumEntry
import com.talmerix.data.AppState
import com.talmerix.data.ChatApi
import com.talmerix.data.ChatMessage
import com.talmerix.data.MomentEntry
import com.talmerix.ui.screens.CharacterUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

// Two helpers that start background AI work: one searches for images for a character and
// saves them to its album, the other asks the model for a moment post and adds it to the feed.

private fun aiFindImages(scope: CoroutineScope, showProfile: MutableState<CharacterUi?>, appState: MutableState<AppState>, apiNotice: MutableState<String?>, aiFinding: MutableState<Boolean>, imageHttp: MutableState<OkHttpClient>, appContext: Context) {
    val ch = readShowProfile(showProfile) ?: return
    val cfg = readAppState(appState).api
    if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) {
        setApiNotice(apiNotice, "尚未配置 AI 服务：请在「设置 → AI 服务」填写 API URL 与模型名"); return
    }
    if (readAiFinding(aiFinding)) return
    setAiFinding(aiFinding, true)
    scope.launch {
        var added = 0
        // 1) let the AI propose image keywords for this character
        val sys = "你是图片策划。请为角色「${ch.name}」（${ch.tagline}）的相册推荐 2 个图片主题关键词，用中文、逗号分隔输出，不要任何多余文字。示例：海边日落, 街角咖啡店"
        val msgs = listOf(ChatMessage("system", sys), ChatMessage("user", "请给出关键词"))
        val kwReply = ChatApi.chatOnce(cfg, msgs, timeoutSec = 60).getOrNull()
        // Splits on ASCII comma, full-width comma, 、 and newline, and keeps at most 2 keywords. If
        // the chat call fails, the character name is the only keyword.
        val keywords = kwReply?.split(Regex("[,，、\n]"))?.map { it.trim() }?.filter { it.isNotEmpty() }?.take(2) ?: listOf(ch.name)

        // 2) fetch images for each keyword and copy them into this character's album
        for (kw in keywords) {
            // Each keyword is wrapped separately, so a failed request or bad JSON drops only that
            // keyword's images.
            runCatching {
                val q = URLEncoder.encode(kw, "UTF-8")
                readImageHttp(imageHttp).newCall(Request.Builder().url("http://127.0.0.1:8080/api/images?q=$q&n=2").build()).execute().use { resp ->
                    val json = JSONObject(resp.body?.string() ?: "{}")
                    val arr = json.optJSONArray("list") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        // At most 3 images in total across all keywords: 2 keywords with n=2 each
                        // could return 4, and the fourth is skipped.
                        if (added >= 3) break
                        val url = arr.getJSONObject(i).optString("url", "")
                        if (url.isBlank()) continue
                        val local = downloadImage(imageHttp, appContext, url) ?: continue
                        // State is read again on each add, so entries saved in the meantime are
                        // kept.
                        val old = readAppState(appState).albums[ch.id] ?: emptyList()
                        writeAppState(appState, readAppState(appState).copy(albums = readAppState(appState).albums + (ch.id to (old + AlbumEntry("a${System.currentTimeMillis()}", local, kw, System.currentTimeMillis())))))
                        added++
                    }
                }
            }
        }
        // A zero count covers both failed downloads and empty result lists.
        if (added == 0) setApiNotice(apiNotice, "AI 找图失败：没有下载到图片（检查网络）")
        else setApiNotice(apiNotice, "AI 找图完成：已添加 $added 张到相册")
        setAiFinding(aiFinding, false)
    }
}

/** Let the character post in its own voice (configured LLM). */
private fun aiPostMoment(characters: List<CharacterUi>, scope: CoroutineScope, appState: MutableState<AppState>, apiNotice: MutableState<String?>, momentBusy: MutableState<Boolean>, imageHttp: MutableState<OkHttpClient>, appContext: Context, characterId: String) {
    // An unknown id returns silently, with no notice and no busy flag set.
    val ch = characters.find { it.id == characterId } ?: return
    val cfg = readAppState(appState).api
    if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) {
        setApiNotice(apiNotice, "尚未配置 AI 服务：请在「设置 → AI 服务」填写 API URL 与模型名"); return
    }
    if (readMomentBusy(momentBusy)) return
    setMomentBusy(momentBusy, true)
    scope.launch {
        val sys = "你是「${ch.name}」。${ch.tagline} 请以这个角色的身份发一条朋友圈动态：一句话或一小段，有生活感、符合人设，直接输出正文，不要引号包裹、不要表情符号之外的装饰。"
        val msgs = listOf(ChatMessage("system", sys), ChatMessage("user", "发一条朋友圈"))
        val res = ChatApi.chatOnce(cfg, msgs, timeoutSec = 120)
        res.onSuccess { reply ->
            val text = (reply ?: "").trim()
            if (text.isNotEmpty()) {
                // This id is passed to fetchMomentImages so its images attach to this moment.
                val mid = "m${System.currentTimeMillis()}"
                writeAppState(appState, readAppState(appState).copy(moments = readAppState(appState).moments + MomentEntry(mid, ch.id, ch.name, text, createdAt = System.currentTimeMillis())))
                // load images for the new moment in the background
                scope.launch { fetchMomentImages(ch, imageHttp, appState, mid, appContext) }
            } else setApiNotice(apiNotice, "AI 发动态失败：模型未返回内容")
        }
        res.onFailure { setApiNotice(apiNotice, "AI 发动态失败：${it.message ?: "未知错误"}") }
        // Runs after either outcome, so the busy flag is cleared whether the call succeeded or
        // failed.
        setMomentBusy(momentBusy, false)
    }
}
