/*
 * Groups one Quote with an ArrayList of Prod, and copy() shares that same list.
 */
package com.zenleza.apps

data class SinglequoteAllDataModel(
    var quote: Quote,
    var prods: ArrayList<Prod>
)
