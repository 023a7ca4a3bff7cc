/*
 * One playable file with optional schedule strings and video-wall tiling, which defaults to a
 * single tile.
 */
package com.zennerel.firestick.api

data class MediaItem(
    val id: String,
    val filename: String,
    val content_type: String,
    val storage_path: String,
    val start_time: String? = null,
    val end_time: String? = null,
    val days: String? = null,
    val is_videowall: Boolean = false,
    val tile_index: Int = 0,
    val total_tiles: Int = 1,
) {
    /**
     * The kind comes from the MIME prefix, so a type such as text/html is neither video nor image.
     */
    val isVideo get() = content_type.startsWith("video/")
    val isImage get() = content_type.startsWith("image/")
}
