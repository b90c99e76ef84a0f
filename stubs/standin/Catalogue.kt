package standin

/*
 * Stand-in data: the small song catalogue that the music-site stand-in searches and the chat
 * stand-in picks from. Invented songs; a VIP song has no free play URL.
 */

data class Song(val id: Int, val hash: String, val name: String, val artist: String, val album: String, val durationMs: Long, val vip: Boolean)

val catalogue = listOf(
    Song(1001, "A1B2C3D4E5F60718293A4B5C6D7E8F90", "晴空", "林夏", "夏日集", 2000, false),
    Song(1002, "B2C3D4E5F60718293A4B5C6D7E8F90A1", "星河", "周默", "夜行", 2000, false),
    Song(1003, "C3D4E5F60718293A4B5C6D7E8F90A1B2", "海风", "林夏", "夏日集", 2000, true),
    Song(1004, "D4E5F60718293A4B5C6D7E8F90A1B2C3", "雨巷", "陈蓝", "旧城", 2000, false),
    Song(1005, "E5F60718293A4B5C6D7E8F90A1B2C3D4", "月光", "周默", "夜行", 2000, true),
)
