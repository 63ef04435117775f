/*
 * Shows the shopping cart as a list of SkuProduct rows, each with thumbnail, unit price, quantity
 * and line total, and lets the user raise, lower or remove an item. Every change is first written
 * to SharedPreferences through Helper, then applied to the in-memory productList, then the whole
 * list is redrawn and a "BROADCAST_CART_UPDATED" broadcast is sent so other screens can refresh.
 * Removal always goes through a confirmation dialog, whether it starts from the remove button or
 * from lowering a quantity of 1.
 */
package com.zenleza.apps.adapters

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenleza.apps.Helper
import com.zenleza.apps.R
import com.zenleza.apps.SkuProduct
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * The adapter edits productList in place (quantities and removals), so the list the caller passed
 * in changes along with the cart.
 */
class CartAdapter(
    var context: Context,
    var productList: ArrayList<SkuProduct>,
    var sharedPreferences: SharedPreferences
) :
    RecyclerView.Adapter<CartAdapter.ViewHolder>() {
    /**
     * Looks up each row view once per inflated layout so binding a recycled row does not search
     * the view tree again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.productThumbRecyclerViewImageView)
        val nameTV: TextView = view.findViewById(R.id.productNameRecyclerViewTV)
        val priceTV: TextView = view.findViewById(R.id.productPriceRecyclerViewTV)
        val quantityTV: TextView = view.findViewById(R.id.productQuantityRecyclerViewTV)
        val totalTV: TextView = view.findViewById(R.id.productTotalPriceRecyclerViewTV)
        val increaseQuantityBtn: ImageButton = view.findViewById(R.id.increaseQuantityOfProduct)
        val decreaseQuantityBtn: ImageButton = view.findViewById(R.id.decreaseQuantityOfProduct)
        val removeProduct: ImageButton = view.findViewById(R.id.removeproductRecyclerViewBtn)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; passing parent still
     * applies its layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.single_item_recyclerview_products, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.nameTV.text = productList[position].title
        // The Double price is turned into a string and passed to Helper.formatPrice, with the "Q "
        // currency prefix added here.
        holder.priceTV.text = "Q " + Helper.formatPrice(productList[position].price.toString())
        holder.quantityTV.text = productList[position].quantity.toString()
        // Line total is unit price times quantity, for example 12.5 × 3 = 37.5, formatted the same
        // way as the unit price.
        holder.totalTV.text =
            "Q " + Helper.formatPrice(
                getTotal(
                    productList[position].price,
                    productList[position].quantity
                ).toString()
            )
        loadthumb(position, holder.thumb)
        // Listeners are set again on every bind because holders are recycled, and each one
        // captures the position and SKU from this bind.
        holder.increaseQuantityBtn.setOnClickListener {
            increaseQuantity(productList[position].sku, position)
        }
        holder.decreaseQuantityBtn.setOnClickListener {
            decreaseQuantity(productList[position].sku, position)
        }
        holder.removeProduct.setOnClickListener {
            showAlert(productList[position].sku, position)
        }
    }

    private fun loadthumb(position: Int, thumb: ImageView) {
        // The image field is parsed as a URI string and Picasso loads it asynchronously into the
        // row's ImageView.
        Picasso.get().load(Uri.parse(productList[position].image))
            .into(thumb, object : Callback {
                override fun onSuccess() {
                }

                // Fall back to the bundled placeholder when the remote image fails
                override fun onError(e: Exception) {
                    Picasso.get().load(R.drawable.placeholder).into(thumb)
                }
            })
    }

    /**
     * A quantity of 0 gives 0.0, and a negative quantity would give a negative total.
     */
    fun getTotal(price: Double, quantity: Int): Double {
        return price * quantity
    }

    private fun decreaseQuantity(sku: String, position: Int) {
        // At quantity 1 the row is never lowered to 0; the user is asked to remove it instead, so
        // the stored quantity drops by one only when the row's quantity is above 1.
        if (productList[position].quantity == 1) {
            showAlert(sku, position)
        } else {
            Helper.changeQuantity(sharedPreferences, sku, -1)
            productList[position].quantity = productList[position].quantity - 1
        }
        // Runs on both branches, so the list is redrawn and the broadcast sent even when only the
        // confirmation dialog was opened.
        notifyDataSetChanged()
        sendBroadCast()
    }

    /**
     * No upper limit is checked here: each tap adds one to the stored quantity and to the row.
     */
    private fun increaseQuantity(sku: String, position: Int) {
        Helper.changeQuantity(sharedPreferences, sku, 1)
        productList[position].quantity = productList[position].quantity + 1
        notifyDataSetChanged()
        sendBroadCast()
    }

    /**
     * Nothing changes unless the user taps "Eliminar"; "Cancelar" only closes the dialog.
     */
    private fun showAlert(sku: String, position: Int) {
        val builder = AlertDialog.Builder(context)
        builder.apply {
            setTitle("Quitar producto")
            setMessage("¿Estas seguro que deseas eliminar este item?")
            setNegativeButton("Cancelar") { d: DialogInterface, _ ->
                d.dismiss()
            }
            setPositiveButton("Eliminar") { _, _ ->
                removeProduct(sku, position)
            }
        }.create().show()

    }

    private fun removeProduct(sku: String, position: Int) {
        // The SKU passed to Helper is read again from the list at this position, not taken from
        // the sku parameter.
        Helper.removeCartProduct(sharedPreferences, productList[position].sku)
        // removeAt shifts every later row up by one; notifyDataSetChanged rebinds them so their
        // listeners pick up the new positions.
        productList.removeAt(position)
        notifyDataSetChanged()
        sendBroadCast()
    }

    private fun sendBroadCast() {
        // The intent carries only an action string and no extras, so receivers must reload the
        // cart themselves.
        val intent = Intent("BROADCAST_CART_UPDATED")
        context.applicationContext.sendBroadcast(intent)
    }

}
