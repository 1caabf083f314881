/*
 * Holds a package name and incremental version, both private, with no accessors.
 */
package ru.sollazo.commons.models

class AppInfoShort(
    private val packageName: String,
    private val versionIncremental: Int
    ) {

}
