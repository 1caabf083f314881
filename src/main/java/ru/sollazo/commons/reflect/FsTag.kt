/*
 * Marks a getter as a tag value: id, exact or maximum length, message name and optional validator
 * class.
 */
package ru.sollazo.commons.reflect

import kotlin.reflect.KClass

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class FsTag(
    val id: Int,
    val fixedSize: Boolean = false,
    val length: Int = 0,
    val name: String = "",
    val validator: KClass<*> = Any::class
)
