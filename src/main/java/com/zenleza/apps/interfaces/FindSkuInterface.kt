/*
 * Retrofit GET of one product by its sku query parameter.
 */
package com.zenleza.apps.interfaces

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface FindSkuInterface {
    @GET("product")
    fun getSkuProduct(@Query("sku") sku: String): Call<String>?
}
