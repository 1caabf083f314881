/*
 * Gathers one FsTable-annotated object's tagged values into the supplied Writer and returns the
 * writer's bytes with the table id as FsContent. Each zero-argument FsTag method is invoked and a
 * null result is skipped. Every other value is validated before Writer.add, so a
 * ValidationException stops the table partway. Progress goes to the injected logger.
 */
package ru.sollazo.commons.reflect

class FsTableWriter(
    private val writer: Writer,
    private val target: Any,
    private val logger: Logger = AndroidLogger
) {
    private val clazz = target.javaClass
    private val validator: AnnotationValidator<FsTag> = FsTagValidator()

    fun write(): FsContent {
        if (clazz.getAnnotation(FsTable::class.java) == null) {
            throw IllegalStateException("Class must be annotated with FsTable")
        }

        val table = clazz.getAnnotation(FsTable::class.java)

        logger.d("!__write__!", "____________________________")
        logger.d("!__write__!", "--TABLE START(${table.id})")
        target.javaClass.declaredMethods
            .forEach { method ->
                val fsTag = method.getAnnotation(FsTag::class.java)
                if (fsTag != null && method.parameterTypes.isEmpty()) {
                    val value = method.invoke(target)
                    // return@forEach ends only this method's iteration, and the remaining methods
                    // are still read.
                    if (value == null) return@forEach
                    fsTag.let {
                        validator.validate(it, value)
                        writer.add(it.id, value)
                        logger.d("!__write__!", "------tag(${it.id}) value($value) (${value.javaClass.simpleName})")
                    }
                }
            }

        logger.d("!__write__!", "--TABLE END(${table.id})")
        logger.d("!__write__!", "____________________________")
        return FsContent(table.id, writer.bytes)
    }
}
