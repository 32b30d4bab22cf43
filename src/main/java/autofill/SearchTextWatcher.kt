/*
 * Watches the search field. Each edit stores the text as the filter text, refilters the accounts
 * and swaps the field's icon.
 */
package autofill

import android.text.Editable
import android.text.TextWatcher
import com.elrilio.android.R
import com.elrilio.android.sdk.autofill.PasswordManagerAutoFillComponent

class SearchTextWatcher(
    val component: PasswordManagerAutoFillComponent
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        component.searchState.filterText = s.toString()
        component.searchState.filterAccounts(component.searchState.filterText)

        // The clear icon shows while text is present, and the search icon shows once the field is
        // empty.
        if (s.isNotEmpty()) {
            component.viewBinding.searchIcon.setImageResource(R.drawable.ic_clear)
        } else {
            component.viewBinding.searchIcon.setImageResource(R.drawable.ic_search)
        }
    }
}
