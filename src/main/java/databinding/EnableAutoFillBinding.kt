package databinding

import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton

/**
 * The views of enable_auto_fill_view that EnableAutoFillView works with.
 */
class EnableAutoFillBinding(
    val root: FrameLayout,
    val enableButton: MaterialButton,
    val skipButton: MaterialButton,
    val enableAutoFillTitle: TextView,
    val learnMoreButton: Button
)
