/*
 * GET products/search with the typed name as the name query parameter.
 */
package com.zenleza.apps.interfaces

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SearchByNameInterface {
    @GET("products/search")
    fun getProductsByName(@Query("name") name: String): Call<String>?
}
