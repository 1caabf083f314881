/*
 * Reads and writes cashier records through the content provider at USERS_DB_URI. Each cursor row
 * is mapped to a Cashier, and a Cashier is mapped back into ContentValues for writes. Lookups go
 * either by the integer ORDINAL_ID or by the ID_USER UUID string, and every read closes its cursor
 * before returning. Writes stamp CREATED_AT, UPDATED_AT or LAST_LOGIN_TIME with the current local
 * time as text. Before deleting a row, the remove methods ask ActiveCashierDB for the active
 * cashier; if it is the one being removed, they clear the active session and send a broadcast.
 */
package ru.sollazo.commons.rmk

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import ru.sollazo.commons.models.Cashier

object CashiersDB {
    /**
     * Content URI of the cashier provider; every query, insert, update and delete in this object
     * targets it and parses it afresh on each call.
     */
    const val USERS_DB_URI = "content://shtrihUsersBase"

    /**
     * Column names used for cursor reads, selection clauses and ContentValues keys alike; they are
     * public, so callers can build their own selections against the same provider. ORDINAL_ID
     * holds an integer and ID_USER a UUID string.
     */
    const val ORDINAL_ID = "ORDINAL_ID"
    const val ID_USER = "ID_USER"
    const val NAME_USER = "NAME_USER"
    const val ROLE_USER = "ROLE_USER"
    const val HASH_USER = "HASH_USER"
    const val LAST_LOGIN_TIME = "LAST_LOGIN_TIME"
    const val CREATED_AT = "CREATED_AT"
    const val UPDATED_AT = "UPDATED_AT"
    const val DELETED_AT = "DELETED_AT"
    const val INN = "INN"

    /**
     * Runs an unfiltered query and returns every row as a Cashier; a null cursor and an empty
     * cursor both give an empty list, never null.
     */
    @JvmStatic
    fun getAllCashiers(context: Context): ArrayList<Cashier> {
        val contentUri = Uri.parse(USERS_DB_URI)
        val result = context.getContentResolver().query(
            contentUri,
            null,
            null,
            null,
            null,
            null
        )
        val ret = ArrayList<Cashier>()
        result?.let { res ->
            if (!res.moveToFirst()) {
                res.close()
                return ArrayList<Cashier>()
            }
            do {
                // getColumnIndex is not checked for these columns, so each one must be present in
                // the provider's cursor; only INN is treated as optional.
                val ordinalID = res.getInt(res.getColumnIndex(ORDINAL_ID))
                val userUUID = res.getString(res.getColumnIndex(ID_USER))
                val username = res.getString(res.getColumnIndex(NAME_USER))
                val hash = res.getString(res.getColumnIndex(HASH_USER))
                val role = res.getString(res.getColumnIndex(ROLE_USER))
                val lastLoginTime = res.getString(res.getColumnIndex(LAST_LOGIN_TIME))
                val createdAt = res.getString(res.getColumnIndex(CREATED_AT))
                val updatedAt = res.getString(res.getColumnIndex(UPDATED_AT))
                val deletedAt = res.getString(res.getColumnIndex(DELETED_AT))
                // When the cursor has no INN column, getColumnIndex returns -1 and the cashier
                // gets a null inn instead of a failed read.
                val inn = if (res.getColumnIndex(INN) != -1) res.getString(res.getColumnIndex(INN)) else null
                // Arguments are positional: name, role, hash, UUID, ordinal, then the four
                // timestamps and INN. Swapping two String arguments still compiles but puts the
                // values in the wrong properties.
                ret.add(
                    Cashier(
                        username,
                        role,
                        hash,
                        userUUID,
                        ordinalID,
                        lastLoginTime,
                        createdAt,
                        updatedAt,
                        deletedAt,
                        inn,
                    )
                )
            } while (res!!.moveToNext())
            // Closed only after the loop has read every row.
            res!!.close()
        } ?: return ArrayList<Cashier>()
        return ret;
    }

