/*
 * Holds one cash box operation with every value kept as a string, and builds a new one from a Gson
 * JSON tree. deserialize ignores its receiver's fields and the type and context arguments. It
 * reads each key by name, accepts the shift id under either of two key spellings, and returns a
 * fresh instance.
 */
package ru.sollazo.commons.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import java.lang.reflect.Type

data class CashBoxOperation(
    val id: String,
    var shiftId: String,
    val operation: String,
    val recipient: String,
    val reason: String,
    val fromWho: String,
    val paymentCategory: String,
    val amount: String,
    val operationDate: String,
    val deviceSN: String,
    val fsNumber: String
) {
    fun deserialize(
        json: JsonElement,
        type: Type,
        context: JsonDeserializationContext
    ): CashBoxOperation {
        val jsonObject = json.asJsonObject
        // Falls back to the snake_case key when "shiftId" is absent
        val shiftId = jsonObject["shiftId"]?.takeIf { !it.isJsonNull }?.asString
            ?: jsonObject["shift_id"].asString
        // Every key from here on must be present. A missing key makes the lookup return null, and
        // calling asString on that throws; a JSON null or a non-primitive value throws as well.
        val id = jsonObject["id"].asString
        val operation = jsonObject["operation"].asString
        val recipient = jsonObject["recipient"].asString
        val reason = jsonObject["reason"].asString
        val fromWho = jsonObject["fromWho"].asString
        // The JSON key is paymentCategory; amount and operationDate are passed on as raw, unparsed
        // strings.
        val category = jsonObject["paymentCategory"].asString
        val amount = jsonObject["amount"].asString
        val operationDate = jsonObject["operationDate"].asString
        val deviceSN = jsonObject["deviceSN"].asString
        val fsNumber = jsonObject["fsNumber"].asString
        return CashBoxOperation(
            id,
            shiftId,
            operation,
            recipient,
            reason,
            fromWho,
            category,
            amount,
            operationDate,
            deviceSN,
            fsNumber
        )
    }

    companion object {
        const val SCHEMA_VERSION = "2.0"
    }
}
