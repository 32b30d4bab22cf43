/*
 * Autofill view that filters a domain list adapter by a search string and reads the cached user
 * the same way as the main component. options and viewBinding are lateinit and must be set before
 * getCachedUser or setDomainSearch runs.
 */
package com.elrilio.android.sdk.autofill

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import autofill.DomainListAdapter
import app.api.ClientOptions
import app.crypto.EncryptedPrefsFactory
import databinding.AutofillComponentBinding
import app.model.Account
import storage.DatabaseHolder

class PasswordManagerAutoFillComponent : FrameLayout {
    internal var accountSelectedListener: ((Account) -> Unit)? = null

    val searchState = DomainListAdapter()

    /**
     * The !! throws if the view is built with a null context.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    lateinit var options: ClientOptions
    lateinit var databaseManager: DatabaseHolder
    lateinit var viewBinding: AutofillComponentBinding

    fun getCachedUser(): String? {
        val context = this.context

        options.flush()

        return EncryptedPrefsFactory.readEncryptedString(
            context,
            "fb2ef3e0-8f15-11ec-9e4f-00155d7fefa2",
            "cryptor_prefs"
        )
    }

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    fun setAccountSelectedListener(listener: (Account) -> Unit) {
        accountSelectedListener = listener
    }

    /**
     * The filter text is stored and applied to the adapter before the search field shows it, and
     * the cursor is then placed after the last character.
     */
    fun setDomainSearch(domain: String) {
        searchState.filterText = domain
        searchState.filterAccounts(domain)
        viewBinding.searchEditText.setText(domain)
        viewBinding.searchEditText.setSelection(domain.length)
    }
}
