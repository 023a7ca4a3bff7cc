package com.zennerel.firestick.api

/**
 * Answer of api/tv/sync/: the playlist with its media in play order, a version that changes with
 * them, and a remote command ("exit" or "reboot") when one is queued.
 */
data class SyncResponse(
    val version: String?,
    val playlist: Playlist?,
    val media: List<MediaItem>,
    val command: String? = null,
)
