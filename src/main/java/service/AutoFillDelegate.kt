package service

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.app.assist.AssistStructure.ViewNode
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.os.CancellationSignal
import android.os.Parcelable
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.InlinePresentation
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId
import android.widget.RemoteViews
import androidx.autofill.inline.UiVersions
import androidx.autofill.inline.v1.InlineSuggestionUi
import com.elrilio.android.R

/**
 * Does the work of PasswordAutofillService. A fill request for a login form is answered with an
 * unlock entry that starts autoFillActivityClass; that activity returns the filled Dataset. A save
 * request hands the typed username, password and domain to mainActivityClass.
 */
class AutoFillDelegate(
    private val autoCapturing: Boolean,
    private val icon: Icon,
    private val title: String,
    private val autoFillActivityClass: Class<*>,
    private val mainActivityClass: Class<*>,
    private val service: Context
) {
    /**
     * The login fields of one structure: ids and hints are index-parallel, values holds the text
     * typed in each field. domain is the page's web domain, or else the app's package.
     */
    private class LoginForm(val packageName: String) {
        val ids = ArrayList<AutofillId>()
        val hints = ArrayList<String>()
        val values = ArrayList<String?>()
        var webDomain: String? = null
        val domain: String get() = webDomain ?: packageName
    }

    fun handleFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback
    ) {
        val form = parse(request.fillContexts.last().structure)
        // Nothing to offer for forms without login fields, or for this app's own screens.
        if (form == null || form.ids.isEmpty() || cancellationSignal.isCanceled) {
            callback.onSuccess(null)
            return
        }
        val ids = form.ids.toTypedArray()
        val intent = Intent(service, autoFillActivityClass)
            .putExtra("ids", ids.map { it as Parcelable }.toTypedArray())
            .putExtra("hints", form.hints.toTypedArray())
            .putExtra("domain", form.domain)
        // The system adds the filled structure to the intent, so it must stay mutable.
        val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val pendingIntent = PendingIntent.getActivity(
            service, request.id, intent, PendingIntent.FLAG_CANCEL_CURRENT or mutable
        )
        val presentation = RemoteViews(service.packageName, R.layout.autofill_popup)

        val response = FillResponse.Builder()
        val inline = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) inlinePresentation(request, pendingIntent) else null
        if (inline != null) {
            response.setAuthentication(ids, pendingIntent.intentSender, presentation, inline)
        } else {
            response.setAuthentication(ids, pendingIntent.intentSender, presentation)
        }
        if (autoCapturing) {
            response.setSaveInfo(
                SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_USERNAME or SaveInfo.SAVE_DATA_TYPE_PASSWORD, ids).build()
            )
        }
        callback.onSuccess(response.build())
    }

    fun handleSaveRequest(request: SaveRequest, callback: SaveCallback) {
        val form = parse(request.fillContexts.last().structure)
        var username: String? = null
        var password: String? = null
        form?.hints?.forEachIndexed { index, hint ->
            val value = form.values[index]?.takeIf { it.isNotEmpty() } ?: return@forEachIndexed
            if (hint.contains("password")) {
                if (password == null) password = value
            } else if (username == null) {
                username = value
            }
        }
        // MainActivity takes a captured account only with a password.
        if (form == null || password == null) {
            callback.onSuccess()
            return
        }
        val intent = Intent(service, mainActivityClass)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("username", username)
            .putExtra("password", password)
            .putExtra("accountUrl", form.domain)
        // From API 28 the system starts the activity, since a service may not start one from the
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val pendingIntent = PendingIntent.getActivity(
                service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            callback.onSuccess(pendingIntent.intentSender)
        } else {
            service.startActivity(intent)
            callback.onSuccess()
        }
    }

    /**
     * The inline entry (icon and title), when the keyboard asks for inline suggestions in a style
     * it can render.
     */
    private fun inlinePresentation(request: FillRequest, pendingIntent: PendingIntent): InlinePresentation? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val spec = request.inlineSuggestionsRequest?.inlinePresentationSpecs?.firstOrNull() ?: return null
        if (!UiVersions.getVersions(spec.style).contains(UiVersions.INLINE_UI_VERSION_1)) return null
        val content = InlineSuggestionUi.newContentBuilder(pendingIntent)
            .setTitle(title)
            .setStartIcon(icon)
            .build()
        return InlinePresentation(content.slice, spec, false)
    }

    private fun parse(structure: AssistStructure): LoginForm? {
        val packageName = structure.activityComponent.packageName
        if (packageName == service.packageName) return null
        val form = LoginForm(packageName)
        for (i in 0 until structure.windowNodeCount) {
            collect(structure.getWindowNodeAt(i).rootViewNode, form)
        }
        return form
    }

    private fun collect(node: ViewNode, form: LoginForm) {
        if (form.webDomain == null && !node.webDomain.isNullOrEmpty()) {
            form.webDomain = node.webDomain
        }
        val id = node.autofillId
        val hint = if (node.autofillType == View.AUTOFILL_TYPE_TEXT) loginHint(node) else null
        if (id != null && hint != null) {
            form.ids.add(id)
            form.hints.add(hint)
            form.values.add(node.autofillValue?.takeIf { it.isText }?.textValue?.toString())
        }
        for (i in 0 until node.childCount) {
            collect(node.getChildAt(i), form)
        }
    }

    /**
     * "password", "emailAddress" or "username" for a login field, null for any other field. The
     * autofill hints decide first, then the HTML input type, the input type, and last the
     * resource id and hint text.
     */
    private fun loginHint(node: ViewNode): String? {
        node.autofillHints?.forEach { hint ->
            val lower = hint.lowercase()
            when {
                lower.contains("password") -> return View.AUTOFILL_HINT_PASSWORD
                lower.contains("email") -> return View.AUTOFILL_HINT_EMAIL_ADDRESS
                lower.contains("username") -> return View.AUTOFILL_HINT_USERNAME
            }
        }
        node.htmlInfo?.let { info ->
            val type = info.attributes?.firstOrNull { it.first == "type" }?.second?.lowercase()
            when (type) {
                "password" -> return View.AUTOFILL_HINT_PASSWORD
                "email" -> return View.AUTOFILL_HINT_EMAIL_ADDRESS
            }
        }
        val inputType = node.inputType
        if (inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT) {
            when (inputType and InputType.TYPE_MASK_VARIATION) {
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD -> return View.AUTOFILL_HINT_PASSWORD
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> return View.AUTOFILL_HINT_EMAIL_ADDRESS
            }
        }
        val text = listOfNotNull(node.idEntry, node.hint, node.htmlInfo?.attributes?.firstOrNull { it.first == "name" }?.second)
            .joinToString(" ")
            .lowercase()
        return when {
            text.contains("pass") -> View.AUTOFILL_HINT_PASSWORD
            text.contains("email") || text.contains("e-mail") -> View.AUTOFILL_HINT_EMAIL_ADDRESS
            text.contains("user") || text.contains("login") -> View.AUTOFILL_HINT_USERNAME
            else -> null
        }
    }
}
