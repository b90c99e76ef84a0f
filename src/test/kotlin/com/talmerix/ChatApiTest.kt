/*
 * Tests ChatApi against a local NanoHTTPD server that answers every request with one fixed status
 * and body. The use helper starts the server around each call and stops it afterwards. The cases
 * cover joining streamed deltas, error messages for API and HTTP failures, the limit on tool-call
 * rounds, and read_file staying inside its folder. Two cases call StandIns.api instead of the
 * local server.
 */
package com.talmerix

import com.talmerix.data.ApiConfig
import com.talmerix.data.ChatApi
import com.talmerix.data.ChatMessage
import fi.iki.elonen.NanoHTTPD
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatApiTest {
    /** Answers every request with [status] and [body], counting them. */
    private class Fixed(val status: Int, val body: String) : NanoHTTPD("127.0.0.1", 0) {
        /**
         * Read after use returns, to check how many requests reached the server.
         */
        var requests = 0
        override fun serve(session: IHTTPSession): Response {
            requests++
            session.parseBody(HashMap())
            // Response.Status.lookup turns the numeric status into NanoHTTPD's status value, such
            // as 500 for the error case.
            return newFixedLengthResponse(Response.Status.lookup(status), "application/json", body)
        }
    }

    private val hi = listOf(ChatMessage("user", "hi"))

    /**
     * Port 0 lets the system choose a free port. The config points at listeningPort, which is read
     * after start, with an empty key and model "m".
     */
    private fun <T> Fixed.use(block: suspend (ApiConfig) -> T): T {
        start()
        try {
            return runBlocking { block(ApiConfig("http://127.0.0.1:$listeningPort", "", "m")) }
        } finally {
            // stop runs in finally, so the server is freed even when the block throws.
            stop()
        }
    }

    @Test
    fun streamJoinsDeltasAndStopsAtDone() {
        fun data(delta: String) = "data: {\"choices\":[{\"delta\":$delta}]}\n\n"
        // The stream holds a comment line, a delta without content, and one event after [DONE].
        // The expected two-character text shows that comments and empty deltas add nothing and
        // that events after [DONE] are never read.
        val sse = data("{\"content\":\"你\"}") + ": keep-alive\n\n" + data("{}") + data("{\"content\":\"好\"}") +
            "data: [DONE]\n\n" + data("{\"content\":\"晚到\"}")
        val got = StringBuilder()
        val result = Fixed(200, sse).use { cfg -> ChatApi.streamChat(cfg, hi) { got.append(it) } }
        assertEquals(true, result.isSuccess)
        assertEquals("你好", got.toString())
    }

    @Test
    fun errorsCarryTheApiMessageElseTheHttpCode() {
        val unknownModel = StandIns.api.copy(model = "nope")
        // No local server is used here. The message is expected to be the error text the API
        // itself returned.
        val message = runBlocking { ChatApi.chatWithTools(unknownModel, hi, null) }.exceptionOrNull()?.message
        assertEquals("The model `nope` does not exist", message)
        // A body that is not JSON leaves only the HTTP status for the message.
        val plain = Fixed(500, "oops").use { cfg -> ChatApi.chatOnce(cfg, hi) }
        assertEquals("HTTP 500", plain.exceptionOrNull()?.message)
    }

    @Test
    fun moreThanFiveToolRoundsFails() {
        // Every reply is the same read_file tool call, so the exchange never reaches a final
        // answer on its own.
        val call = "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"\",\"tool_calls\":[{\"id\":\"c\",\"type\":\"function\"," +
            "\"function\":{\"name\":\"read_file\",\"arguments\":\"{\\\"path\\\":\\\"/nope.txt\\\"}\"}}]}}]}"
        val server = Fixed(200, call)
        val result = server.use { cfg -> ChatApi.chatWithTools(cfg, hi, null) }
        assertEquals("工具调用轮次过多（超过 5 轮）", result.exceptionOrNull()?.message)
        // Exactly five requests reach the server: the round limit ends the exchange before a sixth
        // call.
        assertEquals(5, server.requests)
    }

    @Test
    fun readFileReadsOnlyInsideTheFolder() {
        val dir = createTempDirectory().toFile()
        val folder = File(dir, "attachments").apply { mkdirs() }
        File(folder, "note.txt").writeText("海边的日程")
        // secret.txt sits next to the attachments folder, not inside it.
        File(dir, "secret.txt").writeText("私密内容")
        fun read(path: String) = runBlocking {
            ChatApi.chatWithTools(StandIns.api, listOf(ChatMessage("user", "请使用 read_file 工具读取内容：$path")), folder)
        }.getOrThrow()
        assertEquals("我读完了文件，开头写着：「海边的日程」", read("$folder/note.txt"))
        // Both an absolute path outside the folder and a path that climbs out with .. must be
        // refused, and the secret text must not appear in the reply.
        for (outside in listOf("$dir/secret.txt", "$folder/../secret.txt")) {
            val reply = read(outside)
            assertTrue(reply, reply.startsWith("我读完了文件，开头写着：「只能读取用户发送的文件：") && "私密内容" !in reply)
        }
    }
}
