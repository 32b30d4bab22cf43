package com.elrilio.android.sdk.database

import androidx.room.Database
import androidx.room.RoomDatabase
import app.model.Account

/**
 * The autofill account cache: MainActivity fills it from the web app, AutofillActivity reads it.
 */
@Database(entities = [Account::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun accountDao(): AccountDao
}
