/*
 * Shows a dialog with a PIN screen settings checkbox and a cancel button, and passes checkbox
 * changes to onCheckedChanged. onCreateView inflates and checks the layout, builds the binding,
 * wires the listeners and finally calls onResetCallback.
 */
package app.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBindings

import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox

import com.elrilio.android.R
import holders.PinSettingsBinding

class PinSettingsDialog : DialogFragment() {

    var binding: PinSettingsBinding? = null

    /**
     * Callback executed once the view has been created
     */
    var onResetCallback: (() -> Unit)? = null

    /**
     * Callback executed when the dialog is cancelled
     */
    var onCancelCallback: (() -> Unit)? = null

    @JvmField
    @JvmSuppressWildcards
    var onCheckedChanged: ((Boolean) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_pin_screen_settings, container, false)

        // Error for the first view of the layout that could not be found
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val cancelButton: MaterialButton = ViewBindings.findChildViewById(view, R.id.cancelBtn) ?: throw missingView(R.id.cancelBtn)
        val checkbox: MaterialCheckBox =
            ViewBindings.findChildViewById(view, R.id.pinSettingsCheckbox) ?: throw missingView(R.id.pinSettingsCheckbox)
        val title: TextView = ViewBindings.findChildViewById(view, R.id.pinSettingsTitle) ?: throw missingView(R.id.pinSettingsTitle)

        binding = PinSettingsBinding(view as ConstraintLayout, cancelButton, checkbox, title)

        dialog?.apply {
            setTitle("Pin screen settings")
            setCanceledOnTouchOutside(false)
        }

        (binding!!.cancelButton as MaterialButton).setOnClickListener {
            // Dismiss does not go through onCancel, so onCancelCallback does not run for this
            // button.
            dialog?.dismiss()
        }

        (binding!!.checkbox as MaterialCheckBox).setOnCheckedChangeListener { _, isChecked ->
            onCheckedChanged?.invoke(isChecked)
        }

        // Runs after the checkbox listener is attached, so if this callback changes the checkbox
        // state, onCheckedChanged fires as well.
        onResetCallback?.invoke()
        return binding!!.root as ConstraintLayout
    }

    /**
     * Runs when the dialog is cancelled, such as by the back key, since touching outside was
     * disabled above.
     */
    override fun onCancel(dialog: DialogInterface) {
        onCancelCallback?.invoke()
    }
}
