/*
 * Collects a payment through the Braintree Drop-in screen and posts the resulting nonce, together
 * with the amount typed by the user, to the app's server. A click on the pay button launches
 * Drop-in with startActivityForResult. On success, onActivityResult picks out the nonce and hands
 * it to sendPayment, which builds a Retrofit client and enqueues the request. PaymentCallback
 * receives the asynchronous outcome and reports a transport failure to the user.
 */
package com.evmedor.sacred.screen.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.braintreepayments.api.dropin.DropInRequest
import com.braintreepayments.api.dropin.DropInResult
import com.braintreepayments.api.models.PaymentMethodNonce
import com.evmedor.sacred.R
import app.facebook.auth.showError
import app.network.request.CommentApi
import app.network.request.getOkHttpClient
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PaymentActivity  : AppCompatActivity(), View.OnClickListener {
    /**
     * Tags the Drop-in launch so that onActivityResult can ignore results from any other activity
     * this screen starts.
     */
    val requestCode = 123
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        setupViews()
        initButton()
    }

    fun setupViews() {

    }

    fun initButton() {

        val btn_pay = findViewById<Button>(R.id.btnPay)
        btn_pay.setOnClickListener(this)
    }


    
    /**
     * The Drop-in screen's result does not come back from this method; it arrives in
     * onActivityResult under requestCode.
     */
    fun startDropIn(token: String) {
        val dropInRequest = DropInRequest().tokenizationKey("YOUR_TOKENIZATION_KEY") // Set your Braintree tokenization key
        startActivityForResult(dropInRequest.getIntent(this), requestCode)
    }

  
    /**
     * The amount is sent as the raw text of the amount field, so an empty field sends an empty
     * string.
     */
    fun sendPayment(paymentNonce: String) {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://www.appserver.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(getOkHttpClient(this, true))
            .build()

        val requestBody = JsonObject()
        val ET_new_topic=findViewById<EditText>(R.id.edtEnterAmount)
        requestBody.addProperty("AmountDebit",  ET_new_topic.text.toString())
        requestBody.addProperty("PaymentNonce", paymentNonce)

        val service = retrofit.create(CommentApi::class.java)
        val call = service.makePayment(requestBody)
        // The safe call sends nothing when makePayment returns null; otherwise the request runs
        // asynchronously and PaymentCallback gets the result.
        call?.enqueue(PaymentCallback())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // On success Drop-in packs a DropInResult into the result intent; the non-null
                    // assertions here and below throw if the intent, the result or its nonce is
                    // absent.
                    val result: DropInResult? =
                        data!!.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT")
                    val nonce: PaymentMethodNonce = result!!.paymentMethodNonce!!
                    val paymentNonce: String = nonce.nonce
                    sendPayment(paymentNonce)
                }
                Activity.RESULT_CANCELED -> {
                    // Handle the case where the user cancels the transaction.
                }
                else -> {
                    val error: Exception = data!!.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR") as Exception
                    // Handle other errors here.
                }
            }
        }
    }

    /**
     * Declared inner so that its callbacks can reach the activity's getString and showError.
     */
    inner class PaymentCallback  : Callback<ResponseBody> {
      
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // Handle the response here. You may want to show success or failure UI.
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // A post that never reached the server is reported to the user.
            showError(getString(R.string.err_message))
        }
    }

    override fun onClick(view: View?) {
        val btn_pay = findViewById<Button>(R.id.btnPay)
        // The button is looked up again and compared by identity, so only clicks on btnPay start
        // Drop-in.
        if(view == btn_pay)
        {
                    startDropIn(getString(R.string.get_test_client_token))
        }
    }

}
