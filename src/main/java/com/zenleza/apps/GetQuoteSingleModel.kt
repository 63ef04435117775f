/*
 * Holds one quote's date, id, nit, name, sucursal and Total.
 */
package com.zenleza.apps

data class GetQuoteSingleModel(
    var date: String,
    var id: Int,
    var nit: String,
    var name: String,
    var sucursal: String,
    var total: Total
)
