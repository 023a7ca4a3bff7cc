/*
 * Registration payload identifying the device; account_code may be omitted.
 */
package com.zennerel.firestick.api

data class RegisterBody(
    val device_id: String,
    val model: String,
    val name: String,
    val account_code: String? = null,
)
