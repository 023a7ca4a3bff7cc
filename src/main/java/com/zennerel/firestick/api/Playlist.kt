/*
 * Playlist settings; item_duration defaults to 8 and looping is on.
 */
package com.zennerel.firestick.api

data class Playlist(
    val id: String,
    val name: String,
    val item_duration: Int = 8,
    val loop: Boolean = true,
)
