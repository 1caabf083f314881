/*
 * Checks a tag value against its FsTag. Its class must be assignable to one of supportedTypes, and
 * a positive length is enforced on the value or on each non-null Iterable element. A validator
 * class other than the default Any is instantiated, and its Validator-annotated methods run on the
 * same values. validateObject applies these checks to an object's FsTag getters and then
 * recursively to its FsObject children, writing nothing. The first failing check throws and ends
 * the pass.
 */
package ru.sollazo.commons.reflect

class FsTagValidator : AnnotationValidator<FsTag> {

    /**
     * ArrayList passes through Iterable and a boxed Integer through Int's object type, while an
     * unlisted class such as Boolean is rejected.
     */
    private fun isSupportedType(obj: Any): Boolean {
        return supportedTypes.any { clazz ->
            obj.javaClass.isInstance(clazz) ||
                    clazz.isAssignableFrom(obj.javaClass)
        }
    }

    override fun validate(type: FsTag, obj: Any) {
        // Проверяем, поддерживается ли тип объекта
        if (!isSupportedType(obj)) {
            throw ValidationException("Object ${obj.javaClass} is not supported")
        }

        // A length of 0, the default, turns length checks off.
        if (type.length > 0) {
            when {
                obj is Iterable<*> -> {
                    obj.forEach {
                        it?.let { item -> checkLength(type, item) }
                    }
                }
                else -> {
                    checkLength(type, obj)
                }
            }
        }

        if (type.validator != Any::class) {
            when {
                obj is Iterable<*> -> {
                    obj.forEach {
                        it?.let { item ->
                            validateWithValidator(type.validator.java, item, type.name)
                        }
                    }
                }
                else -> {
                    validateWithValidator(type.validator.java, obj, type.name)
                }
            }
        }
    }

    /**
     * Runs only if the first public constructor reported takes no arguments; otherwise the value
     * passes unchecked. A new validator instance is created for each value.
     */
    private fun validateWithValidator(validatorClass: Class<*>, value: Any, tagName: String) {
        // Получите конструктор валидатора
        val constructor = validatorClass.constructors.firstOrNull()

        if (constructor != null && constructor.parameterTypes.isEmpty()) {
            // Создайте экземпляр валидатора
            val validatorInstance = validatorClass.newInstance()
            val valueClass = value.javaClass

            validatorInstance
                .javaClass
                .declaredMethods
                .forEach { method ->
                    val validateAnnotation = method.getAnnotation(Validator::class.java)
                    // Every Validator method with one parameter that accepts the value's class is
                    // invoked, for example a String parameter for a String value. Only a false
                    // result fails, and other results, including null, pass.
                    if (validateAnnotation != null
                        && method.parameterTypes.size == 1
                        && (method.parameterTypes[0].isInstance(valueClass)
                                || method.parameterTypes[0].isAssignableFrom(valueClass))
                    ) {
                        val result = method.invoke(
                            validatorInstance,
                            value
                        )
                        if (result == false) {
                            throw ValidationException("$tagName ${validateAnnotation.message}")
                        }
                    }
                }
        }
    }

    private fun checkLength(
        type: FsTag,
        value: Any
    ) {
        val valueLength = measureLength(value)

        // Если нужна фиксированная длина
        when {
            // With fixedSize the length must match exactly; otherwise it is a maximum, so length 5
            // accepts "12345" and "12" but rejects "123456".
            type.fixedSize -> {
                if (valueLength != type.length) {
                    throw ValidationException("Длина поля ${type.name} должна быть ${type.length}")
                }
            }

            valueLength > type.length -> {
                throw ValidationException("Максимальная длина поля ${type.name} должна быть не больше ${type.length}")
            }
        }
    }

    /**
     * Int and Long count every character of toString, including a minus sign, while Float and
     * Double count digits only, so 12.5 measures 3. An Iterable element of another type raises
     * IllegalArgumentException rather than ValidationException.
     */
    private fun measureLength(value: Any): Int {
        return when (value) {
            is String -> value.length
            is ByteArray -> value.size
            is Int -> value.toString().length
            is Long -> value.toString().length
            is Float -> value.toString().filter { it.isDigit() }.length
            is Double -> value.toString().filter { it.isDigit() }.length
            is Byte -> 1
            else -> throw IllegalArgumentException("Unsupported type")
        }
    }

    companion object {
        /**
         * A fresh validator checks all of the object's own tags before recursing into FsObject
         * values.
         */
        fun validateObject(
            obj: Any
        ) {
            val validator = FsTagValidator()
            obj.javaClass.declaredMethods
                .forEach { method ->
                    val fsTag = method.getAnnotation(FsTag::class.java)
                    if (fsTag != null && method.parameterTypes.isEmpty()) {
                        val value = method.invoke(obj)
                        if (value != null) {
                            validator.validate(fsTag, value)
                        }
                    }
                }

            // Получаем объявленные методы с правильной signature
            obj.javaClass.declaredMethods
                .forEach { method ->
                    val fsObject = method.getAnnotation(FsObject::class.java)
                    if (fsObject != null && method.parameterTypes.isEmpty()) {
                        val value = method.invoke(obj)
                        if (value != null) {
                            validateObject(value)
                        }
                    }
                }
        }
    }
}
