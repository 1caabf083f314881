/*
 * Marks a zero-argument getter returning a nested object to traverse.
 */
package ru.sollazo.commons.reflect

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class FsObject
