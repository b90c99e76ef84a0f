/*
 * Keeps the whole app state as one JSON file in the app's private files directory. load decodes
 * it, falling back to a default AppState when the file is missing or fails to decode, and on an
 * unseeded state adds the built-in characters and writes them back through save. save always
 * rewrites the complete state.
 */
@file:JvmName("AppStoreKt")

package com.talmerix.data

import android.content.Context
import com.talmerix.ui.screens.CharacterUi
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object AppStore {
    /**
     * Unknown keys are skipped, so files holding extra fields still decode; defaults are written,
     * so every field appears in the file.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private fun storeFile(context: Context): File = File(context.filesDir, "talmerix_store.json")

    fun load(context: Context): AppState {
        val file = storeFile(context)
        val stored = runCatching {
            if (file.exists()) json.decodeFromString<AppState>(file.readText()) else null
        }.getOrNull()
        // An unreadable file is moved aside first, so its data is not lost when the fresh state is saved.
        if (stored == null && file.exists()) file.renameTo(File(file.path + ".bak"))
        val state = stored ?: AppState()
        // A stored state already marked seeded is returned unchanged, with no save.
        if (state.seeded) return state

        // First launch: add the built-in characters and persist right away.
        val seededState = state.copy(
            characters = SeedCharacters,
            seeded = true,
        )
        save(context, seededState)
        return seededState
    }

    fun save(context: Context, state: AppState) {
        // Write errors are swallowed, so a failed save never reaches the caller.
        runCatching {
            val file = storeFile(context)
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(state))
        }
    }
}

val SeedCharacters = listOf(
    CharacterUi(
        "c1",
        "小璃",
        0,
        null,
        "温柔元气，永远接住你的情绪。",
        listOf("温柔", "元气", "倾听"),
    ),
    CharacterUi(
        "c2",
        "阿澈",
        3,
        null,
        "冷静毒舌，逻辑控，帮你把事情想清楚。",
        listOf("理性", "毒舌", "高效"),
    ),
    CharacterUi(
        "c3",
        "Luna",
        5,
        null,
        "神秘浪漫，陪你数星星的深夜搭子。",
        listOf("神秘", "浪漫", "治愈"),
    ),
)
