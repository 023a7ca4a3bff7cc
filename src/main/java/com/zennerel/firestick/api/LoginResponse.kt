/*
 * Returned by both tvLogin and checkStatus: the session token plus TV details.
 */
package com.zennerel.firestick.api

data class LoginResponse(
    val token: String,
    val tv: TVInfo,
)
