/*
 * Holds one song from either of two search sources and builds it from each source's JSON object,
 * filling in defaults for missing fields. The two factory functions map each source's field names
 * onto the same constructor, set the source tag and derive the VIP flag. displayTime then formats
 * the stored duration for display.
 */
package com.talmerix.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

@Serializable
data class MusicTrack(
    val id: String,
    val name: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val coverUrl: String?,
    val source: String, // "kugou" | "netease"
    val isVip: Boolean = false,
    val playUrl: String? = null,
) {
    /**
     * Shows whole minutes and zero-padded seconds and drops leftover milliseconds. Minutes are not
     * wrapped into hours, so 185000 gives "3:05" and 3725000 gives "62:05". A zero or negative
     * duration gives an empty string.
     */
    val displayTime: String
        get() {
            if (durationMs <= 0) return ""
            val sec = durationMs / 1000
            val m = sec / 60
            val s = sec % 60
            return "$m:${s.toString().padStart(2, '0')}"
        }

    companion object {
        fun fromKugou(o: JsonObject): MusicTrack {
            // Any nonzero PayType marks the track as VIP; a missing or non-integer value counts as
            // 0.
            val payType = o["PayType"]?.jsonPrimitive?.intOrNull ?: 0
            val hash = o["FileHash"]?.jsonPrimitive?.contentOrNull ?: ""
            return MusicTrack(
                id = hash,
                name = o["SongName"]?.jsonPrimitive?.contentOrNull ?: "未知歌曲",
                artist = o["SingerName"]?.jsonPrimitive?.contentOrNull ?: "",
                album = o["AlbumName"]?.jsonPrimitive?.contentOrNull ?: "",
                // "Duration" is only consulted when "TimeLength" is absent
                durationMs = (o["TimeLength"]?.jsonPrimitive?.contentOrNull
                    ?: o["Duration"]?.jsonPrimitive?.intOrNull?.toString()
                    ?: "").toLongOrNull() ?: 0L,
                coverUrl = null,
                source = "kugou",
                isVip = payType != 0,
            )
        }

        fun fromNetease(o: JsonObject): MusicTrack {
            val fee = o["fee"]?.jsonPrimitive?.intOrNull ?: 0
            val privilege = o["privilege"]?.jsonObject
            val privFee = privilege?.get("fee")?.jsonPrimitive?.intOrNull ?: 0
            val pl = privilege?.get("pl")?.jsonPrimitive?.intOrNull ?: 0
            // The track counts as VIP when any of the three values is nonzero, and each missing
            // one counts as 0.
            val isVip = fee != 0 || privFee != 0 || pl != 0

            // Artist entries without a name are dropped and the rest are joined, so artists A and
            // B become "A / B". If "ar" is not an array, the artist is empty.
            val artists = (o["ar"] as? JsonArray)?.mapNotNull {
                it.jsonObject["name"]?.jsonPrimitive?.contentOrNull
            }.orEmpty()
            val al = o["al"]?.jsonObject

            return MusicTrack(
                id = o["id"]?.jsonPrimitive?.intOrNull?.toString() ?: "",
                name = o["name"]?.jsonPrimitive?.contentOrNull ?: "未知歌曲",
                artist = artists.joinToString(" / "),
                album = al?.get("name")?.jsonPrimitive?.contentOrNull ?: "",
                durationMs = o["dt"]?.jsonPrimitive?.longOrNull ?: 0L,
                coverUrl = al?.get("picUrl")?.jsonPrimitive?.contentOrNull,
                source = "netease",
                isVip = isVip,
            )
        }
    }
}