    /**
     * Same mapping as getAllCashiers, filtered by a partial match on NAME_USER with SQL LIKE
     * semantics: name "ann" becomes the argument "%ann%" and matches "Joanna", and an empty name
     * becomes "%%".
     */
    @JvmStatic
    fun getAllCashiersByName(context: Context, name: String): ArrayList<Cashier> {
        val contentUri = Uri.parse(USERS_DB_URI)
        // Добавляем % для поиска по частичному совпадению
        val searchPattern = "%$name%"

        val result = context.getContentResolver().query(
            contentUri,
            null,
            "$NAME_USER LIKE ?",
            arrayOf(searchPattern),
            null,
            null
        )

        val ret = ArrayList<Cashier>()
        result?.let { res ->
            if (!res.moveToFirst()) {
                res.close()
                // ret is still empty here, so the caller gets an empty list.
                return ret
            }
            do {
                val username = res.getString(res.getColumnIndex(NAME_USER))
                val role = res.getString(res.getColumnIndex(ROLE_USER))
                val hash = res.getString(res.getColumnIndex(HASH_USER))
                val userUUID = res.getString(res.getColumnIndex(ID_USER))
                val ordinalID = res.getInt(res.getColumnIndex(ORDINAL_ID))
                val lastLoginTime = res.getString(res.getColumnIndex(LAST_LOGIN_TIME))
                val createdAt = res.getString(res.getColumnIndex(CREATED_AT))
                val updatedAt = res.getString(res.getColumnIndex(UPDATED_AT))
                val deletedAt = res.getString(res.getColumnIndex(DELETED_AT))
                val inn = if (res.getColumnIndex(INN) != -1) res.getString(res.getColumnIndex(INN)) else null
                ret.add(
                    Cashier(
                        username,
                        role,
                        hash,
                        userUUID,
                        ordinalID,
                        lastLoginTime,
                        createdAt,
                        updatedAt,
                        deletedAt,
                        inn
                    )
                )
            } while (res.moveToNext())
        }
        // Closes the cursor for the path that read rows; the empty path has already closed it and
        // returned.
        result?.close()

        return ret
    }

    /**
     * Clears every stored active cashier, then broadcasts the "ru.sollazo.COMMIT_SUICIDE" action to
     * receivers.
     */
    private fun resetActiveSession(context: Context) {
        ActiveCashierDB.removeAllActiveCashiers(context)
        context.sendBroadcast(Intent("ru.sollazo.COMMIT_SUICIDE"))
    }

    /**
     * Two steps: ActiveCashierDB supplies the stored UUID, then getCashier(context, uuid) loads
     * the full row. Returns null when no UUID is stored or when no cashier row has that UUID.
     */
    @JvmStatic
    fun getActiveCashier(context: Context): Cashier? {
        val uuid = ActiveCashierDB.getActiveCashierUuid(context)
        if (uuid != null) {
            return getCashier(context, uuid)
        }
        return null
    }

    /**
     * @param ordinalId id кассира
     * @return {@link Cashier}
     */
    @JvmStatic
    fun getCashier(context: Context, ordinalId: Int): Cashier? {
        // Only the first matching row is read. The returned ordinalId is the argument itself,
        // which equals the row's value because the selection matched on it.
        val contentUri = Uri.parse(USERS_DB_URI)
        val result = context.getContentResolver().query(
            contentUri,
            null,
            "$ORDINAL_ID = ?",
            arrayOf(ordinalId.toString()),
            null,
            null
        )
        result?.let { res ->
            if (res.moveToFirst()) {
                val userUUID = res.getString(res.getColumnIndex(ID_USER))
                val username = res.getString(res.getColumnIndex(NAME_USER))
                val hash = res.getString(res.getColumnIndex(HASH_USER))
                val role = res.getString(res.getColumnIndex(ROLE_USER))
                val lastLoginTime = res.getString(res.getColumnIndex(LAST_LOGIN_TIME))
                val createdAt = res.getString(res.getColumnIndex(CREATED_AT))
                val updatedAt = res.getString(res.getColumnIndex(UPDATED_AT))
                val deletedAt = res.getString(res.getColumnIndex(DELETED_AT))
                val inn = if (res.getColumnIndex(INN) != -1) res.getString(res.getColumnIndex(INN)) else null
                // The cursor is closed before the Cashier is built, so both branches release it
                // before returning.
                res.close()
                return Cashier(
                    username,
                    role,
                    hash,
                    userUUID,
                    ordinalId,
                    lastLoginTime,
                    createdAt,
                    updatedAt,
                    deletedAt,
                    inn
                )
            } else {
                res.close()
                return null
            }

        } ?: return null
    }

