// Stand-in for Braintree Drop-in: only the members this app calls; the result a finished payment screen returns, built by a test as DropInResult(PaymentMethodNonce("...")) under EXTRA_DROP_IN_RESULT.
package com.braintreepayments.api.dropin

import android.os.Parcel
import android.os.Parcelable
import com.braintreepayments.api.models.PaymentMethodNonce

class DropInResult(val paymentMethodNonce: PaymentMethodNonce?) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Parcels only the nonce; Braintree's also parcels payment-method type and device data.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(paymentMethodNonce?.nonce)
    }

    companion object {
        const val EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT"

        @JvmField
        val CREATOR = object : Parcelable.Creator<DropInResult> {
            override fun createFromParcel(source: Parcel): DropInResult =
                DropInResult(source.readString()?.let { PaymentMethodNonce(it) })

            override fun newArray(size: Int): Array<DropInResult?> = arrayOfNulls(size)
        }
    }
}
