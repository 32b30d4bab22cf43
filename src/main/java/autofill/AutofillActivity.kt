/*
 * Runs an autofill unlock screen that puts a PIN or biometric check in front of choosing a saved
 * account, then returns a filled dataset to the caller. onCreate inflates and binds the views,
 * builds the account list inside the autofill component and registers listeners for logout, PIN
 * checks, opening the app and account selection. onResume then shows either the not-logged-in
 * screen or the PIN screen, and may start a biometric prompt. A correct PIN, whether typed or
 * passed through verifyPassword, hides the PIN screen and loads the accounts. Choosing an account
 * answers the caller with RESULT_OK and finishes. Settings come from createOptions, which builds a
 * new object on each call; caught errors go to its callback.
 */
package autofill

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.pin.PinModule
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.security.BiometryHelper
import com.elrilio.android.R
import com.elrilio.android.sdk.autofill.PasswordManagerAutoFillComponent
import com.elrilio.android.sdk.database.AppDatabase
import com.elrilio.android.sdk.ui.views.NotLoggedInScreen
import com.elrilio.android.sdk.ui.views.PinScreen
import app.api.ClientOptions
import app.util.AppModule
import core.AutoFillRepository
import app.crypto.EncryptedPrefsFactory
import databinding.AutofillActivityBinding
import databinding.AutofillComponentBinding
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBindings
import app.helpers.LanguageHelper
import app.model.LoginCredentials
import storage.DatabaseHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.security.KeyStore
import java.security.UnrecoverableKeyException

/**
 * The class is open so a subclass can override createOptions, while the lifecycle overrides are
 * final.
 */
