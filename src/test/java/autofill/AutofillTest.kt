/*
 * Robolectric tests drive the autofill service through its fill and save paths, and the account
 * picker activity its entry starts. Fill and save requests are built from real AssistStructures of
 * views hosted in a throwaway activity, and an entry's IntentSender is sent to see which activity
 * it starts. Picker tests first log MainActivity in through the web bridge, set PIN 1357, may
 * enable biometry, and cache two encrypted accounts; only then is the picker opened with fixed
 * ids, hints and domain. Across those steps the tests share app preferences, encrypted prefs, the
 * Android keystore and the shadow queue of started activities.
 */
package autofill

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.os.Parcelable
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Base64
import android.view.View
import android.view.ViewStructure
import android.util.Size
import android.view.autofill.AutofillId
import android.view.inputmethod.InlineSuggestionsRequest
import android.widget.inline.InlinePresentationSpec
import androidx.autofill.inline.UiVersions
import androidx.autofill.inline.v1.InlineSuggestionUi
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elrilio.android.AutoFillActivityApp
import com.elrilio.android.MainActivity
import com.elrilio.android.R
import com.elrilio.shared.crypto.JNIBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import keystore.AndroidKeyStoreProvider
import testutil.AppDriver
import androidx.biometric.acceptFingerprint
import app.crypto.EncryptedPrefsFactory
import app.prefs.Preferences
import org.junit.Assert.assertFalse
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import java.security.KeyStore

