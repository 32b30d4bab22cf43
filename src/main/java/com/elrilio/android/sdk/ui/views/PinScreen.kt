/*
 * A PIN pad view that runs three modes: creating, re-entering and verifying a PIN, with the
 * indicator capped at four digits. configure selects the mode; it sets the title, helper rows and
 * buttons, then clears the keyboard and indicator and shows the view. Key presses go to a
 * PinInputHandler that holds this view, and button taps go to listener objects that also receive
 * it. onWrongPin reacts per mode. In VERIFY it counts failures in Preferences under
 * PREFERENCES_PIN_ATTEMPT_COUNT_KEY, shakes the indicator through resetIndicator and calls
 * logoutListener on the third failure; in REENTER it falls back to CREATE.
 */
package com.elrilio.android.sdk.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.prefs.Preferences
import autofill.ItemClickListener
import com.elrilio.android.R
import com.google.android.material.button.MaterialButton
import com.elrilio.android.sdk.ui.components.PinIndicator
import com.elrilio.android.sdk.ui.components.PinVerification
import com.elrilio.android.sdk.ui.components.ElriLioKeyboard
import androidx.viewbinding.ViewBindings
import com.daimajia.androidanimations.library.attention.ShakeAnimator
import com.nineoldandroids.animation.Animator
import com.nineoldandroids.view.animation.AnimatorProxy
import databinding.PinKeyboardBinding
import databinding.PinScreenBinding
import app.model.LoginCredentials
import app.ui.NotLoggedInClickListener
import app.ui.PinInputHandler
import app.ui.SettingsDialogClickListener
import app.ui.SettingsFrameClickListener

/**
 * PIN screen used to create, confirm and verify the user's PIN.
 */
class PinScreen : FrameLayout  {
    companion object {
        const val DEFAULT_FLAGS = 0

        /**
         * Returns the indicator to its rest pose (alpha 1, scale 1, no translation or rotation,
         * pivot at the centre) and starts a ShakeAnimator on it. The pivot is computed from the
         * measured size, so it is centred only once the view has been measured; before that, both
         * pivots come out as 0.
         */
        fun resetIndicator(indicator: PinIndicator) {
            val anims = mutableListOf<Animator.AnimatorListener>()
            // The animator is created by reflection, and any failure is rethrown as an Error,
            // which catch blocks for Exception do not intercept.
            val anim = try {
                ShakeAnimator::class.java.newInstance()
            } catch (e: Exception) {
                throw Error("Can not init animatorClazz instance")
            }
            anim.setDuration(600L)

            anim.animatorAgent.cancel()
            // The shake begins 250 ms after animate() is called and lasts the 600 ms set above.
            anim.animatorAgent.startDelay = 250L

            if (anims.size > 0) {
                var i = 0
                val n = anims.size
                while (i < n) {
                    anim.animatorAgent.addListener(anims[i])
                    i++
                }
            }

            // NEEDS_PROXY picks between the NineOldAndroids proxy and direct View setters. On the
            // proxy path a property is written only when it differs; the proxy redraws the view.
            val v = AnimatorProxy.NEEDS_PROXY
            if (v) {
                val vpac = AnimatorProxy.wrap(indicator)
                val f1 = 1.0f
                if (vpac.alpha != f1) {
                    vpac.alpha = f1
                }
            } else {
                indicator.alpha = 1.0f
            }

            if (v) {
                val vpac = AnimatorProxy.wrap(indicator)
                val f1 = 1.0f
                if (vpac.scaleX != f1) {
                    vpac.scaleX = f1
                }
            } else {
                indicator.scaleX = 1.0f
            }

            if (v) {
                val vpac = AnimatorProxy.wrap(indicator)
                val f1 = 1.0f
                if (vpac.scaleY != f1) {
                    vpac.scaleY = f1
                }
            } else {
                indicator.scaleY = 1.0f
            }

            if (v) {
                val vpac = AnimatorProxy.wrap(indicator)
                if (vpac.translationX != 0.0f) {
                    vpac.translationX = 0.0f
                }
            } else {
                indicator.translationX = 0.0f
            }

            if (v) {
                val vpac = AnimatorProxy.wrap(indicator)
                if (vpac.translationY != 0.0f) {
                    vpac.translationY = 0.0f
                }
            } else {
                indicator.translationY = 0.0f
            }

            if (v) {
                val vpac = AnimatorProxy.wrap(indicator)
                if (vpac.rotation != 0.0f) {
                    vpac.rotation = 0.0f
                }
            } else {
                indicator.rotation = 0.0f
            }

            if (v) {
                val vpac = AnimatorProxy.wrap(indicator)
                if (vpac.rotationY != 0.0f) {
                    vpac.rotationY = 0.0f
                }
            } else {
                indicator.rotationY = 0.0f
            }

            if (v) {
                val vpac = AnimatorProxy.wrap(indicator)
                if (vpac.rotationX != 0.0f) {
                    vpac.rotationX = 0.0f
                }
            } else {
                indicator.rotationX = 0.0f
            }

            run {
                // Worked example: a measured width of 120 px gives pivotX 60.
                val v1 = indicator.measuredWidth.toFloat() / 2.0f
                if (v) {
                    val vpac = AnimatorProxy.wrap(indicator)
                    // Setting the pivot through the proxy makes it the explicit centre.
                    if (vpac.pivotX != v1) {
                        vpac.pivotX = v1
                    }
                } else {
                    indicator.pivotX = v1
                }
            }

            run {
                // Worked example: a measured height of 48 px gives pivotY 24.
                val v1 = indicator.measuredHeight.toFloat() / 2.0f
                if (v) {
                    val vpac = AnimatorProxy.wrap(indicator)
                    if (vpac.pivotY != v1) {
                        vpac.pivotY = v1
                    }
                } else {
                    indicator.pivotY = v1
                }
            }

            // The shake is prepared after the rest pose is applied, so the animation starts from
            // those values; animate() applies the pose once more and starts with the stored 600 ms.
            anim.animate(indicator)
        }
    }

