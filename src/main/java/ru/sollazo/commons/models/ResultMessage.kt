/*
 * Status reply with optional error details, built through the companion factories and turned into
 * JSON by a new Gson instance on each call.
 */
package ru.sollazo.commons.models

import com.google.gson.Gson

data class ResultMessage(
        val status: String,
        val errorText: String? = null,
        val errors: List<String>? = null
) {

    companion object {
        fun success() = ResultMessage(status = Status.SUCCESS.value)
        /**
         * Falls back to toString() when the localized message is null.
         */
        fun error(e: Throwable) = ResultMessage(status = Status.ERROR.value, errorText = e.localizedMessage ?: e.toString())
    }

    fun toJson(): String {
        return Gson().toJson(this)
    }

}
