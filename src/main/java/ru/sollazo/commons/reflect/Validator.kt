/*
 * A function annotation holding a message, kept at runtime so getAnnotation can find it.
 */
package ru.sollazo.commons.reflect

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Validator(
    val message: String
)
