package com.talmerix.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.talmerix.data.ChatApi
import com.talmerix.data.ChatMessage
import com.talmerix.data.DiaryEntry
import com.talmerix.ui.screens.CharacterUi
import com.talmerix.ui.screens.ChatMsgUi
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun TalmeRixApp() {
    var appState by remember { mutableStateOf(loadState()) }
    var apiNotice by remember { mutableStateOf<String?>(null) }
    var streaming by remember { mutableStateOf<StreamingSession?>(null) }
    val scope = rememberCoroutineScope()
    val isStreaming = streaming != null

    fun send(text: String, imageDataUrl: String? = null, attachmentName: String? = null, attachmentSize: Long = 0, attachmentPath: String? = null) {
        // One request at a time; a send during streaming is dropped, not queued.
        if (isStreaming) return
        // 文本类附件：读出文件内容，直接拼进消息
        val embeddedContent: String? = attachmentPath?.let { p ->
            runCatching {
                val f = File(p)
                val ext = f.extension.lowercase()
                // Only these text extensions are inlined. Other files, or a read that throws, give
                // null, and the text is sent as typed.
                if (ext in setOf("txt", "md", "json", "csv", "log", "kt", "java", "py", "html", "js", "ts", "css", "xml", "yml", "yaml", "sql", "sh", "ini", "conf")) {
                    val content = f.readText(Charsets.UTF_8)
                    // Caps the inlined file at 30000 characters, so a 45000-character file keeps
                    // its first 30000 plus the truncation notice.
                    if (content.length > 30000) content.take(30000) + "\n……（文件较长，已截断）" else content
                } else null // 图片等二进制文件不读内容
            }.getOrNull()
        }
        val finalText = if (embeddedContent != null) {
            "$text\n（文件内容已自动读取，无需调用工具）：\n\n```\n$embeddedContent\n```"
        } else text
        val user = ChatMsgUi("u" + System.currentTimeMillis(), finalText, true, imageDataUrl, attachmentName, attachmentSize, attachmentPath)
        val updated = messages + user
        updateMessages(current.id, updated)
        apiNotice = null
        val cfg = appState.api
        // The user message is already stored, so it stays in the chat even when the service is
        // unconfigured.
        if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) {
            apiNotice = "尚未配置 AI 服务：请在「设置 → AI 服务」填写 API URL 与模型名"
            return
        }
        // Setting the session marks the chat busy for both branches below; each branch clears it
        // before handling the result.
        streaming = StreamingSession(current.id, "")
        scope.launch {
            // 有附件：走非流式 + 工具调用
            if (attachmentPath != null) {
                // With an attachment, no deltas arrive, so the session text stays empty and only
                // blocks further sends.
                val result = ChatApi.chatWithTools(cfg, buildApiMessages(current, updated), 400)
                streaming = null
                result.onSuccess { reply ->
                    if (reply.isNotBlank()) {
                        updateMessages(current.id, updated + ChatMsgUi("c" + System.currentTimeMillis(), reply, false))
                    }
                }.onFailure { e -> apiNotice = "对话失败：${e.message ?: "未知错误"}" }
                return@launch
            }
            val history = buildApiMessages(current, updated)
            val result = ChatApi.streamChat(cfg, history) { delta ->
                streaming = streaming?.copy(text = streaming!!.text + delta)
            }
            // The reply exists only in the session text built up by the delta callback, so the
            // snapshot must be taken before clearing; clearing first would lose it.
            val resultText = streaming  // 先保存，再清除
            streaming = null
            result.onSuccess {
                resultText?.text?.takeIf { it.isNotBlank() }?.let { resultText ->
                    updateMessages(current.id, updated + ChatMsgUi("c" + System.currentTimeMillis(), resultText, false))
                    // AI 决定取名：检查当前对话是否是"新对话"
                    val convs = appState.conversations[current.id] ?: emptyList()
                    val conv = convs.firstOrNull { it.id == activeConvId }
                    // Only a conversation still holding the default title is renamed. The rename
                    // runs in its own coroutine after the reply is stored.
                    if (conv?.title == "新对话") {
                        val userMsg = updated.firstOrNull { it.fromUser }?.text ?: ""
                        scope.launch {
                            // 取用户发的第一条消息作为话题依据
                            val topic = userMsg.take(50)
                            val prompt = "请用6~10个中文字给以下对话话题取个简短的名字，只返回名字本身，不要加标点，不要加「」。话题：$topic"
                            val nameMsgs = listOf(
                                ChatMessage("system", "你是对话起名助手。"),
                                ChatMessage("user", prompt),
                            )
                            val titleResult = ChatApi.chat(cfg, nameMsgs)
                            titleResult.onSuccess { title ->
                                if (title.isNotBlank() && title != "新对话") {
                                    appState = appState.copy(
                                        conversations = appState.conversations.toMutableMap().apply {
                                            val list = get(current.id) ?: emptyList()
                                            // Replaces only the active conversation's entry and
                                            // keeps at most 20 characters of the title.
                                            this[current.id] = list.map { if (it.id == activeConvId) it.copy(title = title.take(20)) else it }
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }.onFailure { e -> apiNotice = "对话失败：${e.message ?: "未知错误"}" }
        }
    }

    fun regenerate(current: CharacterUi, charId: String, msgId: String) {
        if (isStreaming) return
        val convs = appState.conversations[charId] ?: emptyList()
        // Falls back to the first conversation when none is marked active.
        val convId = appState.activeConv[charId] ?: convs.firstOrNull()?.id
        val activeConv = convs.firstOrNull { it.id == convId }
        val msgsToUse = activeConv?.messages ?: appState.messages[charId] ?: emptyList()
        val finalMsgs = msgsToUse.filterNot { it.id == msgId }
        updateMessages(charId, finalMsgs)
        // A new reply is requested only when the last remaining message is from the user;
        // otherwise removing the message is all that happens.
        if (finalMsgs.lastOrNull()?.fromUser != true) return
        apiNotice = null
        val cfg = appState.api
        if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) {
            apiNotice = "尚未配置 AI 服务：请在「设置 → AI 服务」填写 API URL 与模型名"
            return
        }
        streaming = StreamingSession(charId, "")
        scope.launch {
            val history = buildApiMessages(current, finalMsgs)
            val result = ChatApi.streamChat(cfg, history) { delta ->
                streaming = streaming?.copy(text = streaming!!.text + delta)
            }
            val resultText = streaming  // 先保存，再清除
            streaming = null
            result.onSuccess {
                resultText?.text?.takeIf { it.isNotBlank() }?.let { resultText ->
                    updateMessages(charId, finalMsgs + ChatMsgUi("c" + System.currentTimeMillis(), resultText, false))
                }
            }.onFailure { e -> apiNotice = "对话失败：${e.message ?: "未知错误"}" }
        }
    }

    fun addDiary(content: String) {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        val d = DiaryEntry("d" + System.currentTimeMillis(), today, content, "user", createdAt = System.currentTimeMillis())
        appState = appState.copy(diaries = appState.diaries + d)
    }

}
