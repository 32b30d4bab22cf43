/*
 * Shows a dialog asking the user to turn on fingerprint authentication. onCreateView inflates the
 * layout, checks that each required view is present, and wraps the root and both buttons in a
 * binding. It then wires the buttons: enable runs onEnableCallback and dismisses, while cancel
 * goes through onCancel. A callback left null is skipped.
 */
package app.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBindings

import com.elrilio.android.R
import com.elrilio.android.sdk.ui.views.FormatTextView

import databinding.BiometryPromptBinding

class BiometryPromptDialog : DialogFragment() {

    /**
     * Callback executed when enable is clicked
     */
    var onEnableCallback: (() -> Unit)? = null

    /**
     * Callback executed when the dialog is cancelled
     */
    var onCancelCallback: (() -> Unit)? = null

    /**
     * Holds the views built in onCreateView and stays null until that runs.
     */
    var binding: BiometryPromptBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_enable_biometry_prompt, container, false)

        // Error for the first view of the layout that could not be found
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val cancelButton: Button = ViewBindings.findChildViewById(view, R.id.cancelBtn) ?: throw missingView(R.id.cancelBtn)
        // The divider, image and text views are looked up only so that a layout missing any of
        // them fails here with a named error; they are not kept.
        ViewBindings.findChildViewById<View>(view, R.id.divider) ?: throw missingView(R.id.divider)
        val enableButton: Button = ViewBindings.findChildViewById(view, R.id.enableBtn) ?: throw missingView(R.id.enableBtn)
        ViewBindings.findChildViewById<ImageView>(view, R.id.imageView) ?: throw missingView(R.id.imageView)
        ViewBindings.findChildViewById<FormatTextView>(view, R.id.textView3) ?: throw missingView(R.id.textView3)

        binding = BiometryPromptBinding(view as LinearLayout, cancelButton, enableButton)

        // With touch-outside cancelling off, the back key and the cancel button are the ways shown
        // here to reach onCancel.
        dialog?.apply {
            setTitle("Fingerprint authentication")
            setCanceledOnTouchOutside(false)
        }

        // onEnableCallback runs before dismiss. Dismissing does not go through onCancel, so
        // onCancelCallback does not run on this path.
        binding!!.enableButton.setOnClickListener {
            onEnableCallback?.invoke()
            dialog?.dismiss()
        }

        // Cancelling goes through onCancel, as the back key does, so onCancelCallback runs.
        binding!!.cancelButton.setOnClickListener {
            dialog?.cancel()
        }
        return binding!!.root
    }

    override fun onCancel(dialog: DialogInterface) {
        onCancelCallback?.invoke()
    }
}
