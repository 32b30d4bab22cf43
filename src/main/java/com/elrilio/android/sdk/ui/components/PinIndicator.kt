/*
 * Row of PIN dots centered horizontally inside a FrameLayout. setMaxPinLength rebuilds the row
 * with one fresh empty dot per allowed digit, and setCurrentPinLength then switches backgrounds so
 * the leading dots appear filled. pinDots mirrors the views in pinContainer, so
 * setCurrentPinLength has no effect until setMaxPinLength has run.
 */
package com.elrilio.android.sdk.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.elrilio.android.R
import java.util.LinkedList

class PinIndicator : FrameLayout {
    /**
     * The container is the only direct child; dots are added to it, never to this view.
     */
    private var pinContainer: LinearLayout = LinearLayout(getContext())
    private val emptyPinDrawable: Drawable?
    private val filledPinDrawable: Drawable?
    private val pinDots: LinkedList<View> = LinkedList()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
        emptyPinDrawable = ContextCompat.getDrawable(context, R.drawable.pin_empty)
        filledPinDrawable = ContextCompat.getDrawable(context, R.drawable.pin_full)
        pinContainer.apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL
            )
            orientation = LinearLayout.HORIZONTAL
        }
        addView(pinContainer)
        // In the layout editor four placeholder dots are shown; they are not added to pinDots, so
        // setCurrentPinLength does not change them.
        if (isInEditMode) {
            val inflater = LayoutInflater.from(getContext())
            pinContainer.addView(
                inflater.inflate(
                    R.layout.component_pin_dot,
                    pinContainer,
                    false
                )
            )
            pinContainer.addView(
                inflater.inflate(
                    R.layout.component_pin_dot,
                    pinContainer,
                    false
                )
            )
            pinContainer.addView(
                inflater.inflate(
                    R.layout.component_pin_dot,
                    pinContainer,
                    false
                )
            )
            pinContainer.addView(
                inflater.inflate(
                    R.layout.component_pin_dot,
                    pinContainer,
                    false
                )
            )
        }
    }

    /**
     * Each read inflates a new dot without attaching it, so the caller must add it to pinContainer
     * itself.
     */
    private val pinDot: View
        get() = LayoutInflater
            .from(getContext())
            .inflate(
                R.layout.component_pin_dot,
                pinContainer,
                false
            ).apply {
                background = emptyPinDrawable
            }

    fun setCurrentPinLength(currentLength: Int) {
        // For a max of 4 and currentLength 2, indexes 0 and 1 get the filled drawable and 2 and 3
        // the empty one; a length above the dot count fills all, and zero or less fills none.
        pinDots.forEachIndexed { index, view ->
            if (index < currentLength) {
                view.background = filledPinDrawable
            } else {
                view.background = emptyPinDrawable
            }
        }
    }

    fun setMaxPinLength(maxLength: Int) {
        // The container and the list are both cleared first, so earlier dots and editor
        // placeholders disappear; a maxLength of zero or less leaves the row empty.
        pinContainer.removeAllViews()
        pinDots.clear()
        for (i in 0 until maxLength) {
            pinDots += pinDot.also { pinContainer.addView(it) }
        }
    }
}
