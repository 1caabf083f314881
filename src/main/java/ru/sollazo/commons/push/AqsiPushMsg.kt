/*
 * Wraps typed content with a type string and serializes the whole wrapper to JSON with Gson. push
 * sends that JSON through AqsiPush, adding a schema-version header taken from the content.
 */
package ru.sollazo.commons.push

import android.content.Context
import com.google.gson.Gson
import ru.sollazo.commons.models.Header

data class AqsiPushMsg<T : SchemaVersion>(val type: String, val content: T) {
    fun push(context: Context, vararg headers: Header) {
        // The schema header is appended after any caller-supplied headers.
        val schemaHeader = Header.forSchemaVersion(content.getVersion())
        AqsiPush.startActionSendMessage(context, toJson(),
                headers = listOf(*headers, schemaHeader))
    }

    fun toJson(): String = Gson().toJson(this)

    companion object {
        const val CREATE_FISCAL_REPORT = "device.fiscalReport.create"
        const val SETTINGS_CREATE = "device.settings.create"
        const val SETTINGS_UPDATE = "device.settings.update"
    }
}
