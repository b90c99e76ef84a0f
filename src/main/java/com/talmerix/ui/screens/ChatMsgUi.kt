package com.talmerix.ui.screens

import kotlinx.serialization.Serializable

/**
 * Mensagem de chat para a UI (com suporte a anexos de imagem e arquivo).
 */
@Serializable
data class ChatMsgUi(
    val id: String,
    val text: String,
    val fromUser: Boolean,
    /** Foto anexada pelo usuário (data-url). */
    val imageDataUrl: String? = null,
    /** Nome do arquivo anexado. */
    val attachmentName: String? = null,
    /** Tamanho em bytes do arquivo anexado. */
    val attachmentSize: Long = 0,
    /** Caminho local do arquivo anexado. */
    val attachmentPath: String? = null,
)
