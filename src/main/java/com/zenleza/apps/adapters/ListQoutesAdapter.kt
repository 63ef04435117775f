/*
 * Lists saved quotes with date, zero-padded ID, name, branch, NIT and total, each with a button to
 * view the full quote. Tapping the button shows a progress dialog, requests the quote by ID
 * through Retrofit with a scalars converter, and passes the raw response string to
 * QuoteViewActivity under the "quote_data" extra. On success the progress dialog is dismissed
 * before the activity starts; on failure, an empty body or an error status, showAlert shows a
 * message and dismisses the progress dialog. showAlert therefore depends on openQuote having
 * already set progressDialog.
 */
package com.zenleza.apps.adapters

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenleza.apps.Constants
import com.zenleza.apps.GetQuoteSingleModel
import com.zenleza.apps.Helper
import com.zenleza.apps.R
import com.zenleza.apps.ServerError
import com.zenleza.apps.activites.QuoteViewActivity
import com.zenleza.apps.interfaces.FindQuoteInterface
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class ListQoutesAdapter(
    var context: Context,
    var quoteList: ArrayList<GetQuoteSingleModel>
) :
    RecyclerView.Adapter<ListQoutesAdapter.ViewHolder>() {
    /**
     * Shared between openQuote and the network callbacks; each tap replaces it with a new dialog,
     * so only the latest one is dismissed.
     */
    lateinit var progressDialog: ProgressDialog

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dateTV: TextView = view.findViewById(R.id.allQouteDate)
        val quoteIdTV: TextView = view.findViewById(R.id.allQouteQouteId)
        val nameTV: TextView = view.findViewById(R.id.allQouteName)
        val sucursalTV: TextView = view.findViewById(R.id.allQouteBranchOffice)
        val priceTV: TextView = view.findViewById(R.id.allQoutePrice)
        val viewQuoteBtn: Button = view.findViewById(R.id.btnViewQoute)
        val nitTv: TextView = view.findViewById(R.id.allQouteNit)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.single_item_all_quotes, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return quoteList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.dateTV.text = Helper.formatDate(quoteList[position].date)
        // Pads the ID to at least five digits, for example 42 becomes "00042", while longer IDs
        // print in full.
        val id = String.format("%05d", quoteList[position].id)
        holder.quoteIdTV.text = id
        holder.nameTV.text = quoteList[position].name
        holder.sucursalTV.text = quoteList[position].sucursal
        // The amount is passed to Helper.formatPrice as it is, with the same "Q " prefix used in
        // the cart.
        holder.priceTV.text = "Q " + Helper.formatPrice(quoteList[position].total.amount)
        holder.nitTv.text = quoteList[position].nit
        holder.viewQuoteBtn.setOnClickListener { openQuote(position) }
    }

    private fun openQuote(position: Int) {
        progressDialog = ProgressDialog(context)
        progressDialog.setTitle("Cargando")
        progressDialog.setMessage("Un momento por favor")
        progressDialog.show()
        // A new Retrofit instance is built on each tap, and the scalars converter makes the body a
        // plain String instead of a parsed object.
        val retrofit =
            Retrofit.Builder().baseUrl(Constants.baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
        val apiService: FindQuoteInterface = retrofit.create(FindQuoteInterface::class.java)
        // The !! throws at once if the interface method returns null, before any request is
        // queued.
        val request = apiService.getQuote(quoteList[position].id.toString())!!
        request.enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                showAlert("Error", "Algo salió mal")
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Logged before the status check, so a failed response logs "null" because body()
                // is null then.
                Log.i("Responsestring", response.body().toString())
                if (response.isSuccessful) {
                    if (response.body() != null) {
                        Log.i("onSuccess", response.body().toString())
                        // The body is forwarded without parsing, so QuoteViewActivity is
                        // responsible for reading its format.
                        val quoteDataString = response.body().toString()
                        progressDialog.dismiss()
                        val intent = Intent(context, QuoteViewActivity::class.java)
                        intent.putExtra("quote_data", quoteDataString)
                        context.startActivity(intent)
                    } else {
                        Log.i("onEmptyResponse", "Returned empty response")
                        showAlert("Error", "Ups! algo salió mal. Intente nuevamente.")
                    }
                } else {
                    // Error bodies are expected to be JSON matching ServerError, and its response
                    // field is shown as the message; any other body gets a generic message.
                    val jsonString = response.errorBody()?.string()
                    // A JsonSyntaxException yields null, and Gson returns null for a null string
                    // as well, so both cases fall back to the generic message.
                    val servererror = try { Gson().fromJson(jsonString, ServerError::class.java) } catch (e: JsonSyntaxException) { null }
                    val message = servererror?.response ?: "Ups! algo salió mal. Intente nuevamente."
                    showAlert("Error", message)
                }
            }
        })
    }

    /**
     * Shows a one-button error dialog and then closes the loading dialog, so every error path in
     * openQuote finishes here.
     */
    fun showAlert(title: String, message: String) {
        // Declared before the builder so the Ok lambda can capture it; it is assigned only after
        // create(), before the button can be tapped.
        var dialog: androidx.appcompat.app.AlertDialog? = null
        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
        builder.setTitle("Error")
        builder.setMessage(message)
        builder.setPositiveButton("Ok", { _, _ ->
            dialog?.dismiss()
        })
        dialog = builder.create()
        dialog.show()
        // This requires that openQuote has run first, since progressDialog is lateinit and is
        // only assigned there.
        progressDialog.dismiss()
    }

}
