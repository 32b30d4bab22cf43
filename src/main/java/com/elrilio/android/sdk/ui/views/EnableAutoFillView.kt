/*
 * Builds a prompt view that asks the user to turn on autofill. The constructor inflates
 * enable_auto_fill_view, checks that every expected child exists, and wraps the root and four of
 * those children in EnableAutoFillBinding. It then fills the title with the app name, gives each
 * of the three buttons a click-listener object that receives this view, and adds the layout as
 * this view's child. The three public listener fields start as null and are only assigned by
 * callers; nothing in this class invokes them.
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
import com.elrilio.android.R
import com.google.android.material.button.MaterialButton
import androidx.viewbinding.ViewBindings
import databinding.EnableAutoFillBinding
import app.ui.LearnMoreClickListener
import app.ui.SettingsDialogClickListener
import app.ui.SettingsFrameClickListener

class EnableAutoFillView : FrameLayout {
    /**
     * Assigned once in the only constructor; after construction it is the only holder of the child
     * views.
     */
    private val binding: EnableAutoFillBinding

    @JvmField
    @JvmSuppressWildcards
    var learnMoreListener: ((String) -> Unit)? = null
    @JvmField
    var enableAutoFillListener: (() -> Unit)? = null
    @JvmField
    var skipListener: (() -> Unit)? = null

    /**
     * DEFAULT_FLAGS (0) is passed as defStyleAttr, so no theme attribute supplies default styling.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, DEFAULT_FLAGS) {
        // Inflated with no parent, so the layout is not attached anywhere until the addView call
        // at the end of this constructor.
        val view = LayoutInflater.from(context).inflate(R.layout.enable_auto_fill_view, null, false)

        // Finds a required child view; a missing one fails with its resource name.
        fun requireChildView(root: View, id: Int): View =
            ViewBindings.findChildViewById<View>(root, id)
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        val enableButton = requireChildView(view, R.id.enable_auto_fill_button) as MaterialButton
        // A lookup whose result is dropped still acts as a check: a missing view throws from
        // requireChildView, and a view of another type fails the cast with ClassCastException.
        requireChildView(view, R.id.enable_auto_fill_description_layout) as ConstraintLayout
        requireChildView(view, R.id.enable_auto_fill_description_sub_text) as TextView
        requireChildView(view, R.id.enable_auto_fill_description_text) as TextView
        requireChildView(view, R.id.enable_auto_fill_image) as ImageView
        requireChildView(view, R.id.enable_auto_fill_layout) as ConstraintLayout
        val skipButton = requireChildView(view, R.id.enable_auto_fill_skip_button) as MaterialButton
        requireChildView(view, R.id.enable_auto_fill_sub_title) as TextView
        val title = requireChildView(view, R.id.enable_auto_fill_title) as TextView
        val learnMore = requireChildView(view, R.id.learn_more) as Button

        // The layout root must be a FrameLayout or this cast throws; only the root and these four
        // views are kept.
        binding = EnableAutoFillBinding(
            view as FrameLayout,
            enableButton,
            skipButton,
            title,
            learnMore
        )

        // ENABLE_AUTOFILL_TITLE is used as a format string, with the app name as its one argument.
        binding.enableAutoFillTitle.text =
            resources.getString(R.string.ENABLE_AUTOFILL_TITLE, resources.getString(R.string.app_name))

        // Each click-listener object is given this view as an argument.
        binding.learnMoreButton.setOnClickListener(LearnMoreClickListener(context, this))
        binding.enableButton.setOnClickListener(SettingsDialogClickListener(2, this))
        binding.skipButton.setOnClickListener(SettingsFrameClickListener(this, 1))

        // Before this call the inflated layout is not part of this FrameLayout's hierarchy.
        addView(binding.root)
    }

    companion object {
        /**
         * Zero, passed as defStyleAttr by the constructor.
         */
        const val DEFAULT_FLAGS = 0
    }
}
