/*
 * Shows one product decoded from a JSON string passed in the launching intent and lets the user
 * add it to the cart. onCreate parses the "jsonresponse" extra into a SkuProduct, then fills the
 * title, SKU, HTML description, prices and image from that object. The parsed product is kept in
 * scanedProduct so the save button's listener can pass that same instance to
 * Helper.addProductToCart before opening PreQuotationActivity.
 */
package com.zenleza.apps.activites

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView

import com.zenleza.apps.Helper
import com.zenleza.apps.R
import com.zenleza.apps.SkuProduct
import com.google.gson.Gson
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_scaned_product_result.*

class ScanedProductResultActivity : BaseActivity() {

    lateinit var jsonresponse:String
    lateinit var scanedProduct: SkuProduct

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initAddLayout(R.layout.activity_scaned_product_result)
        val title: TextView = findViewById(R.id.menu_text)
        title.text = "COTIZAR"

        // The launching intent must carry this extra; if it is absent, getStringExtra yields null
        // and the !! throws before any view is filled.
        jsonresponse = intent.getStringExtra("jsonresponse")!!

        //Parse the scanned product
        val gson = Gson()
        scanedProduct = gson.fromJson(jsonresponse,SkuProduct::class.java)

        productNameTV.text = scanedProduct.title
        productSkuTV.text = "SKU "+scanedProduct.sku
        productDescriptionTV.text = Html.fromHtml(scanedProduct.description)
        productRegPrice.text = "Q"+Helper.formatPrice(scanedProduct.regular_price.toString())
        // Equal prices mean no discount, so the sale price and its label are hidden and only the
        // regular price shows; with regular 100 and price 80, both prices show instead and the 100
        // is struck through.
        if (scanedProduct.price == scanedProduct.regular_price)
        {
            productPrice.visibility = View.GONE
            productPriceLbl.visibility = View.GONE
        }
        else
        {

            productPrice.text = "Q"+Helper.formatPrice(scanedProduct.price.toString())
            productRegPrice.paintFlags = productRegPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }
        val imageUri = Uri.parse(scanedProduct.image)
        val picasso = Picasso.get()
        picasso.load(imageUri)
                .placeholder(R.drawable.placeholder)
                .into(productImageView, object : Callback{
                    override fun onSuccess() {

                    }

                    // On a failed load the placeholder drawable is loaded again as the final
                    // image, since no separate error drawable is set on the request.
                    override fun onError(e: Exception?) {
                        picasso.load(R.drawable.placeholder)
                                .into(productImageView)
                    }
                })

        closeBtn.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })

        saveProductBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {

                // Opens the same "SHARED_PREF" file the splash screen reads the login keys from,
                // and hands it to Helper along with the product.
                sharedPreferences = getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)
                Helper.addProductToCart(sharedPreferences, scanedProduct)
                val iToPreQ = Intent(this@ScanedProductResultActivity, PreQuotationActivity::class.java)
                startActivity(iToPreQ)
            }
        })
    }
}
