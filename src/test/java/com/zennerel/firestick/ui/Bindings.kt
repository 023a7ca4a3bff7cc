package com.zennerel.firestick.ui

import com.zennerel.firestick.databinding.ActivityLoginBinding
import com.zennerel.firestick.databinding.ActivityPlayerBinding

/** The activities' private bindings, for the tests. */
fun LoginActivity.binding(): ActivityLoginBinding =
    LoginActivity::class.java.getDeclaredField("binding").apply { isAccessible = true }.get(this) as ActivityLoginBinding

fun PlayerActivity.binding(): ActivityPlayerBinding =
    PlayerActivity::class.java.getDeclaredField("b").apply { isAccessible = true }.get(this) as ActivityPlayerBinding
