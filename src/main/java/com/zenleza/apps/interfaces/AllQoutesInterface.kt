/*
 * GET of one user's quotes; Retrofit drops the userid parameter when it is null.
 */
package com.zenleza.apps.interfaces

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface AllQoutesInterface {
    @GET("quotes")
    fun getlistQuotes(@Query("userid") userid: String?): Call<String>?
}
