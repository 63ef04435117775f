/*
 * Holds one quote line with its SKU, quantity and amount, all kept as strings.
 */
package com.zenleza.apps

data class Item(
    var sku: String,
    var qty: String,
    var amount: String
)
