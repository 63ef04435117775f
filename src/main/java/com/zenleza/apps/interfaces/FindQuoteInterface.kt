/*
 * Retrofit GET of one quote, chosen by the id query parameter.
 */
package com.zenleza.apps.interfaces

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface FindQuoteInterface {
    @GET("quote")
    fun getQuote(@Query("id") id: String): Call<String>?
}
