/*
 * Cart review screen that loads the saved cart through Helper.getCartProducts, lists it with
 * CartAdapter and shows the running total. The post button is visible only while the list has
 * items and opens QouteDataActivity; the scan button opens AddQuoteActivity. A receiver for
 * "BROADCAST_CART_UPDATED" recomputes the total and the post button's visibility whenever the cart
 * changes.
 */
package com.zenleza.apps.activites

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.zenleza.apps.Helper
import com.zenleza.apps.R
import com.zenleza.apps.SkuProduct
import com.zenleza.apps.adapters.CartAdapter

import kotlinx.android.synthetic.main.activity_pre_quotation.*

import java.util.ArrayList
import java.util.HashMap

class PreQuotationActivity : BaseActivity() {

    /**
     * Copied from productList.values in the map's iteration order; CartAdapter gets this same list
     * instance, and updateTotal sums it.
     */
    lateinit var adapterList : ArrayList<SkuProduct>
    /**
     * Loaded once in onCreate and keyed by String; the post button checks its size before moving
     * on.
     */
    lateinit var productList : HashMap<String, SkuProduct>
    private lateinit var totalReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initAddLayout(R.layout.activity_pre_quotation)
        val title: TextView = findViewById(R.id.menu_text)
        title.setText("COTIZAR")

        // Assigns the inherited field so that Helper and CartAdapter both read the preferences
        // file MainActivity uses.
        sharedPreferences = getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE)

        //CREAR UN ADAPTADOR PARA LA LISTA
        productList = Helper.getCartProducts(sharedPreferences)
        adapterList = ArrayList(productList.values)
        recyclerViewAllProducts.layoutManager = LinearLayoutManager(this)
        recyclerViewAllProducts.adapter = CartAdapter(this, adapterList, sharedPreferences)

        updateTotal()
        if (adapterList.size < 1){
            // INVISIBLE hides the button but keeps its space in the layout.
            postQouteBtn.visibility = View.INVISIBLE
        }else{
            postQouteBtn.visibility = View.VISIBLE
        }

        // Application-context receiver of this screen, unregistered in onDestroy. It reads
        // adapterList, so it only sees changes made to that list in place, not a reloaded cart.
        totalReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                updateTotal()
                if (adapterList.size < 1){
                    postQouteBtn.visibility = View.INVISIBLE
                }else{
                    postQouteBtn.visibility = View.VISIBLE
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(totalReceiver, IntentFilter("BROADCAST_CART_UPDATED"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            applicationContext.registerReceiver(totalReceiver, IntentFilter("BROADCAST_CART_UPDATED"))
        }

        scanNewProductBtn.setOnClickListener(object : View.OnClickListener{

            override fun onClick(view: View?) {
                scanNewProduct()
            }
        })

        postQouteBtn.setOnClickListener(object : View.OnClickListener{

            override fun onClick(view: View?) {
                // Blocks the move to QouteDataActivity when the cart loaded in onCreate was empty.
                if (productList.size > 0) {
                    val intent = Intent(this@PreQuotationActivity, QouteDataActivity::class.java)
                    startActivity(intent)
                }
            }
        })
    }

    override fun onDestroy() {
        applicationContext.unregisterReceiver(totalReceiver)
        super.onDestroy()
    }

    private fun scanNewProduct(){
        startActivity(Intent(this@PreQuotationActivity, AddQuoteActivity::class.java))
    }

    /**
     * Sums price times quantity over adapterList as a Double. For example, two items at 12.5 and
     * one at 3.0 give 28.0, and "28.0" is passed to Helper.formatPrice with "Q " put in front. An
     * empty list gives "0.0".
     */
    private fun updateTotal(){
        var totalProductPrice = 0.0

        for (product:SkuProduct in adapterList){
            totalProductPrice += (product.price * product.quantity)
        }

        totalPriceTV.text = "Q "+Helper.formatPrice(totalProductPrice.toString())
    }
}
