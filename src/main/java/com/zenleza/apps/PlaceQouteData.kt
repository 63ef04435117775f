/*
 * Bundles a user's date, contact details and NIT with the Item lines and Total of a quote.
 */
package com.zenleza.apps

data class PlaceQouteData(
    var userid: Int,
    var date: String,
    var name: String,
    var email: String,
    var phone: String,
    var nit: String,
    var items: ArrayList<Item>,
    var total: Total
)
