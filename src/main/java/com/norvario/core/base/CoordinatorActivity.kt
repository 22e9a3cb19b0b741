package com.norvario.core.base

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.norvario.core.transactions.APICoordinator
import com.norvario.core.transactions.TransactionCoordinator

/** Activity that hands its fragments the cache, the API client and the loading indicator. */
abstract class CoordinatorActivity : FragmentActivity() {
    val transactionCoordinator by lazy { TransactionCoordinator(this) }
    val apiCoordinator = APICoordinator()

    abstract fun startLoading()

    fun displayToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
