package com.talmerix

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import com.talmerix.data.AppStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsFirstCharactersChatWithTabs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("com.talmerix", activity.packageName)
        runComposeUiTest {
            setContent { activity.composeContent!!() }
            for (label in listOf("聊天", "伴侣", "日记", "设置")) onNodeWithText(label).assertExists()
            assertTrue(onAllNodesWithText("小璃").fetchSemanticsNodes().isNotEmpty())
        }
        assertEquals(listOf("小璃", "阿澈", "Luna"), AppStore.load(activity).characters.map { it.name })
    }
}
