/*
 * Login as a form-encoded POST of username and password; Retrofit omits a field that is null.
 */
package com.zenleza.apps.interfaces

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LoginInterface {
    @FormUrlEncoded
    @POST("login")
    fun getUserLogin(@Field("username") username: String?, @Field("password") password: String?): Call<String>?
}