    /**
     * Same as the ordinal lookup but selects on ID_USER; the result carries the passed uuid
     * together with the row's ORDINAL_ID.
     */
    @JvmStatic
    fun getCashier(context: Context, uuid: String): Cashier? {
        val contentUri = Uri.parse(USERS_DB_URI)
        val result = context.getContentResolver().query(
            contentUri,
            null,
            "$ID_USER = ?",
            arrayOf(uuid),
            null,
            null
        )
        result?.let { res ->
            if (res.moveToFirst()) {
                val ordinalID = res.getInt(res.getColumnIndex(ORDINAL_ID))
                val username = res.getString(res.getColumnIndex(NAME_USER))
                val hash = res.getString(res.getColumnIndex(HASH_USER))
                val role = res.getString(res.getColumnIndex(ROLE_USER))
                val lastLoginTime = res.getString(res.getColumnIndex(LAST_LOGIN_TIME))
                val createdAt = res.getString(res.getColumnIndex(CREATED_AT))
                val updatedAt = res.getString(res.getColumnIndex(UPDATED_AT))
                val deletedAt = res.getString(res.getColumnIndex(DELETED_AT))
                val inn = if (res.getColumnIndex(INN) != -1) res.getString(res.getColumnIndex(INN)) else null
                res.close()
                return Cashier(
                    username,
                    role,
                    hash,
                    uuid,
                    ordinalID,
                    lastLoginTime,
                    createdAt,
                    updatedAt,
                    deletedAt,
                    inn
                )
            } else {
                res.close()
                return null
            }

        } ?: return null
    }

    /**
     * Sets LAST_LOGIN_TIME to now on the row with this UUID. Returns true only if at least one row
     * changed, so an unknown UUID gives false.
     */
    @JvmStatic
    fun updateCashierLastLoginTime(context: Context, uuid: String): Boolean {
        val values = ContentValues().apply {
            // The pattern gives local time with millisecond precision and a numeric zone offset
            // such as +0300. createCashier and all updateCashier overloads use the same pattern.
            put(
                LAST_LOGIN_TIME, SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                    Locale.getDefault()
                ).format(Date())
            )
        }
        val uri = Uri.parse(USERS_DB_URI)
        val updateCount = context.contentResolver.update(uri, values, "$ID_USER = ?", arrayOf(uuid))

