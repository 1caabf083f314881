/*
 * AqsiException that takes only an optional message and passes no cause.
 */
package ru.sollazo.commons.exception

class AqsiJposException(message: String? = null): AqsiException(message) {
}
