/*
 * Searches one user's quotes, with userid and the search text sent as query parameters.
 */
package com.zenleza.apps.interfaces

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SearchQuoteInterface {
    @GET("quotes/search")
    fun getSearchQuotes(@Query("userid") userid: String?, @Query("search") search: String): Call<String>?
}
