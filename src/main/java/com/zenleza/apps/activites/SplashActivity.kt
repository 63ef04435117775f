/*
 * Decides at startup whether the user goes to the main screen or the login screen by checking the
 * stored credentials against the server again. With no non-empty username saved in "SHARED_PREF"
 * it goes straight to login; otherwise it sends username and password through
 * LoginInterface.getUserLogin. The asynchronous callback opens MainActivity only when the body is
 * a JSON object containing "name", and every other outcome ends in startLoginActivity.
 */
package com.zenleza.apps.activites

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.zenleza.apps.Constants
import com.zenleza.apps.interfaces.LoginInterface

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPreferences:SharedPreferences =getSharedPreferences("SHARED_PREF",AppCompatActivity.MODE_PRIVATE)
        // A missing key and a key saved as an empty string both lead to login, so a blank username
        // is never sent to the server.
        if(sharedPreferences.contains("SP_USERNAME_KEY"))
        {
            if(!(sharedPreferences.getString("SP_USERNAME_KEY","") == ""))
            {
                val username = sharedPreferences.getString("SP_USERNAME_KEY","")
                // A missing password is sent as an empty string rather than skipped.
                val password = sharedPreferences.getString("SP_PASSWORD_KEY","")

                // The scalars converter returns the response body as a raw String, which is parsed
                // by hand below rather than by a JSON converter.
                val retrofitBuilder = Retrofit.Builder()
                        .baseUrl(Constants.baseUrl)
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .build()
                val retrofitAPI = retrofitBuilder.create(LoginInterface::class.java)
                val call = retrofitAPI.getUserLogin(username,password)
                // enqueue returns at once and the callback runs later on the main thread, so
                // onCreate ends with no navigation yet and the splash stays until a callback
                // starts the next activity.
                call!!.enqueue(object : Callback<String> {
                    override fun onResponse(call: Call<String>?, response: Response<String>) {
                        Log.i("Responsestring",response.code().toString())

                        if (response.isSuccessful)
                        {
                            if (response.body() != null)
                            {

                                Log.i("onSuccess", "Received login response")
                                val jsonresponse = response.body()?.toString()

                                // A JSON object with a "name" field counts as a successful login;
                                // any other body sends the user to the login screen.
                                if(try { JSONObject(jsonresponse!!).has("name") } catch (ex: JSONException) { false })
                                {
                                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                                    startActivity(intent)
                                    // Finishing keeps the splash out of the back stack, so Back
                                    // from MainActivity does not come here.
                                    this@SplashActivity.finish()
                                }
                                else
                                {
                                    startLoginActivity()
                                }
                            }
                            else
                            {

                                Log.i("onEmptyResponse", "Returned empty response")
                                startLoginActivity()
                            }
                        }
                        // Refused credentials, or any other error status, send the user to the
                        // login screen.
                        else
                        {
                            startLoginActivity()
                        }
                    }

                    // Getting no HTTP response at all, such as with no network or a timeout, is
                    // handled the same as refused credentials.
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        startLoginActivity()


                    }
                })
            }
            else
            {
                startLoginActivity()
            }
        }
        else
        {
            startLoginActivity()
        }




    }


    /**
     * Shared exit for every failed path; finish removes the splash so Back from the login screen
     * does not return to it.
     */
    fun startLoginActivity()
    {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
