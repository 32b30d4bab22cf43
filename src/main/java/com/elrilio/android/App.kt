/*
 * Registers the BouncyCastle provider on construction and initializes Sentry in onCreate.
 */
package com.elrilio.android

import android.app.Application
import org.bouncycastle.jce.provider.BouncyCastleProvider
import callback.ConfigureAction
import io.sentry.android.core.SentryAndroid
import java.security.Security

open class App : Application() {

    companion object {
        const val DEFAULT_FLAGS = 0;
    }

    /**
     * The init block runs before onCreate, so the provider is registered before any component
     * starts.
     */
    init {
        Security.addProvider(BouncyCastleProvider())
    }

    final override fun onCreate() {
        super.onCreate()

        SentryAndroid.init(this, ConfigureAction(7, this))
    }
}
