package autofill

import app.model.Account

/**
 * Orders the account list by label, then url, ignoring case.
 */
class AccountComparator : Comparator<Account> {
    override fun compare(a: Account, b: Account): Int {
        val byLabel = a.label.compareTo(b.label, ignoreCase = true)
        return if (byLabel != 0) byLabel else a.url.compareTo(b.url, ignoreCase = true)
    }
}
