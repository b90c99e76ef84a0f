package com.talmerix

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Moments and the diary, driven from MainActivity against the chat and sites stand-ins. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class JournalTest {
    @Test
    fun momentsPostCommentAiCommentAiPostAndDelete() {
        val activity = launchApp { it.copy(api = StandIns.api) }
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            onNodeWithText("伴侣").performClick()
            // Profile 0 is 小璃 (c1), the author of the AI comments and posts asserted below.
            onAllNodesWithContentDescription("资料")[0].performClick()
            onNodeWithText("朋友圈").performClick()
            // The image must be attached before the text is typed and posted, so the post carries
            // exactly one image path.
            onNodeWithContentDescription("添加图片").performClick()
            pickImage(activity)
            onNodeWithText("分享新鲜事…").performTextInput("今天去看海")
            onNodeWithText("发布").performClick()
            // 发布后小璃用 AI 评论
            waitUntil(timeoutMillis = 10_000) { storedState().moments.singleOrNull()?.comments?.size == 1 }
            val posted = storedState().moments.single()
            assertEquals(listOf("user", "今天去看海"), listOf(posted.authorId, posted.content))
            assertTrue(File(posted.imagePaths.single()).isFile)
            assertEquals("c1", posted.comments.single().authorId)
            // The shown comment is the author's name, a full-width colon, then the reply; the
            // quoted text inside the reply shows that the model was sent the post as "朋友圈动态：我
            // 说：今天去看海".
            onNodeWithText("小璃：小璃：你说「朋友圈动态：我 说：今天去看海」，我在听。").assertExists()

            onNodeWithText("评论").performTextInput("好想一起去")
            onNodeWithContentDescription("发送评论").performClick()
            onNodeWithText("AI 评论").performClick()
            waitUntil(timeoutMillis = 10_000) { storedState().moments.single().comments.size == 3 }
            // The user's comment lands between the first and second AI comments, in the order they
            // were added.
            assertEquals(listOf("c1", "user", "c1"), storedState().moments.single().comments.map { it.authorId })
            assertEquals("好想一起去", storedState().moments.single().comments[1].content)

            onNodeWithText("AI 发动态").performClick()
            // Waits for a post by c1 that has an image, which separates the AI post from the
            // user's earlier one.
            waitUntil(timeoutMillis = 10_000) { storedState().moments.any { it.authorId == "c1" && it.imagePaths.isNotEmpty() } }
            // The AI post is last in the stored list, because storage appends and only the screen
            // shows it first.
            val aiPost = storedState().moments.last()
            assertEquals("小璃：你说「发一条朋友圈」，我在听。", aiPost.content)
            // The AI post's image is kept in the same albums folder that the album search uses.
            assertTrue(File(aiPost.imagePaths.single()).parentFile == File(activity.filesDir, "albums"))

            // 最新的在前：第一条是 AI 发的
            onAllNodesWithContentDescription("删除动态")[0].performClick()
            waitForIdle()
            // Deleting UI row 0 removed the AI post and left only the user's post.
            assertEquals(listOf(posted.id), storedState().moments.map { it.id })
        }
    }

    @Test
    fun diaryAddAiWriteAndDelete() {
        val activity = launchApp { it.copy(api = StandIns.api) }
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            onNodeWithText("日记").performClick()
            onNodeWithText("今天发生了什么…").performTextInput("和小璃聊了很久")
            onNodeWithText("添加").performClick()
            onNodeWithText("AI 写今天的日记").performClick()
            // The hand-written entry and the AI entry are both stored before the destructuring
            // below.
            waitUntil(timeoutMillis = 10_000) { storedState().diaries.size == 2 }
            // Stored oldest first, so the user's entry comes before the AI's.
            val (mine, ai) = storedState().diaries
            // The AI entry's date must equal today's date in this yyyy-MM-dd form.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            // A hand-written entry has author "user" and no authorId.
            assertEquals(listOf("user", null, "和小璃聊了很久"), listOf(mine.author, mine.authorId, mine.content))
            assertEquals(listOf("ai", "c1", today), listOf(ai.author, ai.authorId, ai.date))
            onNodeWithText("我").assertExists()
            onNodeWithText("小璃").assertExists()
            // 最新的在前：第二条是自己写的
            onAllNodesWithContentDescription("删除日记")[1].performClick()
            waitForIdle()
            // What remains equals the AI entry as it was read before the delete.
            assertEquals(listOf(ai), storedState().diaries)
        }
    }
}
