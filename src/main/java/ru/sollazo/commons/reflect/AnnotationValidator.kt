package ru.sollazo.commons.reflect

/**
 * Checks a value against the annotation that tags it; throws ValidationException when it fails.
 */
interface AnnotationValidator<T : Annotation> {
    fun validate(type: T, obj: Any)
}
