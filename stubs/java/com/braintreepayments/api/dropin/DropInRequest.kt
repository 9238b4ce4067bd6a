// Stand-in for Braintree Drop-in: only the members this app calls; the request's intent opens no payment screen, so nothing is paid unless a test returns a DropInResult itself.
package com.braintreepayments.api.dropin

import android.content.Context
import android.content.Intent

class DropInRequest {

    private var tokenizationKey: String? = null

    fun tokenizationKey(key: String): DropInRequest {
        tokenizationKey = key
        return this
    }

    /**
     * The intent names no screen; Braintree's opens DropInActivity.
     */
    fun getIntent(context: Context): Intent =
        Intent("com.braintreepayments.api.dropin.DROP_IN").setPackage(context.packageName)
            .putExtra("tokenizationKey", tokenizationKey)
}
