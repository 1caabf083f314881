/*
 * Base checked exception for acquiring errors. It extends Exception directly rather than
 * AqsiException, so AqsiException handlers do not catch it.
 */
package ru.sollazo.commons.exception

open class AcquiringException(msg: String): Exception(msg)
