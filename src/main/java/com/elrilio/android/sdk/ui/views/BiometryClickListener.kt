package com.elrilio.android.sdk.ui.views

import android.view.View

/**
 * Click listener of the PIN screen's biometry button (kind 4): asks for the biometric unlock
 * through the screen's biometryListener. Without a listener the click does nothing.
 */
class BiometryClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            4 -> (target as PinScreen).biometryListener?.invoke()
        }
    }
}
