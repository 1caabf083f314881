/*
 * Marks a class as a table; id labels its packed bytes.
 */
package ru.sollazo.commons.reflect

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class FsTable(val id: Int)
