/*
 * Room access to the account table: read all rows, delete them, insert a batch.
 */
package com.elrilio.android.sdk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import app.model.Account

@Dao
interface AccountDao {
    @Query("SELECT * FROM account")
    fun getAll(): Array<Account>

    @Query("DELETE FROM account")
    fun deleteAll()

    /**
     * The default conflict strategy aborts, so a duplicate primary key throws.
     */
    @Insert
    fun insertAll(vararg accounts: Account)
}
