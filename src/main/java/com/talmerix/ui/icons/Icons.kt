package com.talmerix.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector

// The app's icons, taken from Material's core icon set.
val iconChat: ImageVector get() = Icons.Filled.Email
val iconPerson: ImageVector get() = Icons.Filled.Person
val iconDiary: ImageVector get() = Icons.Filled.Create
val iconSettings: ImageVector get() = Icons.Filled.Settings
val iconPlus: ImageVector get() = Icons.Filled.Add
val iconChevronRight: ImageVector get() = Icons.AutoMirrored.Filled.KeyboardArrowRight
val iconPalette: ImageVector get() = Icons.Filled.Face
val iconWarning: ImageVector get() = Icons.Filled.Warning
val iconClose: ImageVector get() = Icons.Filled.Close
val iconSend: ImageVector get() = Icons.AutoMirrored.Filled.Send
val iconBack: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
val iconList: ImageVector get() = Icons.AutoMirrored.Filled.List
val iconMusic: ImageVector get() = Icons.Filled.PlayArrow
val iconDelete: ImageVector get() = Icons.Filled.Delete
val iconEdit: ImageVector get() = Icons.Filled.Edit
