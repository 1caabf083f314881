/*
 * Stores the active cashier id in a content provider table at CHIEF_CASHIER_DB_URI, and reads,
 * writes and deletes it through the ContentResolver. setActiveCashier inserts when the table has
 * no rows and updates otherwise. On success it then records the cashier's last login time through
 * CashiersDB. A missing cursor shows up as null.
 */
package ru.sollazo.commons.rmk

import android.content.ContentValues
import android.content.Context
import android.net.Uri

object ActiveCashierDB {

    const val ID_CHIEF_CASHIER = "ID_CHIEF_CASHIER"
    const val CHIEF_CASHIER_DB_URI = "content://shtrihChiefCashier"

    /**
     * Returns null when the resolver gives no cursor, true for zero rows and false otherwise,
     * closing the cursor first.
     */
    @JvmStatic private fun hasNoCashiers(context : Context): Boolean? {

        var rowsCount: Int
        val exportCursor = context.contentResolver.query(
            Uri.parse(CHIEF_CASHIER_DB_URI), null, null, null, null, null) ?: return null
        rowsCount = exportCursor.count
        exportCursor.close()
        return rowsCount <= 0
    }

    @JvmStatic private fun updateActiveCashier(context : Context, chiefCashierUuid : String) : Boolean {

        val updateValues = ContentValues()
        updateValues.put(ID_CHIEF_CASHIER, chiefCashierUuid)

        // With a null selection every row takes the new id, and success means at least one row
        // changed.
        return context.contentResolver.update(
            Uri.parse(CHIEF_CASHIER_DB_URI),
            updateValues,
            null,
            null) > 0
    }

    @JvmStatic fun getActiveCashierUuid(context: Context): String? {
        val exportCursor = context.contentResolver.query(
        Uri.parse(CHIEF_CASHIER_DB_URI), null, null, null, null, null) ?: return null
            // Only the first row is read, so an empty table returns null.
            if (exportCursor.moveToFirst()) {
                val activeCashierUuid = exportCursor.getString(exportCursor.getColumnIndex(ID_CHIEF_CASHIER))
                exportCursor.close()
                return activeCashierUuid
            } else {
                exportCursor.close()
            }
            return null
    }

    /**
     * A null selection deletes every row, and the return value is the count removed.
     */
    @JvmStatic fun removeAllActiveCashiers(context: Context): Int {
        return context.contentResolver.delete(Uri.parse(CHIEF_CASHIER_DB_URI), null, null)
    }

    @JvmStatic fun setActiveCashier(context: Context, chiefCashierUuid: String): Boolean {
        var updated: Boolean
        // A null result (no cursor) does not equal true, so the update path runs.
        updated = if (hasNoCashiers(context) == true) {
            insertActiveCashier(context, chiefCashierUuid)
        } else {
            updateActiveCashier(context, chiefCashierUuid)
        }
        // After a successful write, the result comes from the login-time update; otherwise it is
        // false.
        return if (updated) {
            CashiersDB.updateCashierLastLoginTime(context, chiefCashierUuid)
        } else {
            updated
        }
    }

    @JvmStatic private fun insertActiveCashier(context: Context, chiefCashierUuid: String): Boolean {
        val insertValues = ContentValues()
        insertValues.put(ID_CHIEF_CASHIER, chiefCashierUuid)

        val dbUri = context.contentResolver.insert(Uri.parse(CHIEF_CASHIER_DB_URI), insertValues)
        // The insert counts as done only when the provider returns a row Uri.
        return dbUri != null
    }


}
