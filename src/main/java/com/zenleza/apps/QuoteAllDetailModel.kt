/*
 * Mutable record of a nullable thumbnail with a name, price, quantity and total.
 */
package com.zenleza.apps

data class QuoteAllDetailModel(
    var thumb : String? ,
    var name: String,
    var price: Double,
    var quantity: Int,
    var total : Double )
