/*
 * Plain playlist record: id, name and total song count.
 */
package ir.privolin.app

data class PlaylistModel(
    val id: Int,
    val name: String,
    val totalSongs: Int
)
