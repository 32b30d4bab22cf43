/*
 * Reloads all stored accounts off the main thread, sorts them, reapplies the current filter and
 * refreshes the list.
 */
package autofill

import com.elrilio.android.sdk.autofill.PasswordManagerAutoFillComponent
import com.elrilio.android.sdk.database.AppDatabase
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

internal suspend fun PasswordManagerAutoFillComponent.loadAccounts() {
    // A null result from getAll becomes an empty array.
    val accounts = withContext(Dispatchers.Default) {
        (databaseManager.database as AppDatabase).accountDao()!!.getAll() ?: emptyArray()
    }

    searchState.filteredAccounts.clear()
    searchState.allAccounts = accounts
    // Sorting in place after the assignment also orders allAccounts.
    accounts.sortWith(AccountComparator())
    searchState.filterAccounts(searchState.filterText)
    searchState.notifyDataSetChanged()
}
