package com.zenleza.apps

class Constants{

    companion object{
        /**
         * Base address for server requests; relative endpoint paths are expected to follow the
         * trailing slash. Settable so that a host can point the app at another server.
         */
        var baseUrl = "https://shop.example/app/v1/index.php/"
        const val SHARED_PREF = "SHARED_PREF"
        const val SP_AVTAR_KEY = "SP_AVTAR"
        const val SP_NAME_KEY = "SP_NAME"
        const val SP_USEREMAIL_KEY = "SP_USEREMAIL_KEY"
        const val SP_PASSWORD_KEY = "SP_PASSWORD_KEY"
        const val SP_Id_KEY = "SP_ID"
        const val SP_LOCATION_KEY = "SP_LOCATION"
        const val SP_USERNAME_KEY = "SP_USERNAME_KEY"
        /**
         * Key under which the cart is stored as one JSON string of ProductListForQoutes.
         */
        const val SP_QOUTE_PRODUCTS = "SP_QOUTE_PRODUCTS"
        /**
         * Action name for the broadcast sent when the cart changes.
         */
        const val BROADCAST_CART_UPDATED = "BROADCAST_CART_UPDATED"
    }
}
