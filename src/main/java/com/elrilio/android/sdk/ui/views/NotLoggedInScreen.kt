/*
 * Shows a not-logged-in notice with a button to open the app. The constructor inflates
 * not_logged_in, requires its five child views and wraps them in NotLoggedInBinding. It inserts
 * the app name into the prompt text and the button label, attaches a NotLoggedInClickListener that
 * receives this view, and adds the layout as this view's only child. openAppListener is null until
 * a caller assigns it, either directly or through setOpenAppListener; nothing in this class calls
 * it.
 */
package com.elrilio.android.sdk.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.elrilio.android.R
import androidx.viewbinding.ViewBindings
import databinding.NotLoggedInBinding
import app.ui.NotLoggedInClickListener

class NotLoggedInScreen : FrameLayout {
    /**
     * Declared lateinit, but the only constructor always assigns it before any use.
     */
    private lateinit var viewBinding: NotLoggedInBinding

    @JvmField
    var openAppListener: (() -> Unit)? = null

    fun setOpenAppListener(listener: () -> Unit) {
        openAppListener = listener
    }

    /**
     * Unlike the other screens, this constructor passes no defStyleAttr, so FrameLayout's
     * two-argument constructor supplies the default; DEFAULT_FLAGS is not read here.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val view = LayoutInflater.from(context).inflate(R.layout.not_logged_in, null, false)
        // The layout root must be a ConstraintLayout or the cast throws; the same root is passed
        // to NotLoggedInBinding twice.
        val layout = view as ConstraintLayout

        // Finds a required child view; a missing one fails with its resource name.
        fun requireChildView(root: View, id: Int): View =
            ViewBindings.findChildViewById<View>(root, id)
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        val guideline = requireChildView(view, R.id.guideline2) as Guideline
        val image = requireChildView(view, R.id.imageView6) as ImageView
        val notLoggedInText = requireChildView(view, R.id.not_logged_in_text) as TextView
        val openAppButton = requireChildView(view, R.id.open_app_btn) as Button
        val pleaseLogInText = requireChildView(view, R.id.please_log_in_text) as TextView

        viewBinding = NotLoggedInBinding(
            layout,
            layout,
            guideline,
            image,
            notLoggedInText,
            openAppButton,
            pleaseLogInText
        )

        val appName = context.getString(R.string.app_name)

        viewBinding.pleaseLogInText.text = context.getString(R.string.AUTOFILL_PLEASE_LOG_IN, appName)
        // Both strings receive the app name. One goes through getString's format arguments and the
        // other through String.format on the raw string; for the same format string the two give
        // the same result.
        viewBinding.openAppButton.text = String.format(context.getString(R.string.OPEN_APP), appName)
        viewBinding.openAppButton.setOnClickListener(NotLoggedInClickListener(this, 0))

        // container is the inflated root, attached here as this FrameLayout's only child.
        addView(viewBinding.container)
    }

    companion object {
        const val DEFAULT_FLAGS = 0
    }
}
