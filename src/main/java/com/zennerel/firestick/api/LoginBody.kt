/*
 * Holds a username and a password as one immutable value, compared field by field.
 */
package com.zennerel.firestick.api

data class LoginBody(
    val username: String,
    val password: String,
)