open class AutofillActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; the listeners, onResume and onDestroy all read it, so none of them may
     * run before onCreate has finished.
     */
    lateinit var viewBinding: AutofillActivityBinding
    lateinit var pinModule: PinModule

    /**
     * Rebuilt on each read; it throws when the package manager has no launch intent for this
     * package, so the logout and open-app listeners then fail with that exception.
     */
    val launchIntent: Intent
        get() {
            val packageName = applicationContext.packageName
            return packageManager.getLaunchIntentForPackage(packageName)
                ?: throw Exception("Intent not found for package name: $packageName")
        }

    /**
     * Each call returns a new AutoFillRepository, so callers never share one instance; a value set
     * on one result, such as component.options in onCreate, is seen only through that object.
     */
    open fun createOptions(): ClientOptions = AutoFillRepository(applicationContext)

    /**
     * Removes the stored biometric entry from the "cryptor_prefs" encrypted prefs and deletes
     * "BiometryKey" from the Android key store; on API levels below 23 it does nothing. Exceptions
     * go to the options callback instead of propagating.
     */
    fun clearBiometryKey() {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                val applicationContext = applicationContext
                createOptions().flush()
                val prefs = EncryptedPrefsFactory.openEncryptedPrefs(applicationContext, "cryptor_prefs")
                prefs.edit().remove("60692eb6-e2ea-11eb-8d34-00155d66b226").commit()
                val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
                // The AndroidKeyStore must be loaded, here with a null parameter, before any entry
                // can be read or deleted.
                keyStore.load(null)
                try {
                    keyStore.getKey("BiometryKey", null)
                } catch (e: UnrecoverableKeyException) {
                    keyStore.deleteEntry("BiometryKey")
                } catch (e: Exception) {
                    throw e
                } finally {
                    // The finally block deletes the entry whichever way getKey ends.
                    keyStore.deleteEntry("BiometryKey")
                }
            } catch (e: Exception) {
                this.createOptions().getCallback().captureException(e)
            }
        }
    }

    /**
     * Runs the PIN check of the PIN screen's verify listener with pin; the biometric unlock passes
     * the PIN it decrypted.
     */
    fun verifyPassword(pin: String) {
        // With no stored user name the credentials carry an empty string; the listener set in
        // onCreate ignores this argument. If no listener is set, nothing runs.
        viewBinding.pinScreen.verifyPinListener?.invoke(pin, LoginCredentials(pinModule.storedUserName() ?: "", ""))
    }

    /**
     * Wraps the base context before the activity uses it, so resources resolve in the saved
     * language; an empty language code passes the base through unchanged.
     */
    public final override fun attachBaseContext(base: Context) {
        val langCode = LanguageHelper.getLanguage(base)
        super.attachBaseContext(if (langCode.isNotEmpty()) {
            LanguageHelper.wrap(base, langCode)
        } else base)
    }

    public final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(2)
        val context = applicationContext
        // Must be assigned before the listeners below can fire and before onResume calls
        // pinModule.storedUserName().
        pinModule = PinModule(context, createOptions())
        // Binding is done by hand: each required child is looked up and a missing one throws
        // NullPointerException naming its resource id.
        val view = layoutInflater.inflate(R.layout.autofill_activity, null, false)
        val autoFillComponent = ViewBindings.findChildViewById<PasswordManagerAutoFillComponent>(view, R.id.autoFillComponent)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.autoFillComponent))
        val notLoggedIn = ViewBindings.findChildViewById<NotLoggedInScreen>(view, R.id.not_logged_in)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.not_logged_in))
        val pinScreen = ViewBindings.findChildViewById<PinScreen>(view, R.id.pin_screen)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.pin_screen))
        val binding = AutofillActivityBinding(view as ConstraintLayout, autoFillComponent, notLoggedIn, pinScreen)
        viewBinding = binding

        // Logout starts the main app with "HANDLE_LOGOUT" set, resets the PIN attempt count and
        // shows the not-logged-in screen.
        binding.pinScreen.setLogoutListener {
            val intent = launchIntent
            intent.addFlags(268435456)
            intent.putExtra("HANDLE_LOGOUT", true)
            startActivity(intent)
            viewBinding.pinScreen.resetAttemptCount()
            viewBinding.notLoggedIn.visibility = View.VISIBLE
        }
        // The check and the credential load run on Dispatchers.Default, and the view updates run
        // in MainScope; a null pin makes the !! throw inside the coroutine.
        binding.pinScreen.setVerifyPinListener { pin, _ ->
            MainScope().launch {
                val isPinValid = withContext(Dispatchers.Default) {
                    pinModule.verifyPin(pin!!)
                }
                // A wrong PIN is reported to the PIN screen, which stays visible, and nothing
                // further happens.
                if (!isPinValid) {
                    viewBinding.pinScreen.onWrongPin()
                    return@launch
                }
                val pinCredentials = withContext(Dispatchers.Default) {
                    pinModule.keystoreCipher.loadCredentials()
                }
                viewBinding.pinScreen.visibility = View.GONE
                viewBinding.pinScreen.reset()
                // If no credentials are stored, the PIN screen still hides but no accounts are
                // loaded.
                if (pinCredentials != null) {
                    val component = viewBinding.autoFillComponent
                    MainScope().launch(Dispatchers.Main) { component.loadAccounts() }
                }
            }
        }
        // The PIN screen's settings control follows the debug-settings flag of a fresh options
        // object.
        binding.pinScreen.setSettingsVisibility(createOptions().isDebugSettingsEnabled())

        // Opening the app passes "AUTO_FILL_LOGIN" and leaves this activity running underneath.
        binding.notLoggedIn.setOpenAppListener {
            val intent = launchIntent
            intent.addFlags(268435456)
            intent.putExtra("AUTO_FILL_LOGIN", true)
            startActivity(intent)
        }

        // Builds the account list inside the autofill component
        val component = binding.autoFillComponent
        // This single options object is given both to the component and to its DatabaseHolder.
        val options = createOptions()
        component.options = options
        val componentView = LayoutInflater.from(component.context).inflate(R.layout.autofill_component, null, false)
        val accountsList = ViewBindings.findChildViewById<RecyclerView>(componentView, R.id.accountsList)
            ?: throw NullPointerException("Missing required view with ID: " + componentView.resources.getResourceName(R.id.accountsList))
        val componentRoot = componentView as ConstraintLayout
        // These three views are only checked for presence; the component binding does not keep
        // them.
        ViewBindings.findChildViewById<FrameLayout>(componentView, R.id.autofill_header)
            ?: throw NullPointerException("Missing required view with ID: " + componentView.resources.getResourceName(R.id.autofill_header))
        ViewBindings.findChildViewById<TextView>(componentView, R.id.autofill_header_appname)
            ?: throw NullPointerException("Missing required view with ID: " + componentView.resources.getResourceName(R.id.autofill_header_appname))
        ViewBindings.findChildViewById<ConstraintLayout>(componentView, R.id.autofill_search_bar)
            ?: throw NullPointerException("Missing required view with ID: " + componentView.resources.getResourceName(R.id.autofill_search_bar))
        val searchIcon = ViewBindings.findChildViewById<ImageView>(componentView, R.id.autofill_search_icon)
            ?: throw NullPointerException("Missing required view with ID: " + componentView.resources.getResourceName(R.id.autofill_search_icon))
        ViewBindings.findChildViewById<ImageView>(componentView, R.id.imageView5)
            ?: throw NullPointerException("Missing required view with ID: " + componentView.resources.getResourceName(R.id.imageView5))
        val noResults = ViewBindings.findChildViewById<TextView>(componentView, R.id.no_results)
            ?: throw NullPointerException("Missing required view with ID: " + componentView.resources.getResourceName(R.id.no_results))
        val searchEditText = ViewBindings.findChildViewById<EditText>(componentView, R.id.searchEditText)
            ?: throw NullPointerException("Missing required view with ID: " + componentView.resources.getResourceName(R.id.searchEditText))
        component.viewBinding = AutofillComponentBinding(componentRoot, accountsList, searchIcon, noResults, searchEditText)
        searchIcon.setOnClickListener(ComponentClickListener(0, component))
        val componentContext = component.context
        component.databaseManager = DatabaseHolder(componentContext, options)
        component.viewBinding.accountsList.layoutManager = LinearLayoutManager(component.context)
        // With 0 matches the list hides and the no-results text shows; with 3, the list shows and
        // the text hides.
        component.searchState.countChangedListener = { count: Int ->
            if (count == 0) {
                component.viewBinding.accountsList.visibility = View.GONE
                component.viewBinding.noResults.visibility = View.VISIBLE
            } else {
                component.viewBinding.accountsList.visibility = View.VISIBLE
                component.viewBinding.noResults.visibility = View.GONE
            }
        }
        component.searchState.itemClickListener = { account ->
            component.accountSelectedListener?.invoke(account)
        }
        // searchState acts as the adapter and is also the source of the count and click callbacks
        // set above.
        component.viewBinding.accountsList.adapter = component.searchState
        component.viewBinding.accountsList.itemAnimator = DefaultItemAnimator()
        component.viewBinding.searchEditText.addTextChangedListener(SearchTextWatcher(component))
        // The inflated layout is attached only after its binding, adapter and listeners are in
        // place.
        component.addView(component.viewBinding.root)

        // If the "ids" or "hints" extra or the stored credentials are null, nothing happens and
        // the activity stays open. Unlike in the PIN listener, credentials load here on the main
        // thread.
        binding.autoFillComponent.setAccountSelectedListener { account ->
            try {
                val nodes = intent.getParcelableArrayExtra("ids")
                val hints = intent.getStringArrayExtra("hints")
                val userCredentials = pinModule.keystoreCipher.loadCredentials()
                if (nodes != null && hints != null && userCredentials != null) {
                    val packageName = packageName
                    val options = this.createOptions()
                    val dataset = AutofillHelper.buildDataset(this, packageName, nodes, hints, userCredentials, account, options)
                    val resultIntent = Intent()
                    // The dataset goes under the platform's autofill authentication-result key, so
                    // the RESULT_OK reply gives the framework the values to fill.
                    resultIntent.putExtra("android.view.autofill.extra.AUTHENTICATION_RESULT", dataset as Parcelable)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            } catch (e: Exception) {
                this.createOptions().getCallback().captureException(e)
            }
        }

        setContentView(viewBinding.root)
        // A "domain" extra starts the account list already filtered by that domain.
        val hintDomain = intent.getStringExtra("domain")
        if (hintDomain != null) {
            viewBinding.autoFillComponent.setDomainSearch(hintDomain)
        }
    }

    /**
     * This assumes onCreate completed, since viewBinding and the component's databaseManager are
     * read without checks.
     */
    public final override fun onDestroy() {
        super.onDestroy()
        val databaseManager = viewBinding.autoFillComponent.databaseManager
        val db = databaseManager.database as AppDatabase
        // Closes the Room database while holding its close lock
        if (db.isOpen) {
            db.close()
        }
    }

    public final override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The action bar is hidden once creation is complete.
        val supportActionBar = getSupportActionBar()
        if (supportActionBar != null) {
            supportActionBar.hide()
        }
    }

    public final override fun onResume() {
        val context = applicationContext
        createOptions().flush()
        // A stored value under this key means biometric unlock has been set up; a null result
        // leaves PIN entry as the only way in.
        val prefs = EncryptedPrefsFactory.readEncryptedString(context, "60692eb6-e2ea-11eb-8d34-00155d66b226", "cryptor_prefs")
        val hasBiometrics = prefs != null
        super.onResume()
        // The user name is read after super.onResume; null means nobody is logged in, so the PIN
        // screen is left unconfigured.
        val userName = pinModule.storedUserName()

        if (userName == null) {
            viewBinding.notLoggedIn.visibility = View.VISIBLE
            return
        }

        viewBinding.notLoggedIn.visibility = View.GONE
        // Configures PIN verification for the stored user, with the biometric option only when the
        // prefs entry exists.
        viewBinding.pinScreen.configure(PinScreen.ScreenType.VERIFY, LoginCredentials(userName, ""), hasBiometrics, true)
        if (hasBiometrics) {
            val applicationContext = applicationContext
            createOptions().flush()
            val biometryHelper = BiometryHelper.cryptor(applicationContext, "cryptor_prefs")
            // A null helper skips the prompt, leaving only PIN entry.
            if (biometryHelper != null) {
                val callback = BiometricAuthCallback(this, biometryHelper)
                try {
                    BiometryHelper.prompt(this, biometryHelper, callback)
                } catch (e: UnrecoverableKeyException) {
                    clearBiometryKey()
                    val appContext = applicationContext
                    AppModule.resetBiometry(appContext)
                } catch (e: Exception) {
                    // Any other prompt failure is only reported, and the PIN screen stays usable.
                    createOptions().getCallback().captureException(e)
                }
            }
        }
    }
}
