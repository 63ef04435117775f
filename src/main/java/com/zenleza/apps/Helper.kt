/*
 * Stores a quote cart in SharedPreferences as one JSON string under Constants.SP_QOUTE_PRODUCTS: a
 * ProductListForQoutes whose map is keyed by SKU. Each cart change reads the whole map, edits it
 * in memory and writes the whole JSON back with a synchronous commit, so a map held from before a
 * change is stale afterwards. getPlaceQouteData turns the current cart plus the stored user id
 * into a request object with per-item and overall totals. Date and price formatting and the logout
 * dialog sit alongside.
 */
package com.zenleza.apps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.appcompat.app.AlertDialog
import com.zenleza.apps.activites.LoginActivity
import com.google.gson.Gson
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale

class Helper {


    companion object {
        fun addProductToCart(sharedPreferences: SharedPreferences, scanedProduct: SkuProduct) {

            // The empty cart is replaced only when the key exists and holds a non-empty string,
            // matching getCartProducts.
            var qoutes = ProductListForQoutes(HashMap())
            if (sharedPreferences.contains(Constants.SP_QOUTE_PRODUCTS).and(!sharedPreferences.getString(Constants.SP_QOUTE_PRODUCTS, "").equals(""))) {

                val quotesJson = sharedPreferences.getString(Constants.SP_QOUTE_PRODUCTS, "")
                qoutes = Gson().fromJson(quotesJson, ProductListForQoutes::class.java)

            }

            // A new SKU is saved with quantity forced to 1, whatever the passed product held. A
            // known SKU goes to changeQuantity with +1, so scanning one SKU three times gives
            // quantity 3.
            if (!qoutes.productsList.containsKey(scanedProduct.sku)) {
                scanedProduct.quantity = 1
                qoutes.productsList.put(scanedProduct.sku, scanedProduct)
                var quotesJson : String = Gson().toJson(ProductListForQoutes(qoutes.productsList))
                val sp : SharedPreferences.Editor = sharedPreferences.edit()
                sp.putString(Constants.SP_QOUTE_PRODUCTS , quotesJson)
                sp.commit()

            }else{
                changeQuantity(sharedPreferences,scanedProduct.sku,1)
            }
        }

        /**
         * Adds quantityChange to the stored quantity of an SKU and persists the cart. The SKU must
         * already be in the cart.
         */
        fun changeQuantity(sharedPreferences: SharedPreferences, scanedProductSku: String , quantityChange : Int):HashMap<String,SkuProduct>{
            // The !! below throws if the SKU is absent, so callers must pass an SKU that is
            // already in the cart.
            val quotedProducts = getCartProducts(sharedPreferences)

            val product = quotedProducts[scanedProductSku]
            product!!.quantity = product.quantity + quantityChange
            // Only an exact zero removes the entry: quantity 1 with a change of -1 gives 0 and the
            // SKU is dropped, while a result below zero is kept and saved.
            if(product.quantity == 0){
                quotedProducts.remove(scanedProductSku)
            }
            val quotes = ProductListForQoutes(quotedProducts)
            val quotesJson : String = Gson().toJson(quotes)
            val sp : SharedPreferences.Editor = sharedPreferences.edit()
            sp.putString(Constants.SP_QOUTE_PRODUCTS , quotesJson)
            sp.commit()
            // The returned map is parsed back from the JSON just written, so it is a new map, not
            // the one edited above.
            val yourquotes = Gson().fromJson(quotesJson,ProductListForQoutes::class.java)
            return yourquotes.productsList

        }

        /**
         * Returns a new empty map when the key is missing or holds an empty string; otherwise it
         * parses the stored JSON with Gson. Edits to the returned map are not saved until they are
         * written back.
         */
        fun getCartProducts(sharedPreferences: SharedPreferences): HashMap<String, SkuProduct> {

            //WORKING WITH SHARED PREFERENCES

            val quotesProductsKey: String = Constants.SP_QOUTE_PRODUCTS
            val quotesMap: HashMap<String, SkuProduct>
            if (sharedPreferences.contains(quotesProductsKey)) {
                if (sharedPreferences.getString(quotesProductsKey, "").equals("")){
                    return HashMap<String, SkuProduct>()
                }else{
                    val quotesJSON: String? =  sharedPreferences.getString(quotesProductsKey, "")
                    quotesMap = Gson().fromJson<ProductListForQoutes>(
                        quotesJSON,
                        ProductListForQoutes::class.java
                    ).productsList
                    return quotesMap
                }
            }
            return HashMap()
        }

        /**
         * Removing an SKU that is not in the cart leaves the map unchanged but still rewrites the
         * JSON. The result is re-parsed, as in changeQuantity.
         */
        fun removeCartProduct(sharedPreferences: SharedPreferences , sku: String ): HashMap<String, SkuProduct> {

            //WORKING WITH SHARED PREFERENCES

            var quotesProductsKey: String = Constants.SP_QOUTE_PRODUCTS

            val cartProducts = getCartProducts(sharedPreferences)
            cartProducts.remove(sku)



            val quotes = ProductListForQoutes(cartProducts)
            var quotesJson: String = Gson().toJson(quotes);
            val sp: SharedPreferences.Editor = sharedPreferences.edit()
            sp.putString(quotesProductsKey, quotesJson)
            sp.commit()

             val yourquotes = Gson().fromJson(quotesJson, ProductListForQoutes::class.java)

            return yourquotes.productsList


        }


        /**
         * context must be an Activity, because the confirm handler casts it to call
         * finishAffinity.
         */
        fun showLogoutAlert(context: Context, sharedPreferences: SharedPreferences) {
            // Declared before the builder so that the Cancel handler can capture it; it is
            // assigned by create() below.
            var dialog: AlertDialog? = null
            var builder: AlertDialog.Builder = AlertDialog.Builder(context);
            builder.setTitle("Finalizar?");
            builder.setMessage("\u00bfSeguro que quieres finalizar sesi\u00f3n? Todos los items ser\u00e1n eliminados");
            builder.setPositiveButton(
                "Finalizar"
            ) { di, i ->
                val sp = sharedPreferences.edit()
                // Clears every key in these preferences, not only the cart, including the stored
                // user id.
                sp.clear()
                sp.commit()
                val intent = Intent(context, LoginActivity::class.java)
                // With flags set to 0 no extra task flags apply; finishAffinity then closes this
                // activity and those below it with the same affinity.
                intent.flags = 0
                context.startActivity(intent)
                (context as Activity).finishAffinity()
            }

            builder.setNegativeButton("Cancelar") { _, _ ->
                dialog?.dismiss()
            }
            dialog = builder.create()
            dialog.show()
        }

        /**
         * SP_Id_KEY must hold a numeric string: the empty default makes toInt at the return throw
         * NumberFormatException, so call this only after login has stored the id.
         */
        fun getPlaceQouteData (sharedPreferences: SharedPreferences , name : String , email:String , phone : String , nit : String ) : PlaceQouteData {
            //Getting needed shared preferences
            val user_id = sharedPreferences.getString(Constants.SP_Id_KEY, "");
            //Getting current Date
            val currentDate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Both branches give today's local date as yyyy-MM-dd; java.time is used from API
                // 26, and the Calendar path covers older devices.
                val dtf: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                val now: LocalDateTime = LocalDateTime.now() // Get the date today using Kotlin
                now.format(dtf)
            } else {
                val fecha = Calendar.getInstance()
                val timeInMillis = fecha.timeInMillis
                SimpleDateFormat("yyyy-MM-dd").format(timeInMillis)
            }

            // build the items list from the cart products and count the quantity of items
            val itemsList : ArrayList<Item> = arrayListOf<Item>()
            var itemsQty = 0
            var itemsTotal = 0.00
                // Items follow HashMap order, which is not stable. Example: price 2.5 with
                // quantity 3 gives itemTotal 7.5, sent as "7.5" with quantity "3", and adds 3 to
                // itemsQty.
                for(item in Helper.getCartProducts(sharedPreferences).values){
                    //calculate the item total

                    val itemTotal : Double = item.price * item.quantity
                    itemsList.add(Item(item.sku ,item.quantity.toString(),itemTotal.toString()))
                    itemsQty += item.quantity
                    itemsTotal += itemTotal
                }

            //send total as double with only 2 decimals, a dot and a leading zero, whatever the device's locale

            val formatted  = DecimalFormat("0.00", DecimalFormatSymbols(Locale.US)).format(itemsTotal)



            // For item totals 7.5 and 1.25, the sum 8.75 is sent as "8.75", and a sum of 3.0
            // becomes "3.00".
            val total : Total = Total(itemsQty , formatted)

            return PlaceQouteData(user_id!!.toInt() , currentDate , name , email , phone , nit , itemsList , total)

        }

        /**
         * Expects a date-only yyyy-MM-dd string: a fixed time and a literal Z are appended so it
         * matches inputPattern, and the output keeps only day, month and year. Null, blank or
         * unparseable input returns an empty string.
         */
        fun formatDate(dateString: String?): String{
            if(dateString.equals("") or (dateString.isNullOrBlank())){
                return ""
            }else{
                val inputPattern = "yyyy-MM-dd'T'HH:mm:ss'Z'"
                val outputPattern = "dd/MM/yyy"
                val inputFormat = SimpleDateFormat(inputPattern)
                val outputFormat = SimpleDateFormat(outputPattern)

                var date: Date? = null
                var str: String? = null

                try {
                    date = inputFormat.parse(dateString + "T09:27:37Z")
                    str = outputFormat.format(date)
                } catch (e: ParseException) {
                    e.printStackTrace()
                    return ""
                }

                return str!!
            }

        }

        fun formatPrice(price : String?) : String{
            return DecimalFormat("#,###.00").format(price?.toDouble())

        }
    }

}
