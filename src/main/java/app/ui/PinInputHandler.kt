/*
 * Checks a PIN against two rules as it is typed on a PinScreen, and drives the screen's create,
 * re-enter and verify steps. On each call the handler updates both rule indicators and the length
 * widget. At four digits it does one of four things: rejects the PIN, stores it and moves to
 * REENTER, compares it with the stored one, or hands it to the verify listener.
 */
package app.ui

import android.content.Context
import androidx.core.content.ContextCompat

import com.elrilio.android.R
import com.elrilio.android.sdk.ui.views.PinScreen

class PinInputHandler(
    val pinScreen: PinScreen,
    val context: Context
) : (String) -> Unit {
    override fun invoke(pin: String) {
        // A PIN is rejected when all of its digits form one ascending or descending run (e.g. 1234, 4321)
        // or when it has fewer than three distinct digits (e.g. 4444, 1212)
        val pinSequence = pin.toCharArray().let { array -> array.map { Character.getNumericValue(it) } }
        // Reversing lets the descending test reuse an ascending comparison. For example, 4321
        // reversed is 1234, where each digit is one less than the next.
        val reversedSequence = if (pinSequence.size > 1) pinSequence.toMutableList().also { it.reverse() } else pinSequence.toList()

        var sequential = true
        var opSequential = true
        // A flag stays true only while every pair of neighbours steps by exactly one. With zero or
        // one digit, both flags stay true. For 1357, the step from 1 to 3 clears both.
        pinSequence.forEachIndexed { index, digit ->
            sequential = sequential && (if (index < pinSequence.size - 1) pinSequence[index + 1] == digit + 1 else true)
            opSequential = opSequential && (if (index < pinSequence.size - 1) reversedSequence[index] == reversedSequence[index + 1] - 1 else true)
        }
        val satisfiesSequentiality = (sequential || opSequential).not()
        var criteria = true

        var satisfiesMinimumLength = false

        // Below four digits the run indicator gets showCheck. From four on, a run such as 1234
        // gets showError and anything else gets showDot.
        if (pin.length < 4) {
            satisfiesMinimumLength = false
            pinScreen.binding.pinVerificationContinuous.showCheck()
        } else if (!satisfiesSequentiality) {
            satisfiesMinimumLength = true
            pinScreen.binding.pinVerificationContinuous.showError()
            criteria = false
        } else {
            satisfiesMinimumLength = true
            pinScreen.binding.pinVerificationContinuous.showDot()
        }

        // Counts distinct characters: 1212 gives 2 and fails, while 1123 gives 3 and passes.
        val distinctDigits = pin.toCharArray().toSet()
        val satisfiesRepeating = distinctDigits.size >= 3

        if (pin.length < 3) {
            criteria = false
            pinScreen.binding.pinVerificationUnique.showCheck()
        } else if (!satisfiesRepeating) {
            criteria = false
            pinScreen.binding.pinVerificationUnique.showError()
        } else {
            pinScreen.binding.pinVerificationUnique.showDot()
        }

        pinScreen.binding.choosePinWidget.setCurrentPinLength(pin.length)

        if (pin.length == 4) {
            // Only a CREATE screen rejects a failing PIN. It clears the indicator, the length
            // widget and the keyboard value, and shows the error title. On other screen types the
            // PIN goes on to the when below.
            if (!satisfiesMinimumLength || !criteria) {
                if (pinScreen.screenType == PinScreen.ScreenType.CREATE) {
                    PinScreen.resetIndicator(pinScreen.binding.choosePinWidget)
                    pinScreen.binding.pinScreenTitle.setText(R.string.PIN_VALIDATION_DOESNT_MEET_CRITERIA)
                    pinScreen.binding.pinScreenTitle.setTextColor(
                        ContextCompat.getColor(context, R.color.sp_pin_title_error_color)
                    )
                    pinScreen.binding.choosePinWidget.setCurrentPinLength(0)
                    pinScreen.binding.pinKeyboard.keyboard.setValue("")
                    return
                }
            }
            when (pinScreen.screenType) {
                PinScreen.ScreenType.CREATE -> {
                    pinScreen.enteredPin = pin
                    pinScreen.configure(PinScreen.ScreenType.REENTER, pinScreen.account)
                }
                PinScreen.ScreenType.REENTER -> {
                    val enteredPin = pinScreen.enteredPin
                    // With no stored first entry there is nothing to compare, so the screen goes
                    // back to CREATE.
                    if (enteredPin == null) {
                        pinScreen.configure(PinScreen.ScreenType.CREATE, pinScreen.account)
                        return
                    }
                    if (enteredPin != pin) {
                        pinScreen.binding.choosePinWidget.setCurrentPinLength(0)
                        PinScreen.resetIndicator(pinScreen.binding.choosePinWidget)
                        pinScreen.binding.pinScreenTitle.setText(R.string.PIN_SCREEN_NOT_SAME_PIN)
                        pinScreen.binding.pinScreenTitle.setTextColor(
                            ContextCompat.getColor(pinScreen.context, R.color.sp_persian_red_color)
                        )
                        return
                    }
                    // Without an account, a matching PIN is dropped and createPinListener is not
                    // called.
                    val account = pinScreen.account ?: return
                    pinScreen.createPinListener?.invoke(pin, account)
                }
                PinScreen.ScreenType.VERIFY -> {
                    // The account is read only when a listener is set, and a null account skips
                    // the call.
                    pinScreen.verifyPinListener?.invoke(pin, pinScreen.account ?: return)
                }
                else -> {}
            }
        }
        // A fifth character resets both indicators to showCheck and restarts the entry with that
        // character alone; for example, 12345 becomes 5.
        if (pin.length > 4) {
            pinScreen.binding.pinVerificationUnique.showCheck()
            pinScreen.binding.pinVerificationContinuous.showCheck()

            val newChar = pin[4]
            pinScreen.binding.choosePinWidget.setCurrentPinLength(1)
            pinScreen.binding.pinKeyboard.keyboard.setValue(newChar.toString())
        }
    }

}
