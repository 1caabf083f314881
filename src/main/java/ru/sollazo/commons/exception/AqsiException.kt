/*
 * Root checked exception that most exceptions in this package extend. Both the message and the
 * cause may be null.
 */
package ru.sollazo.commons.exception

open class AqsiException(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        /**
         * Pins the serialization version identifier for this class.
         */
        private const val serialVersionUID = 8985041603985678211L
    }
}
