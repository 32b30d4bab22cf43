package app.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import org.json.JSONObject

/**
 * One account the web app shares for autofill, cached in Room. secret is the account's password
 * as the web app keeps it encrypted; Cryptor.decrypt opens it.
 */
@Entity
class Account(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val url: String,
    val label: String,
    val username: String,
    val isShared: Boolean,
    val secret: String
) {
    /**
     * Builds an account from one entry of the "accounts" array of updateAccounts. Missing keys
     * give empty text and false.
     */
    @Ignore
    constructor(json: JSONObject) : this(
        0,
        json.optString("url"),
        json.optString("label"),
        json.optString("username"),
        json.optBoolean("isShared"),
        json.optString("secret")
    )
}
