package autofill

import com.elrilio.android.sdk.autofill.PasswordManagerAutoFillComponent
import com.elrilio.android.sdk.database.AppDatabase
import kotlinx.coroutines.withContext
import t9.c0_2

internal suspend fun PasswordManagerAutoFillComponent.loadAccounts() {
    // The read runs on the given context; a null result becomes an empty array.
    val accounts = withContext(c0_2.a) {
        (databaseManager.database as AppDatabase).accountDao()!!.getAll() ?: emptyArray()
    }

    searchState.filteredAccounts.clear()
    searchState.allAccounts = accounts
    accounts.sortWith(AccountComparator())
    // Reapplies the current query to the freshly loaded and sorted accounts.
    searchState.filterAccounts(searchState.filterText)
    searchState.adapter.refresh()
}
