/*
 * Holds a TV's username and display name as one immutable value.
 */
package com.zennerel.firestick.api

data class TVInfo(
    val username: String,
    val name: String,
)
