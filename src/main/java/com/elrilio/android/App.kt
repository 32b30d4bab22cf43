package com.elrilio.android

import android.app.Application
import ca.a_2
import callback.ConfigureAction
import io.sentry.android.core.SentryAndroid
import java.security.Security

open class App : Application() {

    companion object {
        const val DEFAULT_FLAGS = 0;
    }

    init {
        // Runs when the application object is constructed, so the provider is registered before
        // onCreate.
        Security.addProvider(a_2())
    }

    final override fun onCreate() {
        super.onCreate()

        // Sentry is set up after the base onCreate has run.
        SentryAndroid.init(this, ConfigureAction(7, this))
    }
}
