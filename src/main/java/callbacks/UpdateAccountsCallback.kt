package callbacks

import app.model.Account
import app.pin.UpdateAccountsFlow
import com.elrilio.android.sdk.PasswordManagerComponent

/**
 * updateAccounts: caches the accounts the web app sent for autofill.
 */
class UpdateAccountsCallback(
    private val component: PasswordManagerComponent
) : (Array<Account>) -> Unit {
    override fun invoke(accounts: Array<Account>) {
        UpdateAccountsFlow(component, accounts).run()
    }
}
