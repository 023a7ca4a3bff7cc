/*
 * Keeps one Gson-backed Retrofit ZenneRelApi and the URL it was built for; get rebuilds both only
 * when the normalized URL changes, and @Synchronized stops two threads building at once.
 */
package com.zennerel.firestick.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the backend API for a base URL; kept while the URL stays the same. */
object RetrofitClient {
    private var api: ZenneRelApi? = null
    private var apiBaseUrl: String? = null

    /**
     * The URL comes without a trailing slash and the API paths without a leading one: one slash
     * joins them.
     */
    @Synchronized
    fun get(baseUrl: String): ZenneRelApi {
        val url = baseUrl.trimEnd('/') + "/"
        if (api == null || apiBaseUrl != url) {
            api = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ZenneRelApi::class.java)
            apiBaseUrl = url
        }
        return api!!
    }
}