        return updateCount > 0
    }

    /**
     * Inserts a row under a freshly generated random UUID, so any id already set on the cashier is
     * not used. ORDINAL_ID, LAST_LOGIN_TIME, UPDATED_AT and DELETED_AT are not supplied here.
     * Returns true when the provider returns a non-null Uri.
     */
    @JvmStatic
    fun createCashier(context: Context, cashier: Cashier): Boolean {
        val cv = ContentValues()
        cv.put(NAME_USER, cashier.cashierName)
        cv.put(ROLE_USER, cashier.cashierPosition)
        // The pin property is written into HASH_USER as given; this method does no hashing.
        cv.put(HASH_USER, cashier.pin)
        cv.put(INN, cashier.inn)
        val uuid = UUID.randomUUID().toString()
        cv.put(ID_USER, uuid)
        cv.put(
            CREATED_AT,
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(Date())
        )
        return context.contentResolver.insert(Uri.parse(USERS_DB_URI), cv) != null
    }

    /**
     * The active-session reset runs before the delete, whether or not the delete then matches a
     * row. Returns true if at least one row was deleted.
     */
    @JvmStatic
    fun removeCashier(context: Context, uuid: String): Boolean {
        // When no cashier is active, the ?. call yields null, which never equals uuid, so no reset
        // happens.
        if (CashiersDB.getActiveCashier(context)?.id == uuid) {
            resetActiveSession(context)
        }
        return context.contentResolver.delete(Uri.parse(USERS_DB_URI), "$ID_USER = ?", arrayOf(uuid)) > 0
    }

    /**
     * Same flow keyed by ORDINAL_ID; the number is sent as a string selection argument.
     */
    @JvmStatic
    fun removeCashier(context: Context, ordinalId: Int): Boolean {
        if (CashiersDB.getActiveCashier(context)?.ordinalId == ordinalId) {
            resetActiveSession(context)
        }
        return context.contentResolver.delete(Uri.parse(USERS_DB_URI), ORDINAL_ID + " = ?", arrayOf(ordinalId.toString())) > 0
    }

    /**
     * Name, role, hash and INN are written unconditionally, so a null property stores null in its
     * column. LAST_LOGIN_TIME is written only when the cashier has one; otherwise the stored value
     * stays. UPDATED_AT is always set to now. The row is chosen by the uuid argument, not by
     * cashier.id.
     */
    @JvmStatic
    fun updateCashier(context: Context, uuid: String, cashier: Cashier): Boolean {
        val values = ContentValues().apply {
            put(NAME_USER, cashier.cashierName)
            put(ROLE_USER, cashier.cashierPosition)
            put(HASH_USER, cashier.pin)
            put(INN, cashier.inn)
            cashier.lastLoginTime?.let { put(LAST_LOGIN_TIME, it) }
            put(
                UPDATED_AT, SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                    Locale.getDefault()
                ).format(Date())
            )
        }
        val uri = Uri.parse(USERS_DB_URI)
        val updateCount = context.contentResolver.update(
            uri,
            values,
            "$ID_USER = ?",
            arrayOf(uuid)
        )
        return updateCount > 0
    }

    /**
     * Writes the same values as the UUID overload but selects the row by ORDINAL_ID.
     */
    @JvmStatic
    fun updateCashier(context: Context, ordinalId: Int, cashier: Cashier): Boolean {
        val values = ContentValues().apply {
            put(NAME_USER, cashier.cashierName)
            put(ROLE_USER, cashier.cashierPosition)
            put(HASH_USER, cashier.pin)
            put(INN, cashier.inn)
            cashier.lastLoginTime?.let { put(LAST_LOGIN_TIME, it) }
            put(
                UPDATED_AT, SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                    Locale.getDefault()
                ).format(Date())
            )
        }
        val uri = Uri.parse(USERS_DB_URI)
        val updateCount = context.contentResolver.update(
            uri,
            values,
            ORDINAL_ID + " = ?",
            arrayOf(ordinalId.toString())
        )
        return updateCount > 0
    }

    /**
     * Writes the same values again, targeting the row whose ID_USER equals cashier.id, so that id
     * must be set for any row to match.
     */
    @JvmStatic
    fun updateCashier(context: Context, cashier: Cashier): Boolean {
        val values = ContentValues().apply {
            put(NAME_USER, cashier.cashierName)
            put(ROLE_USER, cashier.cashierPosition)
            put(HASH_USER, cashier.pin)
            put(INN, cashier.inn)
            cashier.lastLoginTime?.let { put(LAST_LOGIN_TIME, it) }
            put(
                UPDATED_AT, SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                    Locale.getDefault()
                ).format(Date())
            )
        }
        val uri = Uri.parse(USERS_DB_URI)
        val updateCount = context.contentResolver.update(
            uri,
            values,
            "$ID_USER = ?",
            arrayOf(cashier.id)
        )
        return updateCount > 0
    }
}
