package com.talmerix.data

import android.content.Context
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object AppStore {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private fun storeFile(context: Context): File = File(context.filesDir, "talmerix_store.json")

    fun load(context: Context): AppState {
        val file = storeFile(context)
        // Any read or decode failure gives null, so a corrupt file loads as a fresh AppState and
        // is then reseeded and overwritten.
        val stored = runCatching {
            if (file.exists()) json.decodeFromString<AppState>(file.readText()) else null
        }.getOrNull()
        // An unreadable file is moved aside first, so its data is not lost when the fresh state is saved.
        if (stored == null && file.exists()) file.renameTo(File(file.path + ".bak"))
        val state = stored ?: AppState()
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
        // Write failures are swallowed; the caller never learns the state was not saved.
        runCatching {
            val file = storeFile(context)
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(state))
        }
    }
}
