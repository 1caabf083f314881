/*
 * Holds a serializable key and value pair where either may be null; equality compares both fields.
 */
package ru.sollazo.commons.models

import java.io.Serializable

data class CustomProperty(
    val key: String? = null,
    val value: String? = null
) : Serializable
