/*
 * Sends the typed text to the server as a SKU lookup or a name search and opens the next screen
 * with the reply. Retrofit gets only the scalars converter, so bodies arrive as plain Strings that
 * the next screen parses. The progress dialog shown for each request is dismissed on every
 * outcome, either after the next screen starts or in showAlert.
 */
package com.zenleza.apps.activites

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.zenleza.apps.Constants
import com.zenleza.apps.R
import com.zenleza.apps.ServerError
import com.zenleza.apps.interfaces.FindSkuInterface
import com.zenleza.apps.interfaces.SearchByNameInterface
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import kotlinx.android.synthetic.main.activity_add_quote.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Finds a product by the SKU a scanner types into the field, or lists the products whose name
 * holds the typed text.
 */
class AddQuoteActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initAddLayout(R.layout.activity_add_quote)
        findViewById<TextView>(R.id.menu_text).text = "COTIZAR"

        findBySkuBtn.setOnClickListener { search(true) }
        findByNameBtn.setOnClickListener { search(false) }
    }

    /**
     * By SKU the product JSON goes to ScanedProductResultActivity, by name the JSON array goes to
     * SearchByName, both in the "jsonresponse" extra. A blank field sends nothing.
     */
    private fun search(bySku: Boolean) {
        val text = addQuoteText.text.toString()
        // isBlank also catches whitespace, so " " sends no request and shows no dialog.
        if (text.isBlank()) {
            return
        }
        progressDialog.show()
        // A new Retrofit per search reads Constants.baseUrl each time, so a changed base URL
        // applies to the next search.
        val retrofit = Retrofit.Builder()
            .baseUrl(Constants.baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
        val call = if (bySku) {
            retrofit.create(FindSkuInterface::class.java).getSkuProduct(text)
        } else {
            retrofit.create(SearchByNameInterface::class.java).getProductsByName(text)
        }
        val next = if (bySku) ScanedProductResultActivity::class.java else SearchByName::class.java

        // On Android, Retrofit delivers these callbacks on the main thread, so they may touch
        // views and dialogs.
        call!!.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    // A successful reply can still have a null body, for example a 204.
                    if (response.body() != null) {
                        val intent = Intent(this@AddQuoteActivity, next)
                        intent.putExtra("jsonresponse", response.body().toString())
                        startActivity(intent)
                        progressDialog.dismiss()
                    } else {
                        showAlert("Ups! algo salió mal. Intente nuevamente.")
                    }
                } else {
                    val jsonError = response.errorBody()?.string()
                    // Non-JSON text such as "Internal Server Error" throws and gets the generic
                    // message, while a readable response such as "Producto no encontrado" is shown
                    // as is.
                    val serverError = try { Gson().fromJson(jsonError, ServerError::class.java) } catch (e: JsonSyntaxException) { null }
                    showAlert(serverError?.response ?: "Ups! algo salió mal. Intente nuevamente.")
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                showAlert("Lo sentimos, hubo un problema de conexión")
            }
        })
    }

    private fun showAlert(message: String) {
        progressDialog.dismiss()
        // Nullable so the button listener can capture it before create assigns it; the listener
        // runs only after show.
        var dialog: AlertDialog? = null
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Error")
        builder.setMessage(message)
        builder.setPositiveButton("Ok", DialogInterface.OnClickListener { _, _ ->
            dialog?.dismiss()
        })
        dialog = builder.create()
        dialog.show()
    }
}
