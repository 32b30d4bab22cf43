package databinding

import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * The views of layout autofill_component.
 */
class AutofillComponentBinding(
    val root: ConstraintLayout,
    val accountsList: RecyclerView,
    val searchIcon: ImageView,
    val noResults: TextView,
    val searchEditText: EditText
)
