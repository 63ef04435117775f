/*
 * Mutable pair of an integer quantity and an amount kept as a String.
 */
package com.zenleza.apps

data class Total(
    var quantity: Int,
    var amount: String)
