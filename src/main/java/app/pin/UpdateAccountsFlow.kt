/*
 * Caches the given accounts on the component first, then passes them to the update listener, if
 * one is set.
 */
package app.pin

import app.model.Account
import com.elrilio.android.sdk.PasswordManagerComponent

class UpdateAccountsFlow(
    private val component: PasswordManagerComponent, private val accounts: Array<Account>
) {

    fun run() {
        component.cachedAccounts = accounts
        val updateAccountsListener: ((Array<Account>) -> Unit)? =
            component.updateAccountsListener
        updateAccountsListener?.invoke(accounts)
    }

}
