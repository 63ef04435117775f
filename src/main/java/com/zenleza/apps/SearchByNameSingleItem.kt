/*
 * Mutable pair of a product name and SKU, compared by both fields.
 */
package com.zenleza.apps

data class SearchByNameSingleItem(var productname: String, var sku: String) {
}
