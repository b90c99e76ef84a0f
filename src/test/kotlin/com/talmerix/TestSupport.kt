package com.talmerix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.talmerix.data.ApiConfig
import com.talmerix.data.AppState
import com.talmerix.data.AppStore
import fi.iki.elonen.NanoHTTPD
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ChatStandIn
import standin.SitesStandIn

/** The outside-server stand-ins, started once in this JVM on free loopback ports. */
object StandIns {
    val chat: ChatStandIn by lazy { ChatStandIn().apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) } }
    val sites: SitesStandIn by lazy { SitesStandIn().apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) } }

    /** The API settings that reach the chat stand-in. */
    val api get() = ApiConfig(baseUrl = chat.baseUrl, apiKey = "", model = ChatStandIn.MODEL)
}

/**
 * Writes [change] of the stored state (seeded as on first launch), points the music and image
 * sites at the stand-in, then starts MainActivity.
 */
fun launchApp(change: (AppState) -> AppState = { it }): MainActivity {
    MusicServer.sitesBase = StandIns.sites.baseUrl
    val app = RuntimeEnvironment.getApplication()
    AppStore.save(app, change(AppStore.load(app)))
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Answers the picker the app just started for a result with [uri], as the system would; gives the intent it was started with. */
fun answerPicker(activity: Activity, uri: Uri): Intent {
    val started = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    return started.intent
}

/** The stored state, as the app last saved it. */
fun storedState(): AppState = AppStore.load(RuntimeEnvironment.getApplication())
