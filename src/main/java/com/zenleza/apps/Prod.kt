/*
 * Describes one product with quantity as Int and amount as Double, plus its title and image.
 */
package com.zenleza.apps

data class Prod(
    var sku: String,
    var qty: Int,
    var amount: Double,
    var title: String,
    var image: String
)
