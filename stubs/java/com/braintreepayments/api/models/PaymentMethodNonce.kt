// Stand-in for Braintree: only the members this app calls; the one-time payment token a Drop-in result carries.
package com.braintreepayments.api.models

/**
 * Concrete here; Braintree's is abstract.
 */
class PaymentMethodNonce(val nonce: String)
