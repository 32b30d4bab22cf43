package com.elrilio.android.sdk

import app.api.ClientOptions
import app.api.ErrorReporter

// The PIN component's names for two ClientOptions members.

/** = getCallback(): where errors are reported. */
internal fun ClientOptions.errorReporter(): ErrorReporter = getCallback()

/** = flush(): called before the encrypted preferences are opened. */
internal fun ClientOptions.clearSession() = flush()
