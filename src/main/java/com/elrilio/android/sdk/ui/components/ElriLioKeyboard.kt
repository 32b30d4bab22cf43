/*
 * Numeric PIN keypad that builds its value as a string of digits and reports every change to one
 * listener. Each button from the inflated layout gets a click listener object that receives this
 * keyboard and an index; what a press does is decided by those listener classes. setValue replaces
 * the text without notifying, so a caller can reset the PIN without triggering a change callback.
 */
package com.elrilio.android.sdk.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.elrilio.android.R
import keyboard.FifthKeyListener
import keyboard.FirstKeyListener
import keyboard.FourthKeyListener
import keyboard.SecondKeyListener
import keyboard.ThirdKeyListener

class ElriLioKeyboard : LinearLayout {
    private var currentValue = ""

    private var onChangeListener: ((String) -> Unit)? = null

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, DEFAULT_FLAGS)

    init {
        // The keypad fills its parent in both directions and lays its inflated content out
        // horizontally.
        setLayoutParams(
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        orientation = HORIZONTAL
        View.inflate(context, R.layout.component_numberic_keyboard, this)

        findViewById<Button>(R.id.sp_keyboard_button_0)
            .setOnClickListener(FirstKeyListener(this, 0))
        findViewById<Button>(R.id.sp_keyboard_button_1)
            .setOnClickListener(ThirdKeyListener(this, 0))
        findViewById<Button>(R.id.sp_keyboard_button_2)
            .setOnClickListener(FourthKeyListener(this, 0))
        findViewById<Button>(R.id.sp_keyboard_button_3)
            .setOnClickListener(FifthKeyListener(this, 0))
        findViewById<Button>(R.id.sp_keyboard_button_4)
            .setOnClickListener(FirstKeyListener(this, 1))
        findViewById<Button>(R.id.sp_keyboard_button_5)
            .setOnClickListener(SecondKeyListener(this, 1))
        findViewById<Button>(R.id.sp_keyboard_button_6)
            .setOnClickListener(ThirdKeyListener(this, 1))
        findViewById<Button>(R.id.sp_keyboard_button_7)
            .setOnClickListener(FourthKeyListener(this, 1))
        findViewById<Button>(R.id.sp_keyboard_button_8)
            .setOnClickListener(FifthKeyListener(this, 1))
        findViewById<Button>(R.id.sp_keyboard_button_9)
            .setOnClickListener(FirstKeyListener(this, 2))
        findViewById<Button>(R.id.sp_keyboard_button_delete)
            .setOnClickListener(SecondKeyListener(this, 0))
    }

    /**
     * The digit is appended as its decimal text, so appending 4 to "12" gives "124", and the
     * listener then receives the new value.
     */
    fun appendDigit(digit: Int?) {
        currentValue += digit
        onChangeListener?.invoke(currentValue)
    }

    /**
     * Removes the last digit, if any, and notifies the listener like an append does.
     */
    fun deleteLastDigit() {
        // dropLast(1) on an empty string gives an empty string, so deleting with nothing entered
        // still notifies with "".
        currentValue = currentValue.dropLast(1)
        onChangeListener?.invoke(currentValue)
    }

    fun setOnChangeListener(listener: ((String) -> Unit)?) {
        onChangeListener = listener
    }

    /**
     * Unlike appendDigit and deleteLastDigit, this does not invoke the listener.
     */
    fun setValue(newValue: String) {
        currentValue = newValue
    }
}
