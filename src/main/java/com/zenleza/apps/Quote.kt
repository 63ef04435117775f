/*
 * Holds a quote with its Item lines, a Total and a totalQuote string; phone is a Long, so any
 * leading zeros are lost.
 */
package com.zenleza.apps

data class Quote(
    var id: Int,
    var date: String,
    var sucursal: String,
    var name: String,
    var email: String,
    var phone: Long,
    var nit: String,
    var items: ArrayList<Item>,
    var total: Total,
    var totalQuote: String
)
