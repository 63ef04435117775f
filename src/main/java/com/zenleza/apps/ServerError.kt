/*
 * Mutable pair of non-null error and response strings, compared by value.
 */
package com.zenleza.apps

data class ServerError(
    var error: String,
    var response: String
)
