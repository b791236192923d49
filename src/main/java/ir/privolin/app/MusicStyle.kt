/*
 * Plain music style record; musicCount defaults to zero when omitted.
 */
package ir.privolin.app

data class MusicStyle(
    val id: Int,
    val name: String,
    val musicCount: Int = 0
)
