/*
 * Provides theme-dependent glass colors and a Compose modifier that draws a glass surface over a
 * Backdrop. The modifier reads global GlassParams from a static composition local and adds them to
 * its own arguments. It converts the sums to pixels and builds a vibrancy, blur and lens effect
 * chain that is remembered by those pixel values. It then calls drawBackdrop, adding a surface
 * fill only when a tint is given.
 */
package com.talmerix.ui.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.BackdropEffectScope
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import com.talmerix.data.GlassParams

/** Тона для стекла. */
object Glass {
    /**
     * Follows the system dark setting: white at 10% alpha in dark mode, 46% in light mode.
     */
    @Composable
    fun containerTint(): Color =
        if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.10f)
        else Color.White.copy(alpha = 0.46f)

    /** Заливка таббара. */
    @Composable
    fun barTint(): Color =
        if (isSystemInDarkTheme()) Color(0xFF141927).copy(alpha = 0.55f)
        else Color(0xFFF6F8FE).copy(alpha = 0.55f)

    val accent = Color(0xFF3D8BFF)
}

/** Глобальные параметры стекла, добавляемые к аргументам [liquidGlass]. */
val LocalGlassParams = staticCompositionLocalOf { GlassParams() }

/**
 * Стеклянный модификатор поверх [backdrop].
 *
 * Эффект цепочки:
 *  1. `vibrancy()`;
 *  2. `blur(...)` — размывает фон;
 *  3. `lens(...)` — линза/рефракция по краям;
 *  4. опциональная заливка `tint` и `Highlight.Default`.
 */
@Composable
fun Modifier.liquidGlass(
    backdrop: Backdrop,
    shape: () -> Shape = { RoundedCornerShape(28.dp) },
    blurRadius: Dp = 16.dp,
    lensHeight: Dp = 18.dp,
    lensAmount: Dp = 22.dp,
    chromaticAberration: Boolean = false,
    /** Цвет заливки поверхности стекла; null — без заливки. */
    tint: Color? = null,
    /** Показывать ли стандартный `Highlight.Default`. */
    showHighlight: Boolean = true,
): Modifier {
    val density = LocalDensity.current
    // Without a provider up the tree, this is the default GlassParams().
    val params = LocalGlassParams.current
    // Global and local radii add: 16dp plus a blurRadiusDp of 4 gives 20dp, which is 40px at
    // density 2.
    val blurPx = with(density) { (blurRadius + params.blurRadiusDp.dp).toPx() }
    // Доли рефракции переводятся в dp-поправку (×48dp) поверх базового lens.
    val lensHPx = with(density) {
        (lensHeight + (params.refractionHeightFrac * 48f).dp).toPx()
    }
    // For example, a refractionAmountFrac of 0.5 adds 24dp to the default 22dp, giving 46dp before
    // pixel conversion.
    val lensAPx = with(density) {
        (lensAmount + (params.refractionAmountFrac * 48f).dp).toPx()
    }
    // Either source can turn aberration on, so the argument alone cannot switch off a positive
    // global value.
    val chroma = chromaticAberration || params.chromaticAberration > 0f
    // Keyed on pixel values, so the lambda is rebuilt when the effective sizes change, including a
    // density change.
    val effects: BackdropEffectScope.() -> Unit = remember(blurPx, lensHPx, lensAPx, chroma) {
        {
            vibrancy()
            blur(blurPx)
            lens(lensHPx, lensAPx, chromaticAberration = chroma)
        }
    }
    val highlight: () -> Highlight? = remember(showHighlight) {
        { if (showHighlight) Highlight.Default else null }
    }
    // onDrawSurface is passed only with a tint; its remembered lambda fills the surface area with
    // that color.
    return if (tint != null) {
        this.drawBackdrop(
            backdrop = backdrop,
            shape = shape,
            effects = effects,
            highlight = highlight,
            onDrawSurface = remember(tint) {
                { drawRect(tint) }
            },
        )
    } else {
        this.drawBackdrop(
            backdrop = backdrop,
            shape = shape,
            effects = effects,
            highlight = highlight,
        )
    }
}
