package com.talmerix.ui.screens

import androidx.compose.runtime.MutableState

import com.talmerix.data.ApiConfig
import com.talmerix.data.ChatApi

// 测试连接，写回结果文本，并结束 testing 状态
suspend fun settingsTestConnection(
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    model: MutableState<String>,
    testResult: MutableState<String>,
    testing: MutableState<Boolean>,
) {
    // Trimmed so stray whitespace from the text fields never reaches the request.
    val config = ApiConfig(
        baseUrl = baseUrl.value.trim(),
        apiKey = apiKey.value.trim(),
        model = model.value.trim(),
    )
    val result = ChatApi.testConnection(config)
    // A failure without a message falls back to the default text.
    testResult.value =
        result.fold(
            onSuccess = { "✓ $it" },
            onFailure = { "✗ ${it.message ?: "连接失败"}" }
        )
    // Cleared only after testResult is set, so the result is shown before testing ends.
    testing.value = false
}
