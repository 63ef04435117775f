/*
 * Retrofit GET of the companies list, returned unparsed as a String.
 */
package com.zenleza.apps.interfaces

import retrofit2.Call
import retrofit2.http.GET

interface CompaniesInterface {
    @GET("companies")
    fun getCompanies(): Call<String>?
}
