package com.elrilio.android.sdk

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import java.util.TimerTask

/**
 * Clears the clipboard when it still holds the clip this app put there under label.
 */
class ClearClipboardTask(
    private val clipboard: ClipboardManager,
    private val label: String
) : TimerTask() {
    override fun run() {
        val description = clipboard.primaryClipDescription ?: return
        if (description.label?.toString() != label) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboard.clearPrimaryClip()
        } else {
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        }
    }
}
