package autofill

import android.view.View
import com.elrilio.android.sdk.autofill.PasswordManagerAutoFillComponent

/**
 * Click on the search icon (the only kind used is 0): clears the search text, which shows every account again.
 */
class ComponentClickListener(
    private val kind: Int,
    private val component: PasswordManagerAutoFillComponent
) : View.OnClickListener {
    override fun onClick(v: View) {
        component.viewBinding.searchEditText.setText("")
    }
}
