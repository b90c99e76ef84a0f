/*
 * Drives the settings tab: wallpaper from a preset and from a picked image, the theme mode across
 * a restart, the API fields with connection tests, and the glass-effect sliders. Each test opens
 * settings through openSettings and checks the result by reloading the store, except the theme
 * test, which also checks the UI after a second launch.
 */
package com.talmerix

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import com.talmerix.data.GlassParams
import com.talmerix.ui.screens.Wallpaper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ChatStandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Renders the app and opens the settings tab.
     */
    private fun ComposeUiTest.openSettings(activity: MainActivity) {
        setContent { activity.composeContent!!() }
        // "设置" can appear in more than one node; requiring a click action picks the tab button.
        onNode(hasText("设置") and hasClickAction()).performClick()
    }

    @Test
    fun wallpaperFromPresetAndPickedImage() {
        val activity = launchApp()
        runComposeUiTest {
            openSettings(activity)
            // The preset labelled 3 is stored as Gradient(2): labels count from 1 and the stored
            // index from 0.
            onNodeWithContentDescription("渐变 3").performClick()
            waitForIdle()
            assertEquals(Wallpaper.Gradient(2), storedState().wallpaper)

            onNodeWithText("选择本地图片").performClick()
            // Copies a real PNG from the app's resources, so the wallpaper copy can be compared
            // byte for byte.
            val picked = File(activity.cacheDir, "wall.png").apply { writeBytes(File("src/main/res/drawable/avatar_2.png").readBytes()) }
            // The wallpaper picker is opened with ACTION_GET_CONTENT.
            assertEquals(Intent.ACTION_GET_CONTENT, answerPicker(activity, Uri.fromFile(picked)).action)
            waitForIdle()
            val local = storedState().wallpaper as Wallpaper.Local
            // The wallpaper is kept as a separate file at local.path whose bytes equal the picked
            // image.
            assertTrue(File(local.path).readBytes().contentEquals(picked.readBytes()))
        }
    }

    @Test
    fun themeModeIsSavedAndKeptAfterRestart() {
        val first = launchApp()
        runComposeUiTest {
            openSettings(first)
            onNodeWithText("深色").performClick()
            waitForIdle()
        }
        // The mode is saved as the string "Dark".
        assertEquals("Dark", storedState().themeMode)
        // A second launch reads the saved mode back from the store.
        val again = launchApp()
        runComposeUiTest {
            openSettings(again)
            onNodeWithText("深色").assertIsSelected()
        }
    }

    @Test
    fun apiFieldsSaveAndTestConnectionReportsBothOutcomes() {
        val activity = launchApp()
        runComposeUiTest {
            openSettings(activity)
            onNode(hasSetTextAction() and hasText("API URL")).performTextInput(StandIns.chat.baseUrl)
            onNode(hasSetTextAction() and hasText("模型名")).performTextInput(ChatStandIn.MODEL)
            waitForIdle()
            // Typing only the URL and the model yields exactly StandIns.api, whose apiKey is
            // empty.
            assertEquals(StandIns.api, storedState().api)

            onNodeWithText("测试连接").performClick()
            // The success text is matched as a substring, since more text may follow the check
            // mark.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("✓ 连接成功", substring = true).fetchSemanticsNodes().isNotEmpty() }

            onNode(hasSetTextAction() and hasText("模型名")).performTextReplacement("no-such-model")
            onNodeWithText("测试连接").performClick()
            // After a failed test the API's error message is shown after "✗ ".
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("✗ The model `no-such-model` does not exist").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun glassPlaygroundSlidersAreSavedAndFoldAndResetWork() {
        val activity = launchApp()
        runComposeUiTest {
            openSettings(activity)
            onNodeWithText("玻璃效果实时调参").performClick()
            onNodeWithText("液态玻璃游乐场").assertExists()
            // Every slider exposes ProgressBarRangeInfo, so this finds all of them in screen
            // order.
            val sliders = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            // Slider 1 sets blurRadiusDp and slider 4 sets chromaticAberration; the expected
            // GlassParams below shows which field each one controls.
            sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
            sliders[4].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            // Equality with a GlassParams that sets only these two fields shows that every other
            // field kept its default.
            waitUntil(timeoutMillis = 5_000) { storedState().glass == GlassParams(blurRadiusDp = 12f, chromaticAberration = 0.5f) }

            // The fold and unfold buttons can sit below the visible area, so each is scrolled to
            // first.
            onNodeWithText("收起").performScrollTo().performClick()
            onNodeWithText("控制面板已折叠").assertExists()
            onNodeWithText("展开").performScrollTo().performClick()
            onNodeWithText("模糊半径（全局）").assertExists()

            onNodeWithText("重置").performScrollTo().performClick()
            // Reset returns every field to its default, which is GlassParams().
            waitUntil(timeoutMillis = 5_000) { storedState().glass == GlassParams() }
        }
    }
}
