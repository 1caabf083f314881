package ru.sollazo.commons.push

/**
 * Content of a push message that names the version of its schema.
 */
interface SchemaVersion {
    fun getVersion(): String
}
