/*
 * Drives the companion tab through MainActivity's Compose content: opening a chat from the
 * character list, creating then editing a character, deleting one together with its chats, and
 * filling an album by AI image search. Each test seeds the store through launchApp, optionally
 * changing the seeded state, and renders activity.composeContent inside runComposeUiTest. It finds
 * buttons by text or content description and checks outcomes by reloading the saved state with
 * storedState rather than by reading the UI. Indexed lookups such as [1] depend on the seeded
 * order 小璃, 阿澈, Luna. pickImage answers the picker that the preceding click opened.
 */
package com.talmerix

import android.net.Uri
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import com.talmerix.data.Conversation
import com.talmerix.ui.screens.ChatMsgUi
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Answers the image picker the app just opened with a small PNG, as the system picker would. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.pickImage(activity: MainActivity) {
    // An 8×8 RGB image written by ImageIO, so the answered URI points at a real PNG file and not
    // an empty one.
    val png = File(activity.cacheDir, "pick.png").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }
    // Must come right after the click that opened the picker, because answerPicker answers the
    // next activity started for a result.
    answerPicker(activity, Uri.fromFile(png))
    // Lets the delivered result settle into Compose state before the caller clicks save or
    // asserts.
    waitForIdle()
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CompanionTest {
    @Test
    fun pickingACharacterOpensTheChatOnIt() {
        val activity = launchApp()
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            onNodeWithText("伴侣").performClick()
            for (name in listOf("小璃", "阿澈", "Luna")) onNodeWithText(name).assertExists()
            // The second chat button belongs to the second seeded character, 阿澈; leaving the list
            // is shown by its "我的伴侣" header being gone.
            onAllNodesWithContentDescription("聊天")[1].performClick()
            onNodeWithText("我的伴侣").assertDoesNotExist()
            onNodeWithText("阿澈").assertExists()
        }
    }

    @Test
    fun createThenEditKeepsTheAssignedId() {
        val activity = launchApp()
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            onNodeWithText("伴侣").performClick()
            onNodeWithContentDescription("创建角色").performClick()
            onNodeWithText("名字").performTextInput("小满")
            onNodeWithText("人设").performTextInput("爱看书的学妹")
            // Mixes an ASCII comma, a full-width "，" and spaces; the assertion below expects all
            // of them to split and trim to three traits.
            onNodeWithText("性格特质（逗号分隔）").performTextInput("安静, 好奇，温柔")
            onNodeWithContentDescription("更换头像").performClick()
            pickImage(activity)
            onNodeWithText("保存").performClick()
            waitForIdle()
            val made = storedState().characters.last()
            assertEquals(listOf("小满", "爱看书的学妹", listOf("安静", "好奇", "温柔")), listOf(made.name, made.tagline, made.traits))
            // The new id begins with "c", and the avatar was kept as a file at avatarPath.
            assertTrue(made.id.startsWith("c") && File(made.avatarPath!!).isFile)

            // Index 3 is the fourth edit button, the new character after the three seeded ones; it
            // is scrolled to first because the list may run past the screen.
            onAllNodesWithContentDescription("编辑")[3].performScrollTo().performClick()
            onNodeWithText("名字").performTextReplacement("小满满")
            onNodeWithText("保存").performClick()
            waitForIdle()
            // Editing changes only the name and keeps id, traits and avatarPath, and the count
            // staying at 4 shows the entry was replaced rather than appended.
            assertEquals(made.copy(name = "小满满"), storedState().characters.last())
            assertEquals(4, storedState().characters.size)
        }
    }

    @Test
    fun deletingFromTheProfileDropsItsChatsAndChatFallsBackToTheFirst() {
        val chat = listOf(ChatMsgUi("u1", "你好", true))
        // Gives 阿澈 (c2) one message and one conversation, so the test can check that deleting the
        // character also removes them.
        val activity = launchApp { s ->
            s.copy(messages = mapOf("c2" to chat), conversations = mapOf("c2" to listOf(Conversation("k", "聊天", chat, 1, 1))))
        }
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            onNodeWithText("伴侣").performClick()
            // Opens 阿澈's chat first, so the chat tab is showing the character that is about to be
            // deleted.
            onAllNodesWithContentDescription("聊天")[1].performClick()
            onNodeWithText("伴侣").performClick()
            onAllNodesWithContentDescription("资料")[1].performClick()
            onNodeWithText("删除").performClick()
            onNodeWithText("删除 阿澈？").assertExists()
            // The profile's own delete button and the dialog's confirm button both read "删除";
            // onLast picks the confirm button.
            onAllNodesWithText("删除").onLast().performClick()
            waitForIdle()
            val s = storedState()
            assertEquals(listOf("小璃", "Luna"), s.characters.map { it.name })
            assertTrue("c2" !in s.messages && "c2" !in s.conversations)
            // With c2 gone, the chat tab falls back to the first remaining character, 小璃.
            onNodeWithText("聊天").performClick()
            onNodeWithText("小璃").assertExists()
        }
    }

    @Test
    fun albumAiFindDownloadsImagesAndOneCanBeRemoved() {
        val activity = launchApp { it.copy(api = StandIns.api) }
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            onNodeWithText("伴侣").performClick()
            // Profile 0 is 小璃, whose id c1 is the album key read below.
            onAllNodesWithContentDescription("资料")[0].performClick()
            onNodeWithText("相册").performClick()
            onNodeWithText("AI 找图").performClick()
            // Waits until the "找图中…" progress text is gone and the album has been saved, since the
            // search runs off the UI thread.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("找图中…").fetchSemanticsNodes().isEmpty() && "c1" in storedState().albums }
            val album = storedState().albums.getValue("c1")
            assertEquals(3, album.size)
            assertEquals(setOf("小璃的日常", "小璃的风景"), album.map { it.caption }.toSet())
            // Every downloaded image is stored under filesDir/albums.
            assertTrue(album.all { File(it.path).isFile && File(it.path).parentFile == File(activity.filesDir, "albums") })
            onAllNodesWithContentDescription("移除")[0].performClick()
            waitForIdle()
            // Removing the first image leaves the rest in their order, which is exactly
            // album.drop(1).
            assertEquals(album.drop(1), storedState().albums.getValue("c1"))
        }
    }

    @Test
    fun albumFallsBackToTheNameWhenTheModelFails() {
        // The model name "missing" makes the chat call fail, so no captions come from the model.
        val activity = launchApp { it.copy(api = StandIns.api.copy(model = "missing")) }
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            onNodeWithText("伴侣").performClick()
            onAllNodesWithContentDescription("资料")[1].performClick()
            onNodeWithText("相册").performClick()
            onNodeWithText("AI 找图").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("找图中…").fetchSemanticsNodes().isEmpty() && "c2" in storedState().albums }
            // Both images fall back to the character's name as their caption.
            assertEquals(listOf("阿澈", "阿澈"), storedState().albums.getValue("c2").map { it.caption })
        }
    }
}
