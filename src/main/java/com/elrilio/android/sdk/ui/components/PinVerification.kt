/*
 * PIN verification status row: an icon area with three alternative images and a text line whose
 * color marks an error. The constructor binds the four required child views by hand and fails if
 * any is missing. The show methods then switch which image is visible and which color the text
 * uses. The initial look is the one showCheck sets.
 */
package com.elrilio.android.sdk.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import bindings.PinVerificationBinding
import com.elrilio.android.R

class PinVerification : FrameLayout {
    /**
     * Both colors are resolved once at construction and reused by every show method.
     */
    val errorColor: Int
    val textColor: Int
    private val binding: PinVerificationBinding

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
        this.errorColor = ContextCompat.getColor(context, R.color.sp_error_color)
        this.textColor = ContextCompat.getColor(context, R.color.sp_black)

        // Inflating with a null parent means the root's layout_ attributes are not applied;
        // addView below then gives it default FrameLayout parameters.
        val view = LayoutInflater.from(context).inflate(
            R.layout.component_pin_verification,
            null,
            false
        )
        // Id of the required child checked last, reported if it is missing
        var missingId = R.id.pinVerificationCheck
        // Children are looked up in the order check, cross, dot, text, and missingId advances just
        // before each lookup; if check is found but cross is not, the error names
        // pinVerificationCross.
        val check = ViewBindings.findChildViewById<ImageView>(view, R.id.pinVerificationCheck)
        if (check != null) {
            missingId = R.id.pinVerificationCross
            val cross = ViewBindings.findChildViewById<ImageView>(view, R.id.pinVerificationCross)
            if (cross != null) {
                missingId = R.id.pinVerificationDot
                val dot = ViewBindings.findChildViewById<ImageView>(view, R.id.pinVerificationDot)
                if (dot != null) {
                    missingId = R.id.verificationText
                    val verificationText = ViewBindings.findChildViewById<TextView>(view, R.id.verificationText)
                    if (verificationText != null) {
                        // The cast requires the layout root to be a LinearLayout; otherwise a
                        // ClassCastException is thrown instead of the missing-view error.
                        this.binding = PinVerificationBinding(
                            view as LinearLayout,
                            check,
                            cross,
                            dot,
                            verificationText
                        )
                        addView(binding.getRoot())
                        this.showCheck()
                        return
                    }
                }
            }
        }

        // Reached only when a lookup returned null; getResourceName turns the id into its
        // package-qualified name for the message.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: ".plus(resourceName))
    }

    /**
     * The error state shows only the cross and paints the text in errorColor.
     */
    fun showError() {
        binding.cross.setVisibility(View.VISIBLE)
        binding.dot.setVisibility(View.GONE)
        binding.check.setVisibility(View.GONE)
        binding.verificationText.setTextColor(this.errorColor)
    }

    fun showCheck() {
        binding.cross.setVisibility(View.GONE)
        binding.dot.setVisibility(View.VISIBLE)
        binding.check.setVisibility(View.GONE)
        binding.verificationText.setTextColor(textColor)
    }

    fun showDot() {
        binding.cross.setVisibility(View.GONE)
        binding.dot.setVisibility(View.GONE)
        binding.check.setVisibility(View.VISIBLE)
        binding.verificationText.setTextColor(textColor)
    }

    fun setTitle(title: String) {
        binding.verificationText.text = title
    }
}
