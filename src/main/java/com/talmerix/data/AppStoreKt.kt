@file:JvmName("AppStoreKt")

package com.talmerix.data

import com.talmerix.ui.screens.CharacterUi

/**
 * Replaces any stored character list whenever a loaded state has seeded false, then gets
 * persisted.
 */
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
