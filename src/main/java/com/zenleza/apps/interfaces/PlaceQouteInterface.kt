/*
 * POST of a quote; the caller builds the RequestBody and its media type.
 */
package com.zenleza.apps.interfaces

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface PlaceQouteInterface {
    @POST("quote")
    fun postQoute(@Body body: RequestBody): Call<String>?
}
