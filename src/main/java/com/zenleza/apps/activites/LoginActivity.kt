/*
 * Handles sign-in: a button click reads the two text fields, sends them through a Retrofit call
 * built from LoginInterface, and handles the reply asynchronously on the callback. A successful
 * body goes to parseLoginData, which accepts it only if its JSON has a "name" key. It then calls
 * saveInfo to store the profile in the private "SHARED_PREF" preferences and opens MainActivity.
 * Every failure path ends in showAlert, which also closes the shared progress dialog.
 */
package com.zenleza.apps.activites

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zenleza.apps.Constants
import com.zenleza.apps.R
import com.zenleza.apps.ServerError
import com.zenleza.apps.interfaces.LoginInterface
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class LoginActivity : AppCompatActivity() {
    /**
     * Created once in onCreate and shown on each click; dismissed by showAlert or by the success
     * path in parseLoginData.
     */
    lateinit var progressDialog: ProgressDialog

    /**
     * Assigned on each click before the request is made; saveUserDetailsInSharedPRef reads this
     * and password, so it must only run after a click.
     */
    lateinit var userName : String

    lateinit var password: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Cargando")
        progressDialog.setMessage("Un momento por favor")

        loginBtn.setOnClickListener {
            progressDialog.show()
            password = editTextPassword.text.toString()
            userName = editTextUserName.text.toString()
            // ScalarsConverterFactory hands the body back as a raw String, which parseLoginData
            // parses itself with JSONObject.
            val retrofit = Retrofit.Builder()
                .baseUrl(Constants.baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()

            val loginInterface = retrofit.create(LoginInterface::class.java)
            val userLogin = loginInterface.getUserLogin(userName, password)

            /* calling request */
            userLogin!!.enqueue(object : Callback<String> {
                // An HTTP error status still arrives here, not in onFailure, so isSuccessful
                // selects the branch.
                override fun onResponse(
                    call: Call<String>,
                    response: Response<String>
                ) {
                    Log.i("Responsestring", response.body().toString())

                    when {
                        response.isSuccessful -> if (response.body() != null) {
                            Log.i("onSuccess", response.body().toString())

                            val jsonresponse = response.body().toString()
                            parseLoginData(jsonresponse)
                        } else {
                            Log.i("onEmptyResponse", "Returned empty response")
                            showAlert("Ups! algo salió mal. Intente nuevamente.")
                        }
                        else -> {
                            val errbody = response.errorBody()
                            val gson = Gson()
                            // The error body is read as ServerError JSON. Malformed JSON yields
                            // null, so the generic message below is used instead.
                            val errorresponsebody = try { gson.fromJson(errbody?.string(), ServerError::class.java) } catch (ex: JsonSyntaxException) { null }
                            val msj = errorresponsebody?.response ?: "Ups! algo salió mal. Intente nuevamente."
                            showAlert(msj)
                        }
                    }
                }

                // Called when no HTTP response was received at all, such as a network failure.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    showAlert("Imposible conectarse a Internet")
                }
            }) // callback
        } // OnClickListener
    } // OnCreate

    /**
     * A body that is not valid JSON throws JSONException and is reported as a failed login, not as
     * a crash.
     */
    private fun parseLoginData(response: String) {
        try {
            if(JSONObject(response).has("name")){
                saveInfo(response)

                // The dialog is dismissed before finish(), so it is not left attached to the
                // finishing activity.
                progressDialog.dismiss()
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                showAlert("Ups! algo salió mal. Intente nuevamente.")
            }
        }catch (ex:JSONException){
            progressDialog.dismiss()
            ex.printStackTrace()
            showAlert("Ups! algo salió mal. Intente nuevamente.")
        }
    }

    /**
     * Saves only when "username" is present. A missing "location", "avatar" or "id" makes get()
     * throw, which is caught here, so nothing is stored but navigation still proceeds.
     */
    private fun saveInfo(response: String){
        try {
            val jsonObject = JSONObject(response)
            if(jsonObject.has("username")){
            val name = jsonObject.get("name").toString()
            val location = jsonObject.get("location").toString()
            val avtar = jsonObject.get("avatar").toString()
            val email = jsonObject.get("username").toString()
            saveUserDetailsInSharedPRef(name, location, avtar, jsonObject.get("id").toString(), email)
            }
        }catch (ex: JSONException){
            ex.printStackTrace()
        }
    }

    /**
     * Stores the typed username and password from the fields alongside the server values; email
     * comes from the server's "username".
     */
    fun saveUserDetailsInSharedPRef(name:String, location:String, avtarUrl:String, id:String, email:String){
        val sharedPref = getSharedPreferences("SHARED_PREF",Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putString("SP_NAME",name)
        editor.putString("SP_LOCATION",location)
        editor.putString("SP_ID",id)
        editor.putString("SP_AVTAR",avtarUrl)
        editor.putString("SP_USERNAME_KEY", userName)
        editor.putString("SP_PASSWORD_KEY", password)
        editor.putString("SP_USEREMAIL_KEY", email)
        // commit() writes synchronously, so the values are on disk before MainActivity starts.
        editor.commit()
    }

    fun showAlert(message:String){
        // Declared before the builder so the button lambda can capture it. It is assigned before
        // the user can press the button.
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Inicio de sesión falló")

        builder.setMessage(message)

        builder.setPositiveButton("Ok"){_, _ ->
            dialog?.dismiss()
        }

        dialog = builder.create()
        dialog.show()

        // Every error path shows an alert, so dismissing here guarantees the progress spinner
        // never outlives a failure.
        progressDialog.dismiss()
    }
}
