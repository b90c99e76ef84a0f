/*
 * Checks MainActivity's start-up against the store file: first-launch seeding and the bottom tabs,
 * recovery from an unreadable store, and migration of per-character message lists into
 * conversations. Two tests build the activity directly, because launchApp would overwrite the
 * store file they set up.
 */
package com.talmerix

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import com.talmerix.ui.screens.ChatMsgUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsFirstCharactersChatWithTabs() {
        // No launchApp here, so the app itself seeds the store, as it does on a first launch.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("com.talmerix", activity.packageName)
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            for (label in listOf("聊天", "伴侣", "日记", "设置")) onNodeWithText(label).assertExists()
            assertTrue(onAllNodesWithText("小璃").fetchSemanticsNodes().isNotEmpty())
        }
        // The seeded state is saved with the three default characters in this order.
        assertEquals(listOf("小璃", "阿澈", "Luna"), storedState().characters.map { it.name })
    }

    @Test
    fun corruptStoreLoadsFreshAndIsSavedAgain() {
        val store = File(RuntimeEnvironment.getApplication().filesDir, "talmerix_store.json")
        // Invalid JSON, so loading cannot parse the store.
        store.writeText("{not json")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            assertTrue(onAllNodesWithText("小璃").fetchSemanticsNodes().isNotEmpty())
        }
        // The fresh seeded state replaced the corrupt file, and the bad bytes were kept verbatim
        // in a .bak file beside it.
        assertTrue(store.readText().contains("\"seeded\":true"))
        assertEquals("{not json", File(store.path + ".bak").readText())
    }

    @Test
    fun oldSingleListMessagesMigrateIntoAConversation() {
        val old = listOf(ChatMsgUi("u1", "还记得我吗", true))
        // Stores only the old messages map for c1, with no conversations.
        val activity = launchApp { it.copy(messages = mapOf("c1" to old)) }
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            // Waits until the migrated conversations have been written back to the store.
            waitUntil(timeoutMillis = 5_000) { storedState().conversations.isNotEmpty() }
            onNodeWithText("还记得我吗", substring = true).assertExists()
        }
        val conv = storedState().conversations.getValue("c1").single()
        // The old list becomes a single conversation with the id "conv_default", and that
        // conversation is marked active for c1.
        assertEquals("conv_default" to old, conv.id to conv.messages)
        assertEquals("conv_default", storedState().activeConv["c1"])
    }
}
