package com.talmerix.ui

import com.talmerix.data.AppState
import com.talmerix.data.ChatApi
import com.talmerix.data.ChatMessage
import com.talmerix.data.DiaryEntry
import com.talmerix.ui.screens.CharacterUi
import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** 让 AI 以当前角色的身份写今天的日记，写好后追加到日记列表 */
private fun aiWriteDiary(scope: CoroutineScope, appState: androidx.compose.runtime.MutableState<AppState>,
    apiNotice: androidx.compose.runtime.MutableState<String>,
    aiWritingDiary: androidx.compose.runtime.MutableState<Boolean>,
    current: CharacterUi) {
    val cfg = readAppState(appState).api
    if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) {
        setApiNotice(apiNotice, "尚未配置 AI 服务：请在「设置 → AI 服务」填写 API URL 与模型名")
        return
    }
    // Checked before the flag is set, so a second tap while a diary is in progress does nothing
    // and shows no notice.
    if (isAiWritingDiary(aiWritingDiary)) return
    setAiWritingDiary(aiWritingDiary, true)
    scope.launch {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        // Captured at call time, so the entry belongs to this character even if the selection
        // changes before the reply arrives.
        val ui = current
        val sys = buildString {
            append("你是 AI 伴侣「${ui.name}」。")
            if (ui.tagline.isNotBlank()) append("人设：${ui.tagline}。")
            append("请以这个角色的身份写今天的日记：有生活细节和真实感，语气符合人设，" +
                "100~200 字，直接写正文，不要标题、不要日期前缀。")
        }
        val messages = listOf(ChatMessage("system", sys), ChatMessage("user", "请写今天的日记（日期：$today）"))
        ChatApi.chatOnce(cfg, messages, 300)
            .onSuccess { reply ->
                val text = (reply ?: "").trim()
                if (text.isNotEmpty()) {
                    // Re-read after the reply arrives, so diaries added during the request are
                    // kept rather than overwritten.
                    val diaries = readAppState(appState).diaries
                    writeAppState(appState, readAppState(appState).copy(diaries = diaries + DiaryEntry(
                        "d${System.currentTimeMillis()}", today, text, "ai",
                        characterId = ui.id, createdAt = System.currentTimeMillis()
                    )))
                } else setApiNotice(apiNotice, "AI 写日记失败：模型未返回内容")
            }
            .onFailure { e -> setApiNotice(apiNotice, "AI 写日记失败：${e.message ?: "未知错误"}") }
        // Reached after both success and failure results, so the busy flag is always cleared once
        // chatOnce returns.
        setAiWritingDiary(aiWritingDiary, false)
    }
}

/** 查朋友圈配图：按关键词找一张图 */
fun findMomentImage(imageHttp: androidx.compose.runtime.MutableState<OkHttpClient>, kw: String): String? {
    // Any network or JSON error yields null instead of throwing.
    return runCatching {
        val url = "http://127.0.0.1:8080/api/images?q=" +
            java.net.URLEncoder.encode(kw, "UTF-8") + "&n=1"
        val req = okhttp3.Request.Builder().url(url).build()
        imageHttp.value.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val json = org.json.JSONObject(resp.body?.string() ?: "{}")
            val list = json.optJSONArray("list") ?: org.json.JSONArray()
            // An empty list, or a blank or missing url, both give null.
            if (list.length() == 0) null
            else list.getJSONObject(0).optString("url", "").ifBlank { null }
        }
    }.getOrNull()
}

/** 把图片下载到本地相册目录，返回本地文件绝对路径 */
fun downloadImage(imageHttp: androidx.compose.runtime.MutableState<OkHttpClient>, appContext: Context, url: String): String? {
    return runCatching {
        val req = okhttp3.Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36")
            .header("Referer", "https://duckduckgo.com/")
            .build()
        imageHttp.value.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val bytes = resp.body?.bytes() ?: return null
            // An empty body counts as failure, so no zero-byte file is written.
            if (bytes.isEmpty()) return null
            val dir = File(appContext.filesDir, "albums").apply { mkdirs() }
            val f = File(dir, "img${System.currentTimeMillis()}.jpg")
            f.writeBytes(bytes)
            f.absolutePath
        }
    }.getOrNull()
}
