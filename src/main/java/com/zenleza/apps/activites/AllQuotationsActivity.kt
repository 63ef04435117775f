/*
 * Shows a list of quotes handed over as JSON by the launching intent, and lets the user replace
 * that list with search results from the server. onCreate parses the "quotes" extra into
 * allQuoteList and binds it to the RecyclerView. The search button and the keyboard search action
 * both call performSearch, which sends the saved user id and the query through Retrofit. A
 * successful body is parsed the same way into a fresh adapter, while every failure path ends in
 * showAlert, which also hides the progress dialog that the search opened.
 */
package com.zenleza.apps.activites

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenleza.apps.Constants
import com.zenleza.apps.GetQuoteSingleModel
import com.zenleza.apps.R
import com.zenleza.apps.ServerError
import com.zenleza.apps.adapters.ListQoutesAdapter
import com.zenleza.apps.interfaces.SearchQuoteInterface
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import kotlinx.android.synthetic.main.activity_all_quotations.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class AllQuotationsActivity() : BaseActivity() {

    lateinit var allQuoteList: ArrayList<GetQuoteSingleModel>
    /**
     * Gson needs this captured generic type to turn a JSON array into the list. Both the startup
     * parse and each search-result parse use it.
     */
    val collectionType: Type = object : TypeToken<Collection<GetQuoteSingleModel?>?>() {}.type

    /**
     * Kept so the anonymous Callback below can pass the activity to the adapter, since inside the
     * callback `this` refers to the callback object.
     */
    val context = this

    private fun showAlert(message: String) {
        // Every caller reaches this point after performSearch showed the progress dialog, so it is
        // closed before the error appears.
        progressDialog.dismiss()
        // Declared before the builder so the Ok listener can close the dialog it belongs to. The
        // variable is only filled in by create() below.
        var dialog: AlertDialog? = null
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Error")
        builder.setMessage(message)
        builder.setPositiveButton("Ok", DialogInterface.OnClickListener { dialogInterface, i ->
            dialog?.dismiss()
        })
        dialog = builder.create()
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initAddLayout(R.layout.activity_all_quotations)

        val tituloBar = findViewById<TextView>(R.id.menu_text)
        tituloBar.text = "Cotización"

        allQuoteList = ArrayList()
        val json = getIntent().getStringExtra("quotes")
        // Replaces the empty list made just above with the parsed quotes.
        allQuoteList = Gson().fromJson(json, collectionType)

        val recyclerAllQuotes = findViewById<RecyclerView>(R.id.recyclerviewAllQoutes)
        recyclerAllQuotes.layoutManager = LinearLayoutManager(this)
        val adapter = ListQoutesAdapter(this, allQuoteList)
        recyclerviewAllQoutes.adapter = adapter

        // The second lambda parameter carries the IME action id, not a key code. Only the search
        // action is consumed; returning false leaves other actions to their default handling.
        searchQuoteText.setOnEditorActionListener(TextView.OnEditorActionListener { v, keyCode, event ->
            if (keyCode == EditorInfo.IME_ACTION_SEARCH) {
                performSearch()
                return@OnEditorActionListener true
            }

            false
        })

        searchQuoteBtn.setOnClickListener(View.OnClickListener {
            performSearch()
        })
    }

    fun performSearch() {

        // Blank queries do nothing: no progress dialog and no request.
        if ((searchQuoteText.getText() != null) and !searchQuoteText.getText().toString().equals("")) {

            progressDialog.show()

            val retrofit = Retrofit.Builder()
                .baseUrl(Constants.baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()

            val apiController = retrofit.create(SearchQuoteInterface::class.java)

            sharedPreferences = getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)
            val userId = sharedPreferences.getString("SP_ID", "")

            val call = apiController.getSearchQuotes(userId, searchQuoteText.getText().toString())

            // The request runs asynchronously, so the screen stays usable while the progress
            // dialog is showing.
            call!!.enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {

                    if (response.isSuccessful) {

                        if (response.body() != null) {

                            Log.i("onSuccess", response.body().toString())
                            val jsonSearch = response.body().toString()
                            // Overwrites the field, so the screen now holds only the search
                            // results. A new adapter is installed rather than updating the old
                            // one.
                            allQuoteList = Gson().fromJson(jsonSearch, collectionType)
                            progressDialog.dismiss()

                            recyclerviewAllQoutes.adapter = ListQoutesAdapter(context, allQuoteList)
                            recyclerviewAllQoutes.adapter?.notifyDataSetChanged()
                        } else {

                            showAlert("Ups! algo salió mal. Intente nuevamente.")
                        }
                    } else {

                        // Non-2xx bodies are expected to be a ServerError JSON whose "response"
                        // field holds the message shown to the user; any other body gets a
                        // generic message.
                        val jsonError = response.errorBody()?.string()
                        val responseError = try { Gson().fromJson(jsonError, ServerError::class.java) } catch (e: JsonSyntaxException) { null }

                        val error = responseError?.response ?: "Ups! algo salió mal. Intente nuevamente."

                        showAlert(error)
                    }
                }

                // Reached on network or conversion failures, where there is no response body to
                // read.
                override fun onFailure(call: Call<String>, t: Throwable) {

                    showAlert("Ups! algo salió mal. Intente nuevamente.")
                }

            })
        }
    }

}