/** The autofill service, and the account picker it starts. */
@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    /**
     * The Robolectric application, used as context and as the place whose started activities the
     * shadow records.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A browser page's login form, reported the way a browser reports its page: virtual children with HTML info. */
    class LoginPage(context: Context) : View(context) {
        // Without this flag the view would be left out of the AssistStructure and no fields would
        // be found.
        init { importantForAutofill = IMPORTANT_FOR_AUTOFILL_YES }

        // The page has no autofill hints, so the delegate falls through to the HTML type
        // attribute: "email" gives emailAddress and "password" gives password, in child order.
        override fun onProvideAutofillVirtualStructure(structure: ViewStructure, flags: Int) {
            // The first non-empty web domain found becomes the form's domain, so the entry's
            // domain extra is this host, not the package.
            structure.setWebDomain("shop.example.com")
            structure.setChildCount(2)
            listOf("email", "password").forEachIndexed { i, type ->
                val child = structure.newChild(i)
                // Virtual ids 1 and 2 under the view's own id; these are the ids the response
                // authenticates.
                child.setAutofillId(structure.autofillId!!, i + 1)
                child.setAutofillType(View.AUTOFILL_TYPE_TEXT)
                child.setHtmlInfo(child.newHtmlInfoBuilder("input").addAttribute("type", type).build())
            }
        }
    }

    /** The structure the system builds for another app's screen, from that screen's own views. */
    private fun structureOf(vararg views: View): AssistStructure {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val layout = LinearLayout(controller.get())
        views.forEach { layout.addView(it) }
        controller.get().setContentView(layout)
        // Lets layout and attachment finish so the structure sees the views.
        AppDriver.idle()
        return AssistStructure(controller.get(), true, 0).apply {
            // The delegate ignores structures from its own package, so a foreign component is
            // needed for any form to be parsed.
            setActivityComponent(ComponentName("com.example.shop", "com.example.shop.LoginActivity"))
        }
    }

    private fun context(structure: AssistStructure) =
        FillContext(1, structure, structure.getWindowNodeAt(0).rootViewNode.autofillId!!)

    private fun fill(structure: AssistStructure, inline: InlineSuggestionsRequest? = null): FillResponse? {
        var answer: FillResponse? = null
        // Only onSuccess matters: a null response (nothing offered) leaves answer null, which fill
        // returns.
        val callback = FillCallback(object : IFillCallback {
            override fun asBinder() = null
            override fun onCancellable(signal: ICancellationSignal?) {}
            override fun onSuccess(response: FillResponse?) { answer = response }
            override fun onFailure(requestId: Int, message: CharSequence?) {}
        }, 1)
        val request = FillRequest(1, listOf(context(structure)), emptyList(), null, 0, inline, null)
        Robolectric.setupService(PasswordAutofillService::class.java).onFillRequest(request, CancellationSignal(), callback)
        return answer
    }

    /** What tapping the entry starts: the system sends the entry's IntentSender. */
    private fun started(sender: IntentSender): Intent {
        // Sending the IntentSender starts the activity on the app, where the shadow queue picks it
        // up.
        sender.sendIntent(app, 0, null, null, null)
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Text set here becomes the node's autofill value, which the save path reads.
     */
    private fun field(context: Context, hint: String?, type: Int, text: String = "") = EditText(context).apply {
        hint?.let { setAutofillHints(it) }
        inputType = type
        setText(text)
    }

    @Test
    fun fillRequestForWebLoginFormOffersEntryStartingThePicker() {
        // The keyboard asks for inline suggestions in the style this library renders.
        val style = UiVersions.newStylesBuilder().addStyle(InlineSuggestionUi.newStyleBuilder().build()).build()
        val spec = InlinePresentationSpec.Builder(Size(100, 40), Size(600, 40)).setStyle(style).build()
        val response = fill(structureOf(LoginPage(app)), InlineSuggestionsRequest.Builder(listOf(spec)).build())!!

        assertEquals(R.layout.autofill_popup, response.presentation!!.layoutId)
        // SaveInfo is added only when auto-capturing is on, so this also checks the service
        // enables it.
        assertNotNull(response.saveInfo)
        val inlineEntry = InlineSuggestionUi.fromSlice(response.inlinePresentation!!.slice)!!
        // The inline title is the formatted title string with the app name.
        assertEquals(app.getString(R.string.INLINE_AUTOFILL_TITLE, app.getString(R.string.app_name)), inlineEntry.title)
        assertNotNull(inlineEntry.startIcon)
        val intent = started(response.authentication!!)
        assertEquals(AutoFillActivityApp::class.java.name, intent.component!!.className)
        // The picker gets the same ids, in the same order, as the response authenticates.
        assertEquals(response.authenticationIds!!.toList(), intent.getParcelableArrayExtra("ids")!!.toList())
        assertEquals(listOf("emailAddress", "password"), intent.getStringArrayExtra("hints")!!.toList())
        assertEquals("shop.example.com", intent.getStringExtra("domain"))
    }

    @Test
    fun fillRequestWithoutLoginFieldsIsAnsweredWithNothing() {
        // A number field is not of text class and has no hints or name text, so no login field is
        // found and the callback gets null.
        assertNull(fill(structureOf(field(app, null, InputType.TYPE_CLASS_NUMBER))))
    }

    /**
     * Lazy because a View needs the application; virtual ids 1 and 2 stand for the username and
     * password fields the picker fills.
     */
    private val ids by lazy { arrayOf<Parcelable>(AutofillId.create(View(app), 1), AutofillId.create(View(app), 2)) }
    /**
     * The encrypted-prefs entry under which the PIN is kept for biometry.
     */
    private val biometryEntry = "60692eb6-e2ea-11eb-8d34-00155d66b226"

    private fun storedPin(main: MainActivity): String? {
        // Flushing first makes pending writes visible; null then means no PIN is stored for
        // biometry.
        main.viewBinding.pinComponent.options.flush()
        return EncryptedPrefsFactory.readEncryptedString(main, biometryEntry, "cryptor_prefs")
    }

    /** The page logs in, PIN 1357 is set (and biometry enabled with a finger if asked), then accounts are cached. */
    private fun loggedInWithAccounts(biometry: Boolean = false): ActivityController<MainActivity> {
        // Set before start so the app sees whether biometry is available.
        AppDriver.setBiometrics(app, biometry)
        val controller = AppDriver.start()
        val main = controller.get()
        val web = AppDriver.web(main)
        // The page shares the master credentials and salt, after which the app asks for a new PIN.
        web.executeNativeCommandByNameWithArguments(
            "shareLoginCredentials", """{"username":"user@example.com","password":"master-secret","salt":"s1"}"""
        )
        val mainPin = main.viewBinding.pinComponent.viewBinding.pinScreen
        AppDriver.waitUntil("PIN creation") { mainPin.visibility == View.VISIBLE }
        // Typed twice: once to choose the PIN, once to repeat it.
        AppDriver.typePin(mainPin, "1357")
        AppDriver.typePin(mainPin, "1357")
        AppDriver.waitUntil("the PIN to be stored") { mainPin.visibility != View.VISIBLE }
        if (biometry) {
            val pc = main.viewBinding.pinComponent
            // The biometry offer appears after the PIN is stored; its enable button needs a bound
            // dialog.
            AppDriver.waitUntil("the biometry offer") { pc.pinDialog?.binding != null }
            pc.pinDialog!!.binding!!.enableButton.performClick()
            acceptFingerprint(main)
            AppDriver.waitUntil("the PIN stored for biometry") { storedPin(main) != null }
        }
        val secret = Base64.encodeToString(
            JNIBridge.encryptCbc("""{"value":"pa55"}""".toByteArray(), "s1master-secret".toByteArray()), Base64.NO_WRAP
        )
        // Only the first account's host matches the picker's domain, so the domain filter shows
        // alice alone; the shared flag drives the row's shared icon.
        val accounts = JSONArray()
            .put(JSONObject().put("url", "https://shop.example.com/login").put("label", "Shop").put("username", "alice")
                .put("isShared", true).put("secret", secret))
            .put(JSONObject().put("url", "https://mail.example.org").put("label", "Mail").put("username", "bob")
                .put("secret", secret))
        web.executeNativeCommandByNameWithArguments("updateAccounts", JSONObject().put("accounts", accounts).toString())
        AppDriver.idle()
        return controller
    }

    /** The entry of a fill request opens the picker. */
    private fun openPicker(): AutoFillActivityApp {
        // The same three extras the fill path puts on the entry's intent.
        val intent = Intent(app, AutoFillActivityApp::class.java)
            .putExtra("ids", ids).putExtra("hints", arrayOf("username", "password")).putExtra("domain", "shop.example.com")
        return Robolectric.buildActivity(AutoFillActivityApp::class.java, intent).setup().get().also { AppDriver.idle() }
    }

    @Test
    fun cachedAccountsAreListedFilteredAndPickedIntoDataset() {
        loggedInWithAccounts()
        // The picker asks for the PIN first.
        val picker = openPicker()
        // A logged-in user means the not-logged-in screen stays hidden.
        assertEquals(View.GONE, picker.viewBinding.notLoggedIn.visibility)
        // Biometry was not enabled, so only the PIN unlocks.
        assertFalse(picker.viewBinding.pinScreen.biometryEnabled)
        AppDriver.typePin(picker.viewBinding.pinScreen, "1357")
        val list = picker.findViewById<RecyclerView>(R.id.accountsList)
        AppDriver.waitUntil("the account list") { list.adapter!!.itemCount > 0 }

        // Filtered by the page's domain, then by what is typed in the search box.
        assertEquals(listOf("alice"), shown(list))
        // Without measure and layout the RecyclerView creates no view holders and the lookup
        // returns null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = list.findViewHolderForAdapterPosition(0) as DomainListAdapter.DomainViewHolder
        assertEquals(View.VISIBLE, row.sharedIcon.visibility)
        val host = row.domainView.text as Spanned
        val bold = host.getSpans(0, host.length, StyleSpan::class.java).single()
        assertEquals("shop.example.com", host.toString())
        // Only the registrable part "example" of the host is bold.
        assertEquals("example", host.substring(host.getSpanStart(bold), host.getSpanEnd(bold)))
        // The search text replaces the domain filter: "mail" matches only bob's mail.example.org.
        picker.findViewById<EditText>(R.id.searchEditText).setText("mail")
        assertEquals(listOf("bob"), shown(list))
        picker.findViewById<EditText>(R.id.searchEditText).setText("nothing-like-this")
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.no_results).visibility)
        // The search icon clears the search, so both accounts are listed again.
        picker.findViewById<View>(R.id.autofill_search_icon).performClick()
        assertEquals(2, list.adapter!!.itemCount)

        // Picking an account returns the Dataset: username, and the password decrypted.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val result = shadowOf(picker)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The picker returns the Dataset under the autofill authentication-result extra.
        val dataset = result.resultIntent.getParcelableExtra<android.service.autofill.Dataset>(
            "android.view.autofill.extra.AUTHENTICATION_RESULT"
        )!!
        assertEquals(ids.toList(), dataset.fieldIds.toList())
        assertEquals(listOf("bob", "pa55"), dataset.fieldValues.map { it.textValue.toString() })
    }

    @Test
    fun fingerprintUnlocksThePickerOnceBiometryIsEnabled() {
        loggedInWithAccounts(biometry = true)
        val picker = openPicker()
        assertTrue(picker.viewBinding.pinScreen.biometryEnabled)
        acceptFingerprint(picker)
        val list = picker.findViewById<RecyclerView>(R.id.accountsList)
        AppDriver.waitUntil("the account list") { list.adapter!!.itemCount > 0 }
        assertEquals(View.GONE, picker.viewBinding.pinScreen.visibility)
        assertEquals(listOf("alice"), shown(list))
    }

    @Test
    fun noEnrolledFingerAtThePickersPromptDropsTheBiometryKey() {
        val main = loggedInWithAccounts(biometry = true).get()
        val picker = openPicker()
        // An error that no fingerprint is enrolled switches biometry off in the picker.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "no fingers"
        )
        AppDriver.waitUntil("biometry switched off") { !picker.viewBinding.pinScreen.biometryEnabled }
        assertNull(storedPin(main))
        // Both the stored PIN and the keystore alias are gone, not just the flag.
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("BiometryKey"))
    }

    @Test
    fun noEnrolledFingerDropsTheBiometryKeyAtTheAppsNextLock() {
        val controller = loggedInWithAccounts(biometry = true)
        val pc = controller.get().viewBinding.pinComponent
        // Fingerprints removed while the app is in the background.
        AppDriver.setBiometrics(app, false)
        controller.pause()
        // Moves the last press back past the PIN timeout plus a second, so the resume locks the
        // app.
        pc.lastPressTime -= com.elrilio.android.sdk.PasswordManagerComponentWithPin.PIN_TIMEOUT_MILLIS + 1000
        controller.resume()
        AppDriver.waitUntil("the PIN screen") { pc.viewBinding.pinScreen.visibility == View.VISIBLE }
        assertFalse(pc.viewBinding.pinScreen.biometryEnabled)
        assertNull(storedPin(controller.get()))
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("BiometryKey"))
    }

    @Test
    fun thirdWrongPinInThePickerLogsTheAppOut() {
        val main = loggedInWithAccounts()
        val picker = openPicker()
        // The stored count of wrong PINs, -1 when the key is absent.
        val count = { Preferences.get(app).getInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", -1) }
        // Each of the first two wrong PINs raises the count by one.
        for (failure in 1..2) {
            AppDriver.typePin(picker.viewBinding.pinScreen, "9999")
            AppDriver.waitUntil("failure $failure") { count() == failure }
        }
        AppDriver.typePin(picker.viewBinding.pinScreen, "9999")
        AppDriver.waitUntil("the not-logged-in screen") { picker.viewBinding.notLoggedIn.visibility == View.VISIBLE }
        // The third failure resets the count to 0 as part of the logout.
        assertEquals(0, count())
        // Drains the queue; the last entry is the most recently started activity.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.last()
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("HANDLE_LOGOUT", false))

        // The app, brought forward with that intent, sends the page to its logout route.
        main.newIntent(opened)
        // The message is the last script run, shown if the check fails.
        assertTrue(AppDriver.lastJs(main.get())!!, AppDriver.lastJs(main.get())!!.contains("/logout"))
    }

    private fun shown(list: RecyclerView): List<String> {
        // Filtering finishes asynchronously, so the looper is idled before reading the adapter.
        AppDriver.idle()
        return (list.adapter as DomainListAdapter).filteredAccounts.map { it.username }
    }


    @Test
    fun saveRequestHandsTheTypedAccountToThePage() {
        // The first field is a username by its autofill hint, the second a password by its input
        // variation; there is no web domain, so the package com.example.shop becomes the account
        // URL.
        val structure = structureOf(
            field(app, View.AUTOFILL_HINT_USERNAME, InputType.TYPE_CLASS_TEXT, "alice"),
            field(app, null, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, "pa55")
        )
        var sender: IntentSender? = null
        // The constructor taking the binder callback is not public, so it is reached by
        // reflection.
        val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java).apply { isAccessible = true }
            .newInstance(object : ISaveCallback {
                override fun asBinder() = null
                // A non-null sender means the delegate took the path where the system starts
                // MainActivity.
                override fun onSuccess(intentSender: IntentSender?) { sender = intentSender }
                override fun onFailure(message: CharSequence?) {}
            })
        Robolectric.setupService(PasswordAutofillService::class.java)
            .onSaveRequest(SaveRequest(arrayListOf(context(structure)), null, null), callback)

        val intent = started(sender!!)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        AndroidKeyStoreProvider.install()
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The page asks for the captured account; its answer must carry the username, password and
        // package domain.
        val js = AppDriver.promise(main, "getCapturedAccount")
        assertTrue(js, js.contains("alice") && js.contains("pa55") && js.contains("com.example.shop"))
    }

    @Test
    fun withNoUserTheNotLoggedInScreenOpensTheApp() {
        // Built without a logged-in user and without extras.
        val picker = Robolectric.buildActivity(AutoFillActivityApp::class.java).setup().get()
        assertEquals(View.VISIBLE, picker.viewBinding.notLoggedIn.visibility)

        picker.findViewById<TextView>(R.id.open_app_btn).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // The flag tells MainActivity it was opened from the autofill picker to log in.
        assertTrue(opened.getBooleanExtra("AUTO_FILL_LOGIN", false))
    }
}
