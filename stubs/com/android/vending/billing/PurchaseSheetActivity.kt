// Stand-in for the Play Store's purchase sheet, opened by the billing service stand-in's buy intent
// (InAppBillingService): it shows the product and the offer's price. Nothing is paid here, so its only button (and
// back) cancels; only a test's own call to approve() answers a purchase.
package com.android.vending.billing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class PurchaseSheetActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            intent.getStringArrayListExtra(LINES).orEmpty().forEach { line -> addView(TextView(context).apply { text = line }) }
            addView(Button(context).apply {
                text = "Cancel"
                setOnClickListener { cancel() }
            })
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = cancel()

    private fun cancel() = answer(RESULT_CANCELED, Intent().putExtra(RESPONSE_CODE, InAppBillingService.USER_CANCELED))

    /** A test's own call: the purchase goes through and the product is owned. */
    fun approve() {
        val purchase = InAppBillingService.running!!
            .approve(intent.getStringExtra(PRODUCT_ID)!!, intent.getStringExtra(REPLACED_TOKEN))
        answer(
            RESULT_OK,
            Intent().putExtra(RESPONSE_CODE, InAppBillingService.OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "")
        )
    }

    private fun answer(resultCode: Int, data: Intent) {
        setResult(resultCode, data)
        finish()
    }

    companion object {
        const val PRODUCT_ID = "PRODUCT_ID"
        const val REPLACED_TOKEN = "REPLACED_TOKEN"
        const val LINES = "LINES"
        private const val RESPONSE_CODE = "RESPONSE_CODE"
    }
}
