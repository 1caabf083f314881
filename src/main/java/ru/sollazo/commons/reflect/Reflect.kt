/*
 * These helpers reflectively call each method that carries annotation T and is declared on the
 * receiver's own class, not inherited from a parent class. They pass the annotation and each
 * non-null result to block. One variant calls only parameterless methods, the other only
 * one-parameter methods whose parameter type passes the test against arg's class.
 */
package ru.sollazo.commons.reflect

inline fun <reified T: Annotation> Any.onMembersAnnotatedWith(block: (T, Any) -> Unit){
     this::class.java.declaredMethods.forEach {function ->
        function.getAnnotation(T::class.java)?.let {
            if (function.parameterTypes.size == 0){
                // Void methods return null from invoke, so block is skipped for them.
                function.invoke(this)?.apply {
                    block(it, this)
                }
            }
        }
    }
}

inline fun <reified T: Annotation> Any.onMembersAnnotatedWith(arg: Any, block: (T, Any) -> Unit){
    val c = arg.javaClass
    this::class.java.declaredMethods.forEach {function ->
        function.getAnnotation(T::class.java)?.let {
            if (function.parameterTypes.size  == 1){
                if (function.parameterTypes[0].isInstance(c)
                    || function.parameterTypes[0].isAssignableFrom(c)) {
                    function.invoke(this, arg)?.apply {
                        block(it, this)
                    }
                }

            }
        }
    }
}
