package ru.sollazo.commons.models

/**
 * A message header for the push service, serialized with Gson.
 */
data class Header(val name: String, val value: String) {
    companion object {
        fun forSchemaVersion(version: String) = Header("schemaVersion", version)
    }
}