    /**
     * The mode that configure and onWrongPin branch on; a null screenType matches none of them and
     * leaves the title unchanged.
     */
    enum class ScreenType {
        CREATE,
        REENTER,
        VERIFY
    }

    /**
     * Declared internal, so code in the same module can reach the child views directly; assigned
     * once in the constructor.
     */
    internal val binding: PinScreenBinding

    /**
     * Each listener field is null until a caller assigns it; the only one this class invokes
     * itself is logoutListener, from onWrongPin.
     */
    @JvmField
    var createPinListener: ((String, LoginCredentials) -> Unit)? = null
    @JvmField
    var verifyPinListener: ((String, LoginCredentials) -> Unit)? = null
    @JvmField
    var logoutListener: (() -> Unit)? = null
    @JvmField
    var biometryListener: (() -> Unit)? = null
    @JvmField
    var logoClickListener: (() -> Unit)? = null
    @JvmField
    var settingsButtonListener: (() -> Unit)? = null

    var screenType: ScreenType? = null
    var account: LoginCredentials? = null
    /**
     * The setter mirrors the flag onto the biometry button's visibility. The initializer writes
     * the backing field directly, so the setter does not run before binding exists.
     */
    var biometryEnabled: Boolean = false
        set(value) {
            field = value
            if (value) {
                binding.biometryIconButton.visibility = View.VISIBLE
            } else {
                binding.biometryIconButton.visibility = View.GONE
            }
        }

