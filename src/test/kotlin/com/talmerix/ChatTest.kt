/*
 * Drives the whole app under Robolectric with Compose UI tests. Each test starts the app through
 * launchApp with an edited stored state, sets the activity's composeContent, and acts on nodes
 * found by text or content description. It then checks both the screen and storedState. Picked and
 * pick answer the system file pickers with a file written to the cache dir and served through a
 * content provider. The conversations checked are those stored under key c1. The expected reply
 * texts are what StandIns.api is expected to return.
 */
package com.talmerix

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.text.AnnotatedString
import com.talmerix.data.ApiConfig
import com.talmerix.data.Conversation
import com.talmerix.ui.screens.ChatMsgUi
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /** A picker's source: content://picked/<name> has the name, size and MIME type of cacheDir/<name>. */
    class Picked : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        /**
         * An extension outside png, txt and pdf gives a null type.
         */
        override fun getType(uri: Uri) = mapOf("png" to "image/png", "txt" to "text/plain", "pdf" to "application/pdf")[file(uri).extension]
        /**
         * Every query returns one row with the display name and byte length, whatever projection
         * is asked for.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(file(uri).name, file(uri).length())) }
        /**
         * Writes are not supported: insert gives null, and update and delete report 0 rows.
         */
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    /** Answers the picker for [type] that the last button started with the file [name] holding [bytes]. */
    private fun pick(activity: Activity, type: String, name: String, bytes: ByteArray) {
        val uri = Uri.parse("content://picked/$name")
        val file = File(activity.cacheDir, name).apply { writeBytes(bytes) }
        // Registers the provider under the authority picked, so queries on the uri resolve. File
        // contents come from the stream supplier registered on the shadow resolver.
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        assertEquals(type, answerPicker(activity, uri).type)
    }

    private fun ComposeUiTest.send(text: String) {
        // Takes the single node that accepts text input as the message field. onNode fails if
        // there is none or there are several.
        onNode(hasSetTextAction()).performTextInput(text)
        onNodeWithContentDescription("发送").performClick()
    }

    /** 小璃's active conversation as stored. */
    private fun active(): Conversation? = storedState().let { s ->
        s.conversations["c1"]?.firstOrNull { it.id == (s.activeConv["c1"] ?: s.conversations["c1"]?.firstOrNull()?.id) }
    }

    private fun ComposeUiTest.awaitReply(count: Int): String {
        // Waits up to 10 s for the stored conversation to reach count messages, for example 2 for
        // one sent message and its reply.
        waitUntil(timeoutMillis = 10_000) { active()?.messages?.size == count }
        return active()!!.messages.last().text
    }

    @Test
    fun sendStreamsReplyAndOnlyNewConversationGetsAiTitle() {
        // Only api is changed in the starting state, so the app opens on the default conversation.
        val activity = launchApp { it.copy(api = StandIns.api) }
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            send("你好呀")
            assertEquals("小璃：你说「你好呀」，我在听。", awaitReply(2))
            onNodeWithText("小璃：你说「你好呀」，我在听。").assertExists()
            onNodeWithContentDescription("对话列表").performClick()
            // Starts a second conversation, and the next message goes into it.
            onNodeWithText("新对话").performClick()
            send("周末去看海吧")
            awaitReply(2)
            // The title is waited for separately from the reply, and it must equal the first
            // message's text.
            waitUntil(timeoutMillis = 10_000) { active()?.title == "周末去看海吧" }
            // The first conversation, titled 聊天 when it was made, keeps its title.
            assertEquals(listOf("周末去看海吧", "聊天"), storedState().conversations["c1"]!!.map { it.title })
        }
    }

    @Test
    fun messageMenuCopiesDeletesAndRegenerates() {
        // The third argument marks the sender: u1 comes from the user, and a1 is the earlier
        // reply.
        val msgs = listOf(ChatMsgUi("u1", "你好", true), ChatMsgUi("a1", "旧回复", false))
        val activity = launchApp {
            it.copy(api = StandIns.api, conversations = mapOf("c1" to listOf(Conversation("k", "聊天", msgs, 0, 0))))
        }
        runComposeUiTest {
            // The headless host has no system clipboard: this one keeps what is copied.
            val clipboard = object : ClipboardManager {
                var copied: AnnotatedString? = null
                override fun getText() = copied
                override fun setText(annotatedString: AnnotatedString) { copied = annotatedString }
            }
            setContent {
                // LocalClipboardManager is deprecated, so the warning is suppressed in order to
                // provide the recording clipboard.
                @Suppress("DEPRECATION")
                CompositionLocalProvider(LocalClipboardManager provides clipboard) { activity.composeContent!!() }
            }
            // A long press opens the message's menu, and then the item is clicked by its label.
            fun menu(msg: String, item: String) {
                onNodeWithText(msg).performTouchInput { longClick() }
                onNodeWithText(item).performClick()
            }
            menu("旧回复", "复制")
            assertEquals("旧回复", clipboard.getText()?.text)
            menu("旧回复", "重新生成")
            // Regenerating replaces the old reply with a fresh reply to the same user message.
            waitUntil(timeoutMillis = 10_000) { active()?.messages?.last()?.text == "小璃：你说「你好」，我在听。" }
            menu("你好", "删除")
            // After the user message is deleted, only one message remains.
            waitUntil { active()?.messages?.size == 1 }
            // The one message left is the regenerated reply, not the deleted user message.
            assertEquals("小璃：你说「你好」，我在听。", active()!!.messages.single().text)
        }
    }

    @Test
    fun pickedImageGoesOutAsVisionContent() {
        val activity = launchApp { it.copy(api = StandIns.api) }
        // A 64 x 48 PNG is encoded in memory. The checks below expect it to go out as JPEG even
        // though a PNG is picked.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            onNodeWithContentDescription("发送图片").performClick()
            pick(activity, "image/*", "photo.png", png.toByteArray())
            // Waits until the pending image preview appears before typing.
            waitUntil { onAllNodesWithContentDescription("待发送图片").fetchSemanticsNodes().isNotEmpty() }
            send("这是哪里")
            val reply = awaitReply(2)
            assertTrue(reply, reply.startsWith("我看到了你发的图片（image/jpeg，") && reply.endsWith("这是哪里"))
            // The image is stored on the sent user message as a base64 JPEG data URL.
            assertTrue(active()!!.messages.first().imageDataUrl!!.startsWith("data:image/jpeg;base64,"))
            // Sending clears the pending image preview.
            onNodeWithContentDescription("待发送图片").assertDoesNotExist()
        }
    }

    @Test
    fun pickedTextFileIsInlinedAndPdfGoesThroughReadFile() {
        val activity = launchApp { it.copy(api = StandIns.api) }
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            onNodeWithContentDescription("发送文件").performClick()
            // A text file is sent at once, with no typed message. Its contents and a note that no
            // tool call is needed are inlined into the sent text.
            pick(activity, "*/*", "note.txt", "第一行：海边的日程".toByteArray())
            val reply = awaitReply(2)
            val sent = active()!!.messages.first()
            assertTrue(sent.text, "无需调用工具" in sent.text && "第一行：海边的日程" in sent.text)
            assertTrue(reply, reply.startsWith("小璃：你说「我发了一个文件：note.txt"))
            // 27 B is the UTF-8 size of the nine full-width characters, 3 bytes each.
            onNodeWithText("文件 · 27 B").assertExists()
            onNodeWithContentDescription("发送文件").performClick()
            // "%PDF-1.4 fake" is 13 bytes. A PDF is not inlined, so the reply comes from a
            // read_file result.
            pick(activity, "*/*", "report.pdf", "%PDF-1.4 fake".toByteArray())
            val pdfReply = awaitReply(4)
            // The read_file result names the stored copy, ending in _report.pdf, together with its
            // size of 13 bytes.
            assertTrue(pdfReply, pdfReply.startsWith("我读完了文件，开头写着：「文件：") && "_report.pdf，13 字节" in pdfReply)
            // Index 2 is the PDF message, after the text file message and its reply. Its
            // attachment path must point to a file that exists.
            assertTrue(File(active()!!.messages[2].attachmentPath!!).exists())
        }
    }

    @Test
    fun noticeShowsForMissingConfigAndApiErrorAndMessageStays() {
        // Two failures: an empty config, and a model the API rejects. Each one has its own
        // expected notice.
        for ((api, notice) in listOf(
            ApiConfig() to "尚未配置 AI 服务：请在「设置 → AI 服务」填写 API URL 与模型名",
            StandIns.api.copy(model = "nope") to "对话失败：The model `nope` does not exist",
        )) {
            // A fresh app is launched for each case, so state from the first case does not carry
            // into the second.
            val activity = launchApp { it.copy(api = api) }
            runComposeUiTest {
                setContent { activity.composeContent!!() }
                send("在吗")
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(notice).fetchSemanticsNodes().isNotEmpty() }
                // In both cases the sent message is kept and no reply is added, so every stored
                // message is from the user.
                assertEquals("在吗", active()!!.messages.last().text)
                assertTrue(active()!!.messages.all { it.fromUser })
            }
        }
    }

    @Test
    fun conversationsSwitchRenameDeleteAndNew() {
        val a = Conversation("a", "甲", listOf(ChatMsgUi("m", "甲的消息", true)), 0, 0)
        val b = Conversation("b", "乙", emptyList(), 0, 0)
        // b starts as the active conversation, so choosing 甲 must switch to it.
        val activity = launchApp { it.copy(conversations = mapOf("c1" to listOf(a, b)), activeConv = mapOf("c1" to "b")) }
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            onNodeWithContentDescription("对话列表").performClick()
            onNodeWithText("甲").performClick()
            onNodeWithText("甲的消息").assertExists()
            assertEquals("a", storedState().activeConv["c1"])
            onNodeWithContentDescription("对话列表").performClick()
            // Index 0 is 甲's rename button, because a is listed first.
            onAllNodesWithContentDescription("重命名")[0].performClick()
            onNode(hasSetTextAction() and hasText("甲")).performTextReplacement("丙")
            onNodeWithText("确定").performClick()
            // Renaming keeps the order of the list and changes only the title.
            waitUntil { storedState().conversations["c1"]!!.map { it.title } == listOf("丙", "乙") }
            // Deleting the active one moves to the first remaining.
            onAllNodesWithContentDescription("删除")[0].performClick()
            waitUntil { storedState().conversations["c1"]!!.map { it.id } == listOf("b") }
            // The active conversation moves to b, the first one remaining.
            assertEquals("b", storedState().activeConv["c1"])
            // The new-conversation button is tapped from the list that is still open.
            onNodeWithText("新对话").performClick()
            waitUntil { storedState().conversations["c1"]!!.size == 2 }
            val s = storedState()
            // The new conversation is placed first.
            assertEquals(listOf("新对话", "乙"), s.conversations["c1"]!!.map { it.title })
            // The new conversation also becomes the active one.
            assertEquals(s.conversations["c1"]!![0].id, s.activeConv["c1"])
        }
    }
}
