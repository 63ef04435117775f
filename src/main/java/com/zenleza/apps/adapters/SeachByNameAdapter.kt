/*
 * Lists search results by SKU and product name, each with a button that looks that SKU up on the
 * server. Tapping runs requestData, which shows a loading dialog, sends the SKU through Retrofit's
 * FindSkuInterface and waits for the callback. A successful non-empty reply is passed unparsed to
 * ScanedProductResultActivity as the "jsonresponse" extra, and any other outcome goes to showAlert
 * with a message. The shared progressDialog field links these steps: requestData creates it, and
 * the success branch or showAlert dismisses it.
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

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.zenleza.apps.Constants
import com.zenleza.apps.R
import com.zenleza.apps.SearchByNameSingleItem
import com.zenleza.apps.ServerError
import com.zenleza.apps.activites.ScanedProductResultActivity
import com.zenleza.apps.interfaces.FindSkuInterface
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class SeachByNameAdapter(var context: Context, var productList:ArrayList<SearchByNameSingleItem>):RecyclerView.Adapter<SeachByNameAdapter.ViewHolder>() {

    /**
     * A new dialog is stored here on each tap, and showAlert dismisses whichever one is current,
     * so showAlert needs requestData to have run first or the lateinit access throws.
     */
    lateinit var progressDialog: ProgressDialog

    class ViewHolder(view:View):RecyclerView.ViewHolder(view) {
        val sku = view.findViewById<TextView>(R.id.searchByNameSku)
        val product = view.findViewById<TextView>(R.id.searchByNameProduct)
        val button = view.findViewById<Button>(R.id.searchByNameButton)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.single_item_search_by_name,parent,false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.sku.text = productList[position].sku
        holder.product.text = productList[position].productname
        // Each bind replaces the button's listener, so a reused holder looks up the SKU at this
        // row's position.
        holder.button.setOnClickListener {
            requestData(productList[position].sku)
        }
    }

    private fun requestData(scanResult: String){
        // The dialog is shown before the call is queued and stays up until the response or failure
        // callback closes it.
        progressDialog = ProgressDialog(context)
        progressDialog.setTitle("Cargando")
        progressDialog.setMessage("Un momento por favor")

        progressDialog.show()
        // The scalars converter gives the body to the Call<String> as raw text, so the JSON is
        // forwarded without being parsed here.
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(Constants.baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()


        val retro = retrofit.create(FindSkuInterface::class.java)
        // The !! turns a null Call into a NullPointerException before any request is sent.
        val call: Call<String> = retro.getSkuProduct(scanResult)!!
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
               if (response.isSuccessful){
                   // A 2xx reply with no body, such as a 204, is treated as an error and shown in
                   // an alert.
                   if (response.body() != null) {
                       Log.i("onSuccess", response.body().toString())
                       val jsonresponse = response.body().toString()
                       val intent = Intent(context.applicationContext, ScanedProductResultActivity::class.java)
                       intent.putExtra("jsonresponse", jsonresponse)
                       context.startActivity(intent)
                       // The dialog is closed only after the result screen has been started.
                       progressDialog.dismiss()
                   } else {
                       Log.i("onEmptyResponse", "Returned empty response")
                       showAlert("Error", "Ups! algo salió mal. Intente nuevamente.")
                   }
               }else{
                   // A non-2xx error body is read as ServerError JSON, and its response field
                   // becomes the alert text; any other body gets a generic message.
                   val responseError = response.errorBody()?.string()
                   val gson = Gson()
                   // A body that is not valid ServerError JSON becomes null here instead of
                   // throwing, so the generic message is used.
                   val serverError = try { gson.fromJson(responseError, ServerError::class.java) } catch (e: JsonSyntaxException) { null }
                   val errorMessage = serverError?.response ?: "Ups! algo salió mal. Intente nuevamente."

                   showAlert("Error", errorMessage)
               }


            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.i("Fracaso",t.message)
                showAlert("Error", "Lo sentimos, hubo un problema de conexión")
                progressDialog.dismiss()
            }
        })
    }

    /**
     * Every error path comes through here, and it first closes the loading dialog so the alert is
     * not left behind it.
     */
    fun showAlert(title:String, message: String){
        progressDialog.dismiss()
        // Declared before the builder so the button lambda can refer to it; it is assigned before
        // the dialog is shown and can be clicked.
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton("Ok") { _, _ ->
            dialog?.dismiss()
        }
        dialog = builder.create()
        dialog.show()
    }

}
