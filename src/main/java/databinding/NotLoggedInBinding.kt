package databinding

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

/**
 * The views of layout not_logged_in; root and container are the layout's root view.
 */
class NotLoggedInBinding(
    val root: ConstraintLayout,
    val container: ConstraintLayout,
    val guideline2: Guideline,
    val imageView6: ImageView,
    val notLoggedInText: TextView,
    val openAppButton: Button,
    val pleaseLogInText: TextView
)
