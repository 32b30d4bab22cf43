/*
 * Wraps Android autofill: it checks platform support and whether a service is enabled, turns
 * autofill off, and builds a Dataset that fills a form from one account. Both checks return false
 * below API 26, where AutofillManager does not exist. buildDataset reads a stored key, decrypts
 * the password through Cryptor and pairs each autofill id with a value chosen by its hint.
 */
package autofill

import android.content.Context
import android.os.Build
import android.os.Parcelable
import android.service.autofill.Dataset
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.view.autofill.AutofillId
import android.widget.RemoteViews
import app.cryptor.Cryptor
import app.model.LoginCredentials
import app.model.Account
import app.model.StringValue
import app.api.ClientOptions
import app.crypto.EncryptedPrefsFactory
import com.elrilio.android.R
import org.json.JSONObject

object AutofillHelper {
    fun isAutofillSupported(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 26) {
            val autofillManager =
                context.getSystemService(AutofillManager::class.java)
            autofillManager.isAutofillSupported
        } else {
            false
        }

    fun isAutofillEnabled(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 26) {
            val autofillManager =
                context.getSystemService(AutofillManager::class.java)
            autofillManager.hasEnabledAutofillServices()
        } else {
            false
        }

    /**
     * Has no API level guard, so it expects to run on API 26 or newer, where AutofillManager
     * exists.
     */
    fun disableAutofill(context: Context) {
        val autofillManager =
            context.getSystemService(AutofillManager::class.java)
        autofillManager.disableAutofillServices()
    }

    fun buildDataset(
        activity: AutofillActivity,
        packageName: String,
        parsedIds: Array<Parcelable?>,
        parsedHints: Array<String>,
        credentials: LoginCredentials,
        selectedAccount: Account,
        preferenceOptions: ClientOptions,
    ): Dataset {
        preferenceOptions.flush()
        val canBiometryBeUsed = EncryptedPrefsFactory.readEncryptedString(
            context = activity,
            key = "6840d904-8f10-11ec-b109-00155d7fefa2",
            sharedPrefsFileName = "cryptor_prefs",
        )
        // A missing stored string gives a null biometryStoredValue, which is then set unchanged as
        // the Cryptor key.
        val biometryStoredValue = canBiometryBeUsed?.let { StringValue(canBiometryBeUsed) }

        val responseForm = RemoteViews(packageName, R.layout.autofill_popup)
        val datasetBuilder = Dataset.Builder(responseForm)

        // parsedIds and parsedHints are matched by index, so parsedHints must be at least as long
        // as parsedIds, and every id must be an AutofillId. A hint containing "password" gets the
        // decrypted secret, while any other hint, for example "emailAddress", gets the account
        // username.
        parsedIds.indices.forEach { index ->
            when {
                parsedHints[index].contains("password") -> {
                    val cryptoData = Cryptor()
                    cryptoData.key = biometryStoredValue
                    val encrypted = cryptoData.decrypt(selectedAccount, credentials)
                    // The decrypted text is parsed as JSON and its "value" field is used, and
                    // optString yields an empty string when that field is absent.
                    val value = JSONObject(encrypted).optString("value")
                    datasetBuilder.setValue(
                        parsedIds[index] as AutofillId,
                        AutofillValue.forText(value)
                    )
                }
                else -> {
                    datasetBuilder.setValue(
                        parsedIds[index] as AutofillId,
                        AutofillValue.forText(selectedAccount.username)
                    )
                }
            }
        }

        return datasetBuilder.build()
    }
}
