/*
 * Sends the song's id as a JSON body to the record_play endpoint.
 */
package ir.privolin.app

import org.json.JSONObject

suspend fun recordPlay(client: PrivolinApiClient, song: Song) {
    client.postJson("record_play", JSONObject().put("song_id", song.id))
}
