/*
 * Mutable product record holding SKU, title, image, two prices, stock count and status,
 * description and quantity.
 */
package com.zenleza.apps

data class SkuProduct(
    var id: Int,
    var sku: String,
    var title: String,
    var image: String,
    var price: Double,
    var regular_price: Double,
    var stock: Int,
    var stock_status: String,
    var description: String,
    var quantity: Int)
