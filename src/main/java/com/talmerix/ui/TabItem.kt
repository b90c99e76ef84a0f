/*
 * Pairs a tab's display label with its vector icon.
 */
package com.talmerix.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabItem(val label: String, val icon: ImageVector)
