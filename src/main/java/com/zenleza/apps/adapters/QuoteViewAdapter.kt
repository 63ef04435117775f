/*
 * Shows each QuoteAllDetailModel as a RecyclerView row with its name, quantity, unit price and
 * line total, plus a thumbnail loaded by Picasso. Price and total are passed through
 * Helper.formatPrice as strings and prefixed with "Q ". Each row is built in onCreateViewHolder,
 * then filled in onBindViewHolder, which hands the image off to setImage.
 */
package com.zenleza.apps.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenleza.apps.Helper
import com.zenleza.apps.QuoteAllDetailModel
import com.zenleza.apps.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class QuoteViewAdapter (var context: Context, var productList: ArrayList<QuoteAllDetailModel>): RecyclerView.Adapter<QuoteViewAdapter.ViewHolder>() {

    /**
     * The five row views are looked up once when the holder is created, so later binds only set
     * their contents.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val thumbIV = view.findViewById<ImageView>(R.id.thumbRV)
        val nameTV = view.findViewById<TextView>(R.id.nameRV)
        val priceTV = view.findViewById<TextView>(R.id.priceRV)
        val quantityTV = view.findViewById<TextView>(R.id.quantityRV)
        val amountTV = view.findViewById<TextView>(R.id.totalRV)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // applies the layout's params.
        val view = LayoutInflater.from(context).inflate(R.layout.single_item_get_qoute, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.nameTV.text = productList[position].name
        // The numeric total is turned into a string before formatting, and the same is done for
        // price on the next line.
        holder.amountTV.text = "Q " +Helper.formatPrice( productList[position].total.toString())
        holder.priceTV.text = "Q "+Helper.formatPrice(productList[position].price.toString())
        holder.quantityTV.text = productList[position].quantity.toString()
        setImage(position, holder.thumbIV)
    }

     private fun setImage(position: Int, thumbIV: ImageView?) {
        // The placeholder shows while the thumb URL loads, so a reused row does not keep the
        // previous item's image during the load.
        Picasso.get().load(productList[position].thumb)
            .placeholder(R.drawable.placeholder)
            .into(
                thumbIV,
                object : Callback {
                    // Nothing to do here, since Picasso has already put the image into the view.
                    override fun onSuccess() {}
                    // Falls back to the placeholder when the thumbnail can't be loaded
                    override fun onError(e: Exception) {
                        Picasso.get().load(R.drawable.placeholder).into(thumbIV)
                    }
                })
    }
}
