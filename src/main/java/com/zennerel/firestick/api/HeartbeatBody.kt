/*
 * Heartbeat payload with the shown media id (nullable) and its index.
 */
package com.zennerel.firestick.api

data class HeartbeatBody(
    val current_media_id: String?,
    val current_index: Int,
)
