package com.talmerix.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import com.talmerix.R

private val AVATARS = intArrayOf(
    R.drawable.avatar_1, R.drawable.avatar_2, R.drawable.avatar_3, R.drawable.avatar_4,
    R.drawable.avatar_5, R.drawable.avatar_6, R.drawable.avatar_7, R.drawable.avatar_8,
)

/** A round avatar: the picked image file when there is one that decodes, else the built-in avatar chosen by [seed]. */
@Composable
fun AvatarView(avatarPath: String?, seed: Int, name: String, size: Dp) {
    val resources = LocalContext.current.resources
    val bitmap = remember(avatarPath, seed) {
        (avatarPath?.let { BitmapFactory.decodeFile(it) }
            ?: BitmapFactory.decodeResource(resources, AVATARS[Math.floorMod(seed, AVATARS.size)])).asImageBitmap()
    }
    Image(bitmap, contentDescription = name, modifier = Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
}
