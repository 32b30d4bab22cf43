package storage

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.api.ClientOptions
import com.elrilio.android.sdk.database.AppDatabase

/**
 * Opens the account database named by the options. Callers read and write it on the main thread,
 * so main-thread queries are allowed.
 */
class DatabaseHolder(context: Context, options: ClientOptions) {
    val database: RoomDatabase = Room.databaseBuilder(
        context.applicationContext,
        AppDatabase::class.java,
        options.getDatabaseName()
    ).allowMainThreadQueries().build()

    /**
     * Empties every table; logout calls it on a background thread.
     */
    fun clean() {
        database.clearAllTables()
    }
}