    /**
     * Cleared by reset, by onWrongPin in VERIFY and CREATE, and by configure for CREATE and
     * VERIFY. configure leaves it unchanged for REENTER, so a value set before the switch to
     * REENTER survives it.
     */
    var enteredPin: String? = null
    /**
     * When true, configure keeps the logout button hidden in VERIFY mode.
     */
    var quietMode: Boolean = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, DEFAULT_FLAGS) {
        val view = LayoutInflater.from(context).inflate(R.layout.view_pin, null, false)

        // Finds a required child view; a missing one fails with its resource name.
        fun requireChildView(root: View, id: Int): View =
            ViewBindings.findChildViewById<View>(root, id)
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        val biometryButton = requireChildView(view, R.id.biometryIconButton) as MaterialButton
        val indicator = requireChildView(view, R.id.choose_pin_widget) as PinIndicator
        val logoutButton = requireChildView(view, R.id.logoutBtn) as Button
        val keyboardScaler = requireChildView(view, R.id.pin_keyboard_scaler)
        // Looked up without the throwing helper, so a missing linearLayout is not an error here
        // and reaches PinKeyboardBinding as null.
        val keyboardLayout = ViewBindings.findChildViewById<LinearLayout>(keyboardScaler, R.id.linearLayout)
        // The keyboard and its layout are found under the scaler view, not under the root.
        val keyboard = requireChildView(keyboardScaler, R.id.pin_screen_keyboard) as ElriLioKeyboard
        val keyboardBinding = PinKeyboardBinding(keyboardScaler, keyboardLayout, keyboard)
        val logo = requireChildView(view, R.id.pinScreenLogo) as ImageView
        val settingsButton = requireChildView(view, R.id.pinScreenSettingsButton) as MaterialButton
        val continuousVerification = requireChildView(view, R.id.pin_verification_continuous) as PinVerification
        val uniqueVerification = requireChildView(view, R.id.pin_verification_unique) as PinVerification
        val verifications = requireChildView(view, R.id.pin_verifications) as LinearLayout
        val repeatPinButton = requireChildView(view, R.id.repeatPinBtn) as Button
        val title = requireChildView(view, R.id.screen_title_pin) as AppCompatTextView
        val userEmail = requireChildView(view, R.id.user_email) as AppCompatTextView

        // The layout root must be a ConstraintLayout or this cast throws.
        binding = PinScreenBinding(
            view as ConstraintLayout,
            biometryButton,
            indicator,
            logoutButton,
            keyboardBinding,
            logo,
            settingsButton,
            continuousVerification,
            uniqueVerification,
            verifications,
            repeatPinButton,
            title,
            userEmail
        )

        // Caps the indicator at four positions.
        binding.choosePinWidget.setMaxPinLength(4)

        // Click handling is delegated to these listener objects, each of which is given this view.
        binding.logoutButton.setOnClickListener(SettingsDialogClickListener(3, this))
        binding.repeatPinButton.setOnClickListener(SettingsFrameClickListener(this, 2))
        binding.biometryIconButton.setOnClickListener(BiometryClickListener(4, this))

        binding.pinVerificationUnique.setTitle(context.getString(R.string.PIN_VALIDATION_UNIQUE_NUMBERS))
        binding.pinVerificationContinuous.setTitle(context.getString(R.string.PIN_VALIDATION_NOT_CONTINUOUS_NUMBERS))

        binding.pinScreenLogo.setOnClickListener(ItemClickListener(4, this))
        binding.pinScreenSettingsButton.setOnClickListener(NotLoggedInClickListener(this, 1))

        // Every keyboard change goes to a PinInputHandler that holds this view and its context.
        binding.pinKeyboard.keyboard.setOnChangeListener(PinInputHandler(this, context))

        addView(binding.root)
    }

    fun setCreatePinListener(listener: (String, LoginCredentials) -> Unit) {
        createPinListener = listener
    }

    fun setVerifyPinListener(listener: (String, LoginCredentials) -> Unit) {
        verifyPinListener = listener
    }

    fun setLogoutListener(listener: () -> Unit) {
        logoutListener = listener
    }

    fun setLogoClickListener(listener: () -> Unit) {
        logoClickListener = listener
    }

    fun setSettingsButtonListener(listener: () -> Unit) {
        settingsButtonListener = listener
    }

    /**
     * Clears only the keyboard's value; the indicator length is left unchanged.
     */
    fun clearKeyboardInput() {
        binding.pinKeyboard.keyboard.setValue("")
    }
    /**
     * Writes 0 to the same preference key that configure reads and onWrongPin increments, so the
     * next VERIFY shows the normal title.
     */
    fun resetAttemptCount() {
        Preferences.get(context).edit()
            .putInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", 0)
            .apply()
    }
    /**
     * Clears the entered PIN and the indicator, then hides the view; the keyboard value stays as
     * it is until configure clears it.
     */
    fun reset() {
        this.enteredPin = null
        binding.choosePinWidget.setCurrentPinLength(0)
        visibility = GONE
    }

    /**
     * The order of steps matters. The fields are stored first, then the shared controls are reset
     * (email GONE; logout and repeat INVISIBLE, so they keep their space). The mode branch then
     * adjusts them, and finally the keyboard and indicator are cleared and the view is shown.
     * biometryEnabled and quietMode default to false, so a call that omits them turns both off.
     */
    fun configure(screenType: ScreenType?, account: LoginCredentials?, biometryEnabled: Boolean = false, quietMode: Boolean = false) {
        this.biometryEnabled = biometryEnabled
        this.screenType = screenType
        this.account = account
        this.quietMode = quietMode

        binding.userEmail.visibility = GONE
        binding.logoutButton.visibility = INVISIBLE
        binding.repeatPinButton.visibility = INVISIBLE
        
        when (screenType) {
            ScreenType.CREATE -> {
                // Both helper rows get showCheck before the user types.
                binding.pinVerificationUnique.showCheck()
                binding.pinVerificationContinuous.showCheck()
                binding.pinVerifications.visibility = View.VISIBLE
                binding.pinScreenTitle.setText(R.string.PIN_SCREEN_CREATE_PIN)
                binding.pinScreenTitle.setTextColor(ContextCompat.getColor(context, R.color.sp_pin_title_default_color))

                this.enteredPin = null
            }
            // REENTER keeps enteredPin, and shows the repeat button in place of the helper rows.
            ScreenType.REENTER -> {
                binding.pinVerifications.visibility = View.GONE
                binding.repeatPinButton.visibility = View.VISIBLE
                binding.pinScreenTitle.setText(R.string.PIN_SCREEN_CONFIRM_PIN)
                binding.pinScreenTitle.setTextColor(ContextCompat.getColor(context, R.color.sp_pin_title_default_color))
            }
            ScreenType.VERIFY -> {
                binding.pinVerifications.visibility = View.GONE
                if (!quietMode) binding.logoutButton.visibility = View.VISIBLE
                // Example: a stored count of 2 or more shows the last-attempt title in the error
                // colour, while 0 or 1 shows the normal prompt.
                val currentCount: Int =
                    Preferences.get(context).getInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", 0)

                if (currentCount >= 2) {
                    binding.pinScreenTitle.setText(R.string.PIN_SCREEN_LAST_ATTEMPT)
                    binding.pinScreenTitle.setTextColor(ContextCompat.getColor(context, R.color.sp_pin_title_error_color))
                } else {
                    binding.pinScreenTitle.setText(R.string.PIN_SCREEN_ENTER_PIN)
                    binding.pinScreenTitle.setTextColor(ContextCompat.getColor(context, R.color.sp_pin_title_default_color))
                }

                this.enteredPin = null
            }
            else -> {}
        }

        // The email text is filled in, but the view stays GONE; nothing in this method makes it
        // visible.
        if (account != null) binding.userEmail.text = account.username
        else binding.userEmail.text = ""
        // Repeats the visibility that the biometryEnabled setter already applied above.
        if (this.biometryEnabled) binding.biometryIconButton.visibility =
            View.VISIBLE
        else binding.biometryIconButton.visibility = View.GONE
        binding.pinKeyboard.keyboard.setValue("")
        binding.choosePinWidget.setCurrentPinLength(0)
        this.visibility = VISIBLE
    }

    /**
     * Reacts to a rejected PIN according to screenType; a null screenType does nothing.
     */
    fun onWrongPin() {
        when (screenType) {
            ScreenType.VERIFY -> {
                binding.choosePinWidget.setCurrentPinLength(0)

                this.clearKeyboardInput()
                this.enteredPin = null

                // The count is read, incremented and written back before the title is chosen.
                // Traced from 0: the first failure stores 1 and shows the incorrect-PIN title. The
                // second stores 2 and shows the last-attempt title. The third stores 3 and calls
                // logoutListener, if one is set.
                var attemptCount: Int =
                    Preferences.get(context).getInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", 0)
                Preferences.get(context).edit()
                    .putInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", ++attemptCount)
                    .apply()

                // The shake runs on every VERIFY failure, including the one that leads to logout.
                resetIndicator(binding.choosePinWidget)
                if (attemptCount < 2) {
                    binding.pinScreenTitle.setText(R.string.PIN_SCREEN_INCORRECT_PIN)
                    binding.pinScreenTitle.setTextColor(ContextCompat.getColor(context, R.color.sp_persian_red_color))
                    binding.root.requestFocus()
                } else if (attemptCount == 2) {
                    binding.pinScreenTitle.setText(R.string.PIN_SCREEN_LAST_ATTEMPT)
                    binding.pinScreenTitle.setTextColor(ContextCompat.getColor(context, R.color.sp_persian_red_color))
                    binding.root.requestFocus()
                } else {
                    // The count is not reset here; it stays at 3 until resetAttemptCount writes 0,
                    // so configure keeps showing the last-attempt title.
                    logoutListener?.invoke()
                }
            }
            ScreenType.REENTER -> {
                binding.pinVerificationUnique.showCheck()
                binding.pinVerificationContinuous.showCheck()

                binding.choosePinWidget.setCurrentPinLength(0)

                this.clearKeyboardInput()

                // Falls back to CREATE with the default arguments. This also turns off
                // biometryEnabled and quietMode and clears enteredPin, so the user chooses a new
                // PIN.
                configure(ScreenType.CREATE, account)
            }
            // CREATE clears the input without a shake or a title change.
            ScreenType.CREATE -> {
                binding.choosePinWidget.setCurrentPinLength(0)

                this.clearKeyboardInput()
                this.enteredPin = null
            }
            else -> {}
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden button frees its space in the layout.
     */
    fun setSettingsVisibility(isVisible: Boolean) {
        if (isVisible) {
            binding.pinScreenSettingsButton.visibility = View.VISIBLE
        } else {
            binding.pinScreenSettingsButton.visibility = View.GONE
        }
    }

}
