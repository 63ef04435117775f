/*
 * Collects a customer's name, email, phone and NIT, sends them as a JSON quote request and reports
 * the outcome. The click handler builds the model through Helper from these fields and the shared
 * preferences, serializes it with Gson and hands the string to sendPost, which posts it through
 * Retrofit asynchronously. The callback picks between showAlert and showSuccessAlert. Only a reply
 * carrying "quoteid" clears the saved products and leads back to MainActivity.
 */
package com.zenleza.apps.activites

import android.os.Bundle
import android.content.Intent
import android.content.Context
import android.util.Log
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.zenleza.apps.Constants
import com.zenleza.apps.Helper
import com.zenleza.apps.PlaceQouteData
import com.zenleza.apps.R
import com.zenleza.apps.interfaces.PlaceQouteInterface
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_qoute_data.*

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class QouteDataActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initAddLayout(R.layout.activity_qoute_data)
        findViewById<TextView>(R.id.menu_text).text = "COTIZAR"
        // Must be set before any click: the handler passes it to Helper, and a successful reply
        // clears SP_QOUTE_PRODUCTS from it.
        sharedPreferences = getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)

        placeQouteBtn.setOnClickListener {
            val nombre: String = qouteDataNameET.text.toString()
            val correo: String = qouteDataEmailET.text.toString()
            val phone: String = qouteDataNumberET.text.toString()
            val nit: String = qouteDataNitET.text.toString()

            // The toast appears only when all four fields are empty; as soon as any one is filled,
            // the request is sent.
            if (nombre.isEmpty() && correo.isEmpty() && phone.isEmpty() && nit.isEmpty()) {
                Toast.makeText(this, "Por favor, llene los siguientes detalles", Toast.LENGTH_SHORT).show()
            } else {
                val model: PlaceQouteData =
                    Helper.getPlaceQouteData(sharedPreferences, nombre, correo, phone, nit)
                val gson = Gson()
                val jsonBody: String = gson.toJson(model)
                // The progress dialog stays up until a failure, an error or unreadable answer, or
                // the OK on the success alert closes it.
                progressDialog.show()
                sendPost(jsonBody)
            }
        }
    }

    private fun sendPost(passedBody: String) {
        // A new Retrofit instance and API proxy are built on every send.
        val retrofit = Retrofit.Builder()
            .baseUrl(Constants.baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
        // Creating object of our api interface
        val api = retrofit.create(
            PlaceQouteInterface::class.java
        )
        // The JSON is already serialized, so it goes out in a raw RequestBody typed
        // application/json and no converter touches the request; the scalars converter only turns
        // the reply into a String.
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            passedBody
        )
        // The !! throws a NullPointerException if postQoute returns null, before anything is
        // enqueued.
        val call: Call<String> = api.postQoute(body)!!
        // enqueue runs the request off the calling thread; Retrofit on Android delivers these
        // callbacks on the main thread, so the dialogs can be shown from them.
        call.enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                showAlert("Algo salió mal")
                progressDialog.dismiss()
            }

            // Every branch but the quoteid one shows the same retry message and dismisses the
            // progress dialog; the success branch leaves it open for showSuccessAlert.
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    if (response.body() != null) {
                        Log.i("onSuccess", response.body().toString())
                        val responseBody: String = response.body().toString()
                        // A body that is not a JSON object counts as one without "quoteid".
                        val jsonObject = try { JSONObject(responseBody) } catch (e: JSONException) { JSONObject() }
                        // Without "quoteid" the quote was not placed: the cart is kept.
                        if (jsonObject.has("quoteid")) {
                            // commit writes synchronously, so the emptied product list is stored
                            // before the success alert appears.
                            val editor = sharedPreferences.edit()
                            editor.putString("SP_QOUTE_PRODUCTS", "")
                            editor.commit()
                            showSuccessAlert()
                        } else {
                            showAlert("Ups! algo salió mal. Intente nuevamente.")
                            progressDialog.dismiss()
                        }
                    } else {
                        Log.i("onEmptyResponse", "Returned empty response")
                        showAlert("Ups! algo salió mal. Intente nuevamente.")
                        progressDialog.dismiss()
                    }
                } else {
                    showAlert("Ups! algo salió mal. Intente nuevamente.")
                    progressDialog.dismiss()
                }
            }
        })
    }

    fun showAlert(message: String) {
        // Declared before create so the button lambda can reach the dialog that is built
        // afterwards.
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Error")
        builder.setMessage(message)
        builder.setPositiveButton(
            "Ok"
        ) { _, _ ->
            dialog?.dismiss()
        }
        dialog = builder.create()
        dialog.show()
    }

    fun showSuccessAlert() {
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Exito")
        builder.setMessage("Cotización enviada")
        builder.setPositiveButton(
            "Ok"
        ) { _, _ ->
            dialog?.dismiss()
            // This closes the progress dialog left open by the success path; finishing after
            // starting MainActivity keeps Back from returning to the filled form.
            progressDialog.dismiss()
            val mainIntent = Intent(this, MainActivity::class.java)
            startActivity(mainIntent)
            finish()
        }
        dialog = builder.create()
        dialog.show()
    }
}
