package com.talmerix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.talmerix.ui.TalmeRixApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The album and moments find their images through the local server's /api/images.
        MusicServer.ensureStarted(this)
        setContent { TalmeRixApp() }
    }
}
