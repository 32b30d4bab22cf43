/*
 * Sets the text once, at inflation, by passing the ftv_format attribute to String.format with
 * ftv_value as its argument.
 */
package com.elrilio.android.sdk.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.elrilio.android.R

class FormatTextView(
    context: Context,
    attrs: AttributeSet
) : AppCompatTextView(context, attrs) {

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FormatTextView)
        val format = typedArray.getString(R.styleable.FormatTextView_ftv_format)
        val value = typedArray.getString(R.styleable.FormatTextView_ftv_value)

        // ftv_format is required, because !! throws NullPointerException when it is absent; a
        // missing ftv_value is null, which %s renders as "null".
        text = String.format(format!!, value)
        typedArray.recycle()
    }
}
