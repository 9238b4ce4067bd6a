/*
 * Tests that PaymentActivity sends a payment to the server only when the Drop-in screen comes back
 * paid, and reports a post that fails. One activity receives three results in turn against the
 * same Drop-in intent. The server's payments list is checked after each result, and the error text
 * after the last.
 */
package com.evmedor.sacred.screen.payment

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.braintreepayments.api.dropin.DropInResult
import com.braintreepayments.api.models.PaymentMethodNonce
import com.evmedor.sacred.R
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.passTime
import com.evmedor.sacred.testing.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest {
    @get:Rule
    val rule = ServerRule()

    @Test
    fun anUnpaidDropInSendsNothingAndAPaidOneSendsAmountAndNonce() {
        // The server records payments only when acceptPayments is on.
        rule.server.acceptPayments = true
        val screen = launch(PaymentActivity::class.java)
        screen.findViewById<EditText>(R.id.edtEnterAmount).setText("25")
        screen.findViewById<android.view.View>(R.id.btnPay).performClick()
        val dropIn = shadowOf(screen).nextStartedActivityForResult
        // Paying opens the Drop-in request by its action, with the typed amount held back until a
        // result comes in.
        assertEquals("com.braintreepayments.api.dropin.DROP_IN", dropIn.intent.action)

        // The stand-in's screen pays nothing: it comes back cancelled.
        shadowOf(screen).receiveResult(dropIn.intent, Activity.RESULT_CANCELED, null)
        // Looper time passes, a real sleep lets any request running on another thread land, and
        // the looper runs again. Only after all that does an empty payments list show that the
        // cancelled result sent nothing.
        passTime(1000)
        Thread.sleep(200)
        passTime(1000)
        assertTrue(rule.server.payments.isEmpty())

        // The test's own paid result.
        val paid = Intent().putExtra(DropInResult.EXTRA_DROP_IN_RESULT, DropInResult(PaymentMethodNonce("nonce-1")))
        shadowOf(screen).receiveResult(dropIn.intent, Activity.RESULT_OK, paid)
        // The server keeps the amount as the typed text "25" together with the nonce that came
        // back.
        assertEquals(ApiServer.Payment("25", "nonce-1"), awaitMain { rule.server.payments.firstOrNull() })

        // A post the server does not answer is reported.
        rule.server.stop()
        shadowOf(screen).receiveResult(dropIn.intent, Activity.RESULT_OK, paid)
        shows(screen, screen.getString(R.string.err_message))
    }
}
