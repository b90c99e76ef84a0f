package com.kyant.backdrop.effects

import com.kyant.backdrop.BackdropEffectScope

/* Stand-ins for the backdrop effects: the plain renderer applies none of them. */

fun BackdropEffectScope.vibrancy() {}

@Suppress("UNUSED_PARAMETER")
fun BackdropEffectScope.blur(radius: Float) {}

@Suppress("UNUSED_PARAMETER")
fun BackdropEffectScope.lens(
    refractionHeight: Float,
    refractionAmount: Float,
    depthEffect: Boolean = false,
    chromaticAberration: Boolean = false,
) {}
