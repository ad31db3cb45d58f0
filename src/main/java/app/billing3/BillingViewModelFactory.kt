/*
 * Builds BillingViewModel from one shared Application and billing manager. create returns that
 * type whatever class is asked for, so the cast holds only for BillingViewModel requests.
 */
package app.billing3

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.tracking.BillingViewModel as BillingClientManager

class BillingViewModelFactory(
    val application: Application,
    val billingManager: BillingClientManager
) :
    ViewModelProvider.AndroidViewModelFactory(application) {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return BillingViewModel(application, billingManager) as T
    }
}
