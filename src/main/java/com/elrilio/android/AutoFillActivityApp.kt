/*
 * Autofill activity whose client options come from an AutoFillRepository over the application
 * context.
 */
package com.elrilio.android

import app.api.ClientOptions
import autofill.AutofillActivity
import core.AutoFillRepository

class AutoFillActivityApp : AutofillActivity() {

    override fun createOptions(): ClientOptions = AutoFillRepository(applicationContext)
}
