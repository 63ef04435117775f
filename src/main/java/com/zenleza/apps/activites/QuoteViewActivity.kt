/*
 * Shows one saved quote. The JSON in the "quote_data" extra is parsed with Gson into a
 * SinglequoteAllDataModel, and its quote header fills the text views. Each product becomes a row
 * model for QuoteViewAdapter. The button opens AddQuoteActivity on top of this screen.
 */
package com.zenleza.apps.activites

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.zenleza.apps.Helper
import com.zenleza.apps.Prod
import com.zenleza.apps.QuoteAllDetailModel
import com.zenleza.apps.Quote
import com.zenleza.apps.R
import com.zenleza.apps.SinglequoteAllDataModel
import com.zenleza.apps.adapters.QuoteViewAdapter
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_quote_view.*

class QuoteViewActivity : BaseActivity() {
    lateinit var model: Quote
    lateinit var fullModel: SinglequoteAllDataModel
    lateinit var productList: ArrayList<QuoteAllDetailModel>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initAddLayout(R.layout.activity_quote_view)
        val title = findViewById<TextView>(R.id.menu_text)
        title.text = "Cotización"
        val quoteData: String = intent.getStringExtra("quote_data")
        val gson = Gson()
        fullModel = gson.fromJson(quoteData, SinglequoteAllDataModel::class.java)
        model = fullModel.quote
        productList = arrayListOf()

        // set data
        qouteViewNameTV.text = model.name
        qouteViewSucursalTV.text = "Sucursal ${model.sucursal}"
        qouteViewNitTV.text = "Nit. ${model.nit}"
        qouteViewPhoneTV.text = "Tel. ${model.phone}"
        qouteViewEmailTV.text = model.email
        qouteViewTotalTV.text = "Total: Q ${model.totalQuote}"
        // %05d pads the id with zeros to five digits, so 42 shows as 00042; id must be an integer
        // type, or format throws.
        val number: String = String.format("%05d", model.id)
        qouteViewQuoteIDTV.text = number
        qouteViewDateTV.text = Helper.formatDate(model.date)

        for (x: Prod in fullModel.prods){
            // The unit price is derived as amount over quantity, so 150.0 for 3 gives 50.0; a
            // quantity of zero gives Infinity or NaN rather than an exception.
            val listData = QuoteAllDetailModel(
                x.image,
                x.title,
                x.amount / x.qty.toDouble(),
                x.qty,
                x.amount
            )
            productList.add(listData)
        }

        recyclerViewQouteView.layoutManager = LinearLayoutManager(this@QuoteViewActivity)
        recyclerViewQouteView.adapter = QuoteViewAdapter(this@QuoteViewActivity, productList)

        // This screen is not finished, so Back returns to the quote.
        cotizarBtn.setOnClickListener {
            val intent = Intent(this@QuoteViewActivity, AddQuoteActivity::class.java)
            startActivity(intent)
        }
    }
}
