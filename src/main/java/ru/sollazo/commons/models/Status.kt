/*
 * Result states whose value is the lowercased name, such as "success".
 */
package ru.sollazo.commons.models

import java.util.Locale

enum class Status {
    SUCCESS, ERROR;

    val value = this.name.lowercase(Locale.getDefault())
}
