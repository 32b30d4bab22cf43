package databinding

import android.widget.Button
import android.widget.LinearLayout

/**
 * The views of view_enable_biometry_prompt that BiometryPromptDialog works with.
 */
class BiometryPromptBinding(
    val root: LinearLayout,
    val cancelButton: Button,
    val enableButton: Button
)
